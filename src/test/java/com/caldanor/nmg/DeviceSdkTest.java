/*
 * Exercises library classes through their public calls and checks what each produces. The sleep
 * device cache must keep a value across a reset singleton, and Promise futures must deliver
 * values, rejections and chained results. Other tests check that the file logger writes a log line
 * to its dated file, and that the ECG wave view and the wave surface helper draw their samples
 * into bitmaps whose pixels are sampled. The drawing tests use native graphics so that real pixels
 * exist. The fetch tests post replies to main-looper handlers, poll AppHost.settle until the
 * replies arrive, and stop the replacement server in finally.
 */
package com.caldanor.nmg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.aliyun.sls.android.sdk.i.IPService;
import com.alvalin.future.Promise;
import com.caldanor.nmg.host.AppHost;
import com.caldanor.server.ReplacementServer;
import com.cynenix.micms.draw.EcgWaveView;
import com.cynenix.micms.draw.WaveSurfaceHelper;
import com.ixlevia.logger.FileLogger;
import com.orhanobut.logger.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import app.device.SleepDeviceCache;

/**
 * The device SDK pieces that nothing in the app calls, each through its own public call.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSdkTest {

    /**
     * The Robolectric application, shared by every test as the SDK classes' context.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** A new process: the cache's singleton is made again. */
    private static void newProcess() throws Exception {
        // Clears the private static field instance by reflection, so the next getInstance builds a
        // new object and any value it returns must come from storage, not memory.
        java.lang.reflect.Field instance = SleepDeviceCache.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void sleepDeviceCacheKeepsTheDeviceAcrossInstances() throws Exception {
        newProcess();
        // The address is written through one instance and read through a fresh one, so it has to
        // survive the reset.
        SleepDeviceCache.getInstance(context).putString("address", "C8:0F:10:00:00:01");
        newProcess();
        assertEquals("C8:0F:10:00:00:01", SleepDeviceCache.getInstance(context).getString("address"));
    }

    @Test
    public void promiseDeliversValuesAndRejectionsAndChains() {
        List<Object> seen = new ArrayList<>();
        // early is resolved before its listener is attached and must still deliver; late delivers
        // when resolve is called after the listener.
        Promise<String> early = new Promise<>();
        early.resolve("early");
        early.getFuture().whenSuccess(seen::add);
        Promise<String> late = new Promise<>();
        late.getFuture().whenSuccess(seen::add);
        late.resolve("late");
        Promise<String> failing = new Promise<>();
        // A rejected promise skips whenSuccess and hands the exception object itself to
        // catchError.
        failing.getFuture().whenSuccess(seen::add).catchError(seen::add);
        IllegalStateException error = new IllegalStateException("refused");
        failing.reject(error);
        Promise<String> first = new Promise<>();
        Promise<Integer> inner = new Promise<>();
        // thenCompose waits for inner once first resolves, and map doubles 21 to 42. The assertion
        // runs right after with no waiting, so the order early, late, error, 42 shows that each
        // callback ran when its promise settled.
        first.getFuture().thenCompose(s -> inner.getFuture()).map(n -> n * 2).whenSuccess(seen::add);
        first.resolve("first");
        inner.resolve(21);
        assertEquals(List.of("early", "late", error, 42), seen);
    }

    @Test
    public void fileLoggerWritesALogCallToItsFile() throws Exception {
        // Turns on file writing with tag ECG; Logger.d is then expected to append a line ending in
        // " D/ECG: heart rate 72" to logger/<today>/log_1.txt under the external files directory.
        FileLogger.newConfig().setContext(context).setEnabled(true).setWriteToFile(true).setTag("ECG").apply();
        try {
            Logger.d("heart rate %d", 72);
            File file = new File(context.getExternalFilesDir(null), "logger/"
                    + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "/log_1.txt");
            // The file may appear later, so the test waits up to 100 × 50 ms = 5 s for it before
            // reading.
            for (int i = 0; i < 100 && !file.exists(); i++) {
                Thread.sleep(50);
            }
            assertTrue(new String(Files.readAllBytes(file.toPath())).endsWith(" D/ECG: heart rate 72\n"));
        } finally {
            // Removes the logger adapters so that later tests' Logger calls are not written to
            // this file.
            Logger.clearLogAdapters();
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void ecgWaveViewDrawsItsSamplesOnItsGrid() throws Exception {
        // The view is prepared by hand rather than by a layout pass: a 1000×400 background rect,
        // then initialize, bitmaps and grid, before any samples.
        EcgWaveView view = new EcgWaveView(context, null);
        view.setBgRect(new Rect(0, 0, 1000, 400));
        view.initialize();
        view.createBitmaps();
        view.drawGridAndBorder();
        // A sine with amplitude 300 and a period of 128 samples; 640 samples are five full cycles,
        // with the first peak at sample 32.
        short[] samples = new short[640];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) (300 * Math.sin(i * 2 * Math.PI / 128));
        }
        view.setSamples(samples);
        view.setStartTime(0);
        view.layout(0, 0, 1000, 400);
        Bitmap picture = Bitmap.createBitmap(1000, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.BLACK);
        view.draw(canvas);
        // Saves the drawing to target/ecg/EcgWaveView.png to look at; the assertions read only the
        // bitmap.
        new File("target/ecg").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/ecg/EcgWaveView.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Sample 32, the sine's peak, is 32 * 1.95 px right of the one-unit (50 px) pulse and
        // 300 * 0.266 px above the middle; grid lines run every 50 px.
        int peak = picture.getPixel(112, 120);
        // Worked: 50 + 32 × 1.95 ≈ 112 and 200 − 300 × 0.266 ≈ 120, with the middle of the 400 px
        // rect at y 200; the trace at that pixel is green.
        assertTrue(Integer.toHexString(peak), Color.green(peak) > 150 && Color.red(peak) < 60);
        // (600, 50) lies on a grid line because both values are multiples of 50, so it is reddish;
        // (605, 325) is off every line and off the trace, so it stays black.
        int grid = picture.getPixel(600, 50);
        assertTrue(Integer.toHexString(grid), Color.red(grid) > 80 && Color.green(grid) < 60);
        assertEquals(Color.BLACK, picture.getPixel(605, 325));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void ecgWaveViewShowsAShorterStripSetAfterScrollingToTheEnd() {
        EcgWaveView view = new EcgWaveView(context, null);
        view.setBgRect(new Rect(0, 0, 1000, 400));
        view.initialize();
        view.createBitmaps();
        // A 1000-sample strip scrolled to start time 10 is replaced by 300 samples; the body must
        // hold exactly the new array, with the 7 in its last slot telling it apart from the zeros.
        view.setSamples(new short[1000]);
        view.setStartTime(10);
        short[] shorter = new short[300];
        shorter[299] = 7;
        view.setSamples(shorter);
        assertArrayEquals(shorter, view.getmWaveBody().getSamples());
    }

    /** A surface the size of picture, whose holder draws into it. */
    private static SurfaceView surfaceDrawingInto(Context context, Bitmap picture) {
        // Both lockCanvas forms draw straight into picture, the dirty form clipped to its rect, so
        // unlockCanvasAndPost has nothing to do; the frame is the bitmap's size and getSurface
        // returns null.
        SurfaceHolder holder = new SurfaceHolder() {
            public Canvas lockCanvas() { return new Canvas(picture); }
            public Canvas lockCanvas(Rect dirty) {
                Canvas canvas = new Canvas(picture);
                canvas.clipRect(dirty);
                return canvas;
            }
            public void unlockCanvasAndPost(Canvas canvas) { }
            public void addCallback(Callback callback) { }
            public void removeCallback(Callback callback) { }
            public boolean isCreating() { return false; }
            public void setType(int type) { }
            public void setFixedSize(int width, int height) { }
            public void setSizeFromLayout() { }
            public void setFormat(int format) { }
            public void setKeepScreenOn(boolean screenOn) { }
            public Rect getSurfaceFrame() { return new Rect(0, 0, picture.getWidth(), picture.getHeight()); }
            public Surface getSurface() { return null; }
        };
        // getHolder is overridden so that the helper draws through the stub holder; the view is
        // laid out at the bitmap's size.
        SurfaceView view = new SurfaceView(context) {
            @Override
            public SurfaceHolder getHolder() {
                return holder;
            }
        };
        view.layout(0, 0, picture.getWidth(), picture.getHeight());
        return view;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void waveSurfaceSweepsAtThePaperSpeedToTheRightEdge() {
        Bitmap picture = Bitmap.createBitmap(1140, 400, Bitmap.Config.ARGB_8888);
        // The helper draws through surfaceDrawingInto, so every frame it draws lands in picture.
        WaveSurfaceHelper helper = new WaveSurfaceHelper(context, surfaceDrawingInto(context, picture));
        helper.clear();
        // The 360 px screen at 160 dpi is 57 mm wide, so 1140 px give 20 px a millimetre: the plot
        // starts at x 100 and 128 samples (one second at 25 mm/s) cover 500 px; a flat trace runs
        // along y 200.
        helper.appendSamples(Collections.nCopies(128, (short) 0));
        // 595 is just left of 100 + 500 = 600, where the first second's flat trace ends on y 200.
        int end = picture.getPixel(595, 200);
        assertTrue(Integer.toHexString(end), Color.green(end) > 150);
        // The next 200 samples reach the right edge, and the rest wrap to the left edge on the
        // same baseline.
        helper.appendSamples(Collections.nCopies(200, (short) 0));
        // 128 + 200 = 328 samples at 500 / 128 ≈ 3.9 px each span about 1280 px, more than the
        // 1040 px from x 100 to 1140, so the trace reaches x 1130.
        int edge = picture.getPixel(1130, 200);
        assertTrue(Integer.toHexString(edge), Color.green(edge) > 150);
        // (100, 20) is far above the baseline at the left edge and must show no trace, since the
        // wrapped samples stay on y 200.
        int top = picture.getPixel(100, 20);
        assertTrue(Integer.toHexString(top), Color.green(top) < 100);
    }

    @Test
    public void urlFetcherPostsTheBodyToTheHandler() throws Exception {
        ReplacementServer server = AppHost.startServer();
        List<Message> got = new ArrayList<>();
        try {
            // asyncGetIp fetches the URL from the replacement server and posts the result to the
            // handler; Message.obtain copies the message because the Looper recycles it after
            // handleMessage returns.
            IPService.getInstance().asyncGetIp(server.baseUrl() + "dev/sms?mobile=13800000001", new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    got.add(Message.obtain(msg));
                }
            });
            // Polls up to 60 × 100 ms = 6 s for the reply.
            for (int i = 0; i < 60 && got.isEmpty(); i++) {
                AppHost.settle(100);
            }
        } finally {
            server.stop();
        }
        // The reply's what must be 1530101, and its obj is the response text, which must echo the
        // mobile query parameter as a JSON field.
        assertEquals(1530101, got.get(0).what);
        assertTrue((String) got.get(0).obj, ((String) got.get(0).obj).contains("\"mobile\":\"13800000001\""));
    }

    @Test
    public void urlFetcherDeliversEachOfTwoFetchesItsOwnBodyAndEndsItsThreads() throws Exception {
        ReplacementServer server = AppHost.startServer();
        // Threads alive before the fetches, so that only threads started afterwards are counted
        // below.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        List<Object> first = new ArrayList<>();
        List<Object> second = new ArrayList<>();
        try {
            IPService.getInstance().asyncGetIp(server.baseUrl() + "dev/sms?mobile=13800000001", new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    first.add(msg.obj);
                }
            });
            IPService.getInstance().asyncGetIp(server.baseUrl() + "dev/sms?mobile=13800000002", new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    second.add(msg.obj);
                }
            });
            for (int i = 0; i < 60 && (first.isEmpty() || second.isEmpty()); i++) {
                AppHost.settle(100);
            }
        } finally {
            server.stop();
        }
        // Each handler must get exactly one body, the one for its own mobile number, so the two
        // fetches do not cross.
        assertTrue(first.toString(), first.size() == 1 && first.get(0).toString().contains("13800000001"));
        assertTrue(second.toString(), second.size() == 1 && second.get(0).toString().contains("13800000002"));
        List<Thread> left = new ArrayList<>();
        // Waits up to 20 × 50 ms for every new thread whose name starts with pool-, the prefix of
        // Executors' default thread factory, to end; any that remain fail the test.
        for (int i = 0; i < 20; i++) {
            left.clear();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (!before.contains(thread) && thread.getName().startsWith("pool-")) {
                    left.add(thread);
                }
            }
            if (left.isEmpty()) {
                break;
            }
            Thread.sleep(50);
        }
        assertEquals(List.of(), left);
    }
}
