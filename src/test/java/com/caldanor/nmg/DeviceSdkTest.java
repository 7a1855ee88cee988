package com.caldanor.nmg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.aliyun.sls.android.sdk.i.c_2;
import com.alvalin.future.Promise;
import com.caldanor.nmg.host.AppHost;
import com.caldanor.server.ReplacementServer;
import com.ixlevia.logger.FileLogger;
import com.orhanobut.logger.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.device.SleepDeviceCache;

/**
 * The device SDK pieces that nothing in the app calls, each through its own public call.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSdkTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A new process: the cache's singleton is made again. */
    private static void newProcess() throws Exception {
        java.lang.reflect.Field instance = SleepDeviceCache.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void sleepDeviceCacheKeepsTheDeviceAcrossInstances() throws Exception {
        newProcess();
        SleepDeviceCache.getInstance(context).putString("address", "C8:0F:10:00:00:01");
        newProcess();
        assertEquals("C8:0F:10:00:00:01", SleepDeviceCache.getInstance(context).getString("address"));
    }

    @Test
    public void promiseDeliversValuesAndRejectionsAndChains() {
        List<Object> seen = new ArrayList<>();
        Promise<String> early = new Promise<>();
        early.resolve("early");
        early.getFuture().whenSuccess(seen::add);
        Promise<String> late = new Promise<>();
        late.getFuture().whenSuccess(seen::add);
        late.resolve("late");
        Promise<String> failing = new Promise<>();
        failing.getFuture().whenSuccess(seen::add).catchError(seen::add);
        IllegalStateException error = new IllegalStateException("refused");
        failing.reject(error);
        Promise<String> first = new Promise<>();
        Promise<Integer> inner = new Promise<>();
        first.getFuture().thenCompose(s -> inner.getFuture()).map(n -> n * 2).whenSuccess(seen::add);
        first.resolve("first");
        inner.resolve(21);
        assertEquals(List.of("early", "late", error, 42), seen);
    }

    @Test
    public void fileLoggerWritesALogCallToItsFile() throws Exception {
        FileLogger.newConfig().setContext(context).setEnabled(true).setWriteToFile(true).setTag("ECG").apply();
        try {
            Logger.d("heart rate %d", 72);
            File file = new File(context.getExternalFilesDir(null), "logger/"
                    + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "/log_1.txt");
            for (int i = 0; i < 100 && !file.exists(); i++) {
                Thread.sleep(50);
            }
            assertTrue(new String(Files.readAllBytes(file.toPath())).endsWith(" D/ECG: heart rate 72\n"));
        } finally {
            Logger.clearLogAdapters();
        }
    }

    @Test
    public void urlFetcherPostsTheBodyToTheHandler() throws Exception {
        ReplacementServer server = AppHost.startServer();
        List<Message> got = new ArrayList<>();
        try {
            c_2.e().c(server.baseUrl() + "dev/sms?mobile=13800000001", new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    got.add(Message.obtain(msg));
                }
            });
            for (int i = 0; i < 60 && got.isEmpty(); i++) {
                AppHost.settle(100);
            }
        } finally {
            server.stop();
        }
        assertEquals(1530101, got.get(0).what);
        assertTrue((String) got.get(0).obj, ((String) got.get(0).obj).contains("\"mobile\":\"13800000001\""));
    }
}
