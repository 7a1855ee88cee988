package com.sellarel.mcloud.background.heartaudio;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.sellarel.mcloud.background.DeviceType;
import com.sellarel.mcloud.background.abHelper.BFactory;
import com.sellarel.mcloud.background.codec.TimeCodec;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One heart-sound session of HeartAudioDevice. RecordingTask reads the microphone (mono 16-bit PCM
 * at SignalProcessor's rate) and hands each block to the tasks that run: ProcessingTask (the heart
 * rate), WaveTask (the wave) and, from beginWriting on, WritingTask (a WAV file). Each task is
 * started by its constructor and ends when its stop method is called (and its thread
 * interrupted). Results reach the handler as HeartAudioDevice's own do: what 200, arg1 the device
 * id, arg2 the command, obj {"status", "detail"}; command 4 carries the heart rate in bpm (0.0:
 * none found in the last 4 s), command 5 the wave.
 */
public class AudioSession {

    static final int SAMPLE_RATE = SignalProcessor.sampleRate;
    /** The 4 s of sound that HeartRateMonitor measures. */
    static final int WINDOW = SAMPLE_RATE * 4;
    static final int HEART_RATE = 4;
    static final int WAVE = 5;

    private final Handler handler;

    volatile boolean recording;
    volatile boolean processing;
    volatile boolean waving;
    volatile boolean writing;

    final BlockingQueue<short[]> processQueue = new LinkedBlockingQueue<short[]>();
    final BlockingQueue<short[]> waveQueue = new LinkedBlockingQueue<short[]>();
    final BlockingQueue<short[]> writeQueue = new LinkedBlockingQueue<short[]>();

    AudioSession(Handler handler) {
        this.handler = handler;
    }

    /**
     * A block read from the microphone, for each task that runs.
     */
    void dispatch(short[] block) {
        if (processing) {
            processQueue.offer(block);
        }
        if (waving) {
            waveQueue.offer(block);
        }
        if (writing) {
            writeQueue.offer(block);
        }
    }

    void stopRecording() {
        recording = false;
    }

    void stopProcessing() {
        processing = false;
        processQueue.clear();
    }

    void stopWaveData() {
        waving = false;
        waveQueue.clear();
    }

    /**
     * The writer still writes what was queued before it stops.
     */
    void stopWriting() {
        writing = false;
    }

    /**
     * Starts keeping the sound for a new file, heartaudio/<time>.wav on external storage, and
     * answers its path.
     */
    String beginWriting() {
        File dir = new File(Environment.getExternalStorageDirectory(), "heartaudio");
        dir.mkdirs();
        writeQueue.clear();
        writing = true;
        return new File(dir, TimeCodec.formatDate(System.currentTimeMillis()) + ".wav").getAbsolutePath();
    }

    void report(int command, int status, String detail) {
        Message message = handler.obtainMessage();
        message.what = 200;
        message.arg1 = BFactory.getDeviceId(DeviceType.FETAL_HEART);
        message.arg2 = command;
        HashMap map = new HashMap();
        map.put("status", status);
        map.put("detail", detail);
        message.obj = map;
        handler.sendMessage(message);
    }
}
