/*
 * Acts as the producer of a session: on its own thread, run opens the microphone and then loops,
 * passing each block read to AudioSession.dispatch, which queues it for the tasks that are
 * running, until stopRecording clears the flag or a read fails.
 */
package com.sellarel.mcloud.background.heartaudio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Arrays;

/**
 * Reads the microphone in blocks of 0.1 s into the session until it stops recording. A microphone
 * that can't be opened is reported under command 2 with status -1.
 */
class RecordingTask implements Runnable {

    private final AudioSession session;

    RecordingTask(HeartAudioDevice device) {
        session = device.recorder;
        session.recording = true;
    }

    @Override
    public void run() {
        int rate = AudioSession.SAMPLE_RATE;
        // getMinBufferSize counts bytes, so a floor of rate bytes means at least rate / 2 16-bit
        // samples, half a second of sound.
        int size = Math.max(AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), rate);
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, size);
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            session.report(2, -1, "microphone unavailable");
            return;
        }
        record.startRecording();
        // rate / 10 samples is 0.1 s per block.
        short[] buffer = new short[rate / 10];
        while (session.recording) {
            int read = record.read(buffer, 0, buffer.length);
            // A negative count is an error code from AudioRecord, so the loop ends and the
            // microphone is released.
            if (read < 0) {
                break;
            }
            if (read > 0) {
                // Each block gets a fresh array because the buffer is overwritten by the next read
                // while the tasks may still hold the last block.
                session.dispatch(Arrays.copyOf(buffer, read));
            }
        }
        record.stop();
        record.release();
    }
}
