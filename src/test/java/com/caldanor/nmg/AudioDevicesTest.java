/*
 * Drives the measuring service's audio devices through a bound client and the AudioStandIn headset
 * and microphone, and checks the what/arg2 codes of the replies each step produces. Each service
 * test binds its own client, sends commands with send, changes the headset with plug, and reads
 * replies with codes and reply. Both helpers clear the reply list first, so an assertion sees only
 * the replies of the last step. setUp calls AudioStandIn.phone before every test, and tearDown
 * unbinds any client still held. The last two tests use HeartAudioDevice and HeartRateMonitor
 * directly, without the service.
 */
package com.caldanor.nmg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import com.caldanor.nmg.host.AppHost;
import com.caldanor.nmg.host.AudioStandIn;
import com.caldanor.nmg.host.MeasureServiceHost;
import com.dalravik.communicate.LocalAudioManager;
import com.sellarel.mcloud.background.heartaudio.HeartAudioDevice;
import com.sellarel.mcloud.background.heartaudio.HeartRateMonitor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * MMeasureService's audio devices as a client app uses them, with the stand-in headset and
 * microphone: the headset route that opens and closes them (the fetal heart, 5), the fetal
 * heart's recording, the audio route (4) and the ear thermometer (3); then the rules they rest
 * on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioDevicesTest {

    /**
     * Device numbers passed as arg1 of the service commands; the fetal heart tests check that the
     * reply for a device carries the same number back in arg1.
     */
    private static final int EAR_THERMOMETER = 3;
    private static final int AUDIO_ROUTE = 4;
    private static final int FETAL_HEART = 5;

    /**
     * The application's AudioManager, which the audio route test reads to see the mode,
     * speakerphone and music volume the service leaves.
     */
    private final AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
    /**
     * Set by each test that binds; null when a test never binds or has already unbound.
     */
    private MeasureServiceHost.Client client;

    @Before
    public void setUp() {
        AudioStandIn.phone();
    }

    @After
    public void tearDown() {
        // The destroy test unbinds on its own and then nulls the field, so tearDown does not
        // unbind a second time.
        if (client != null) {
            client.unbind();
        }
    }

    /**
     * Sends one command (arg1 names the device, no object) and then settles for millis, so codes()
     * afterwards lists only the replies that arrived for this command.
     */
    private void send(int what, int arg1, int arg2, long millis) throws Exception {
        client.replies.clear();
        client.send(what, arg1, arg2, null);
        AppHost.settle(millis);
    }

    private void plug(boolean plugged) {
        client.replies.clear();
        AudioStandIn.headset(plugged);
        AppHost.settle(300);
    }

    /** The replies as what/arg2 (status code or command). */
    private List<String> codes() {
        List<String> codes = new ArrayList<>();
        for (Message reply : client.replies) {
            // For example, a reply with what 100 and arg2 1003 becomes "100/1003".
            codes.add(reply.what + "/" + reply.arg2);
        }
        return codes;
    }

    /**
     * Returns the map of the first reply whose arg2 equals code, so a code that came twice yields
     * the earlier one; a missing code fails the test and shows the full code list.
     */
    private Map reply(int code) {
        for (Message reply : client.replies) {
            if (reply.arg2 == code) {
                return (Map) reply.obj;
            }
        }
        throw new AssertionError("no reply " + code + " in " + codes());
    }

    /**
     * Counts the receivers registered with the application whose class is type; the audio route
     * and thermometer tests expect one LocalAudioManager while open and none after closing or
     * timing out.
     */
    private static int headsetReceivers(Class<?> type) {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            count += type.isInstance(wrapper.broadcastReceiver) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void pluggedHeadsetOpensTheDeviceAndUnpluggingLosesItUntilItIsPluggedAgain() throws Exception {
        // The headset is present before binding, so opening device 5 answers 1003 then 1012
        // straight away, and the second reply's arg1 is the device.
        AudioStandIn.headset(true);
        client = MeasureServiceHost.bind();
        send(1, FETAL_HEART, 0, 500);
        assertEquals(List.of("100/1003", "100/1012"), codes());
        assertEquals(FETAL_HEART, client.replies.get(1).arg1);
        // The newest wake lock is taken while the device is open; the unplug below must leave it
        // released.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();

        plug(false);
        assertEquals(List.of("100/1007"), codes());
        assertFalse(wakeLock.isHeld());
        // Command 4 on the lost device answers 1001, and replugging reopens it with the same pair
        // without another open command.
        send(4, FETAL_HEART, 0, 200);
        assertEquals(List.of("100/1001"), codes());
        plug(true);
        assertEquals(List.of("100/1003", "100/1012"), codes());
    }

    @Test
    public void headsetPluggedAfterTheClientDroppedTheLostDeviceIsNotReportedForIt() throws Exception {
        AudioStandIn.headset(true);
        client = MeasureServiceHost.bind();
        send(1, FETAL_HEART, 0, 500);
        plug(false);
        // The client opens the thermometer and closes the fetal heart, so command 4 on the
        // thermometer answers 1002 alone, and the later replug reports nothing for the dropped
        // fetal heart.
        send(1, EAR_THERMOMETER, 0, 300);
        send(3, FETAL_HEART, 0, 300);
        send(4, EAR_THERMOMETER, 0, 200);
        assertEquals(List.of("100/1002"), codes());

        plug(true);
        assertEquals(List.of(), codes());
    }

    @Test
    public void serviceDestroyedWithTheDeviceOpenStopsListeningToTheHeadset() throws Exception {
        AudioStandIn.headset(true);
        client = MeasureServiceHost.bind();
        send(1, FETAL_HEART, 0, 500);
        assertEquals(List.of("100/1003", "100/1012"), codes());

        // Unbinding destroys the service while the device is still open, and afterwards no
        // receiver of any kind may remain registered with the application.
        client.unbind();
        client = null;
        assertEquals(List.of(), shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers());
    }

    @Test
    public void fetalHeartReportsTheRateAndWaveOfTheMicrophoneAndWritesTheRecording() throws Exception {
        AudioStandIn.headset(true);
        AudioStandIn.heartRate(140);
        client = MeasureServiceHost.bind();
        send(1, FETAL_HEART, 0, 500);

        // Action 2 starts recording and must answer status 0 in the reply whose arg2 is 2.
        send(2, FETAL_HEART, 2, 4500);
        assertEquals(0, reply(2).get("status"));
        // the first rate comes once 4 s of sound are measured, which takes a moment of real time
        for (int i = 0; i < 100 && !codes().contains("200/4"); i++) {
            AppHost.settle(100);
        }
        // Reply 4's detail is the rate as number text, parsed and compared within 1 of 140; reply
        // 5's detail is a comma-separated wave of 10 values.
        assertEquals(140, Double.parseDouble((String) reply(4).get("detail")), 1);
        assertEquals(10, ((String) reply(5).get("detail")).split(",").length);
        // Action 6 answers with the recording's file path in detail; action 3 then stops the
        // recording and must answer status 0.
        send(2, FETAL_HEART, 6, 1000);
        String path = (String) reply(6).get("detail");
        send(2, FETAL_HEART, 3, 500);
        assertEquals(0, reply(3).get("status"));

        // The recording is a WAV file with a 44-byte little-endian header; the int at offset 40 is
        // the data size, which must equal the file length minus 44 and be above zero.
        try (RandomAccessFile wav = new RandomAccessFile(path, "r")) {
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            wav.readFully(header.array());
            assertEquals(wav.length() - 44, header.getInt(40));
            assertTrue(header.getInt(40) > 0);
        }
        // Closing the device after the recording answers 1014 and nothing else.
        send(3, FETAL_HEART, 0, 300);
        assertEquals(List.of("100/1014"), codes());
    }

    @Test
    public void audioRouteRunsOnTheNormalRouteAtNearlyFullVolumeAndClosingRestoresCallAudio() throws Exception {
        // Music volume starts at 5 so the test can see it raised while the route is open and set
        // back to 5 afterwards.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        client = MeasureServiceHost.bind();
        send(1, AUDIO_ROUTE, 0, 300);
        // The route is opened before any headset is present; plugging one in then yields 1003
        // alone.
        plug(true);
        assertEquals(List.of("100/1003"), codes());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(14, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(1, headsetReceivers(LocalAudioManager.class));

        // Unplugging sets the volume back to 5 and replugging raises it to 14 again; each change
        // is also logged under the LocalAudioManager tag, in the order checked below.
        plug(false);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        plug(true);
        assertEquals(14, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LocalAudioManager")) {
            messages.add(item.msg);
        }
        assertEquals(List.of("70 1 0 设备已插入", "70 0 0 请插入设备", "70 1 0 设备已插入"), messages);

        // Closing the route puts the audio back into call mode with the speakerphone on, keeps
        // volume 5 and unregisters the receiver.
        send(3, AUDIO_ROUTE, 0, 300);
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(0, headsetReceivers(LocalAudioManager.class));
    }

    @Test
    public void earThermometerThatNeverAnswersIsReportedTimedOutAfterItsRetries() throws Exception {
        AudioStandIn.headset(true);
        client = MeasureServiceHost.bind();
        // After 11.5 s only 1003 has arrived; one second more brings 1013 for device 3, and by
        // then the receiver is gone.
        send(1, EAR_THERMOMETER, 0, 11500);
        assertEquals(List.of("100/1003"), codes());
        client.replies.clear();
        AppHost.settle(1000);
        assertEquals(List.of("100/1013"), codes());
        assertEquals(EAR_THERMOMETER, client.replies.get(0).arg1);
        assertEquals(0, headsetReceivers(LocalAudioManager.class));
    }

    @Test
    public void headsetUnpluggedBeforeTheDeviceOpensKeepsItSearching() throws Exception {
        // No headset at bind: opening device 5 sends nothing, command 4 answers 1002, and the
        // later plug opens it with the usual pair.
        AudioStandIn.headset(false);
        client = MeasureServiceHost.bind();
        send(1, FETAL_HEART, 0, 500);
        assertEquals(List.of(), codes());
        send(4, FETAL_HEART, 0, 200);
        assertEquals(List.of("100/1002"), codes());
        plug(true);
        assertEquals(List.of("100/1003", "100/1012"), codes());
    }

    @Test
    public void secondStartWhileRecordingAnswers1AndAStopLetsItStartAgain() {
        List<String> statuses = new ArrayList<>();
        // Uses the device directly, with a main-looper handler that records only what-200 replies
        // for actions 2 and 3 as "action:status".
        HeartAudioDevice device = new HeartAudioDevice(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 200 && (msg.arg2 == 2 || msg.arg2 == 3)) {
                    statuses.add(msg.arg2 + ":" + ((Map) msg.obj).get("status"));
                }
            }
        });
        // All four sends are queued before settling: the second start answers status 1 while the
        // first still records, the stop answers 0, and a start after it answers 0 again.
        device.init(null, 0);
        device.send(2, null);
        device.send(2, null);
        device.send(3, null);
        device.send(2, null);
        AppHost.settle(300);
        device.uninit();
        AppHost.settle(300);
        assertEquals(List.of("2:0", "2:1", "3:0", "2:0"), statuses);
    }

    @Test
    public void heartRateOfAKnownRhythmAndNoneInSilence() {
        HeartRateMonitor monitor = HeartRateMonitor.getInstance();
        assertEquals(0.0, monitor.measure(AudioStandIn.heartSound(0, 44100, 0, 4 * 44100, new Random(1))), 0);
        assertEquals(120.0, monitor.measure(AudioStandIn.heartSound(120, 44100, 10000, 4 * 44100, new Random(1))), 0.5);
    }
}
