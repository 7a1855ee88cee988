package com.sellarel.mcloud.background.temperature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The ear thermometer's command rules (EarTemperatureWorker with WorkerHandler): commands go out
 * at least 2 s apart, an unanswered one is resent twice and then reported as the timeout state,
 * and uninit drops what is still queued. No audio framing is given, so the device never answers
 * on its own; its replies are handed to messageHandler as the communicator would.
 */
@RunWith(RobolectricTestRunner.class)
public class EarTemperatureWorkerTest {

    private final List<Message> states = new ArrayList<>();
    private final Handler service = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            states.add(Message.obtain(msg));
        }
    };

    private static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private EarTemperatureWorker started() {
        EarTemperatureWorker worker = new EarTemperatureWorker(RuntimeEnvironment.getApplication(), service);
        worker.init(null, 3);
        run(0);
        return worker;
    }

    @Test
    public void commandsGoOutTwoSecondsApartAndUninitDropsTheQueuedOnes() {
        EarTemperatureWorker worker = started();
        assertEquals(1, worker.currentCommand);

        worker.send(2, null);
        run(1500);
        assertEquals(1, worker.currentCommand);
        run(500);
        assertEquals(2, worker.currentCommand);

        worker.send(5, null);
        worker.uninit();
        run(20000);
        assertEquals(2, worker.currentCommand);
        assertTrue(states.isEmpty());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void anUnansweredCommandIsResentTwiceThenReportedAs1013Or1014OnceTheDeviceHasAnswered() {
        EarTemperatureWorker worker = started();
        run(3999);
        assertEquals(0, worker.timeoutCount);
        run(1);
        assertEquals(1, worker.timeoutCount);
        run(4000);
        assertEquals(2, worker.timeoutCount);
        assertTrue(states.isEmpty());
        run(4000);
        run(20000);
        assertEquals(3, worker.timeoutCount);
        assertEquals(1, states.size());
        assertEquals(1013, states.get(0).what);
        assertEquals(3, states.get(0).arg1);
        worker.uninit();

        states.clear();
        worker = started();
        EarTemperatureWorker.messageHandler.obtainMessage(200, 3, 1, "36.5").sendToTarget();
        worker.send(2, null);
        run(2000 + 3 * 8000);
        assertEquals(List.of(200, 1014), List.of(states.get(0).what, states.get(1).what));
        assertEquals("36.5", states.get(0).obj);
        worker.uninit();
    }
}
