/*
 * Drains blocks from the session's wave queue while its waving flag holds, turns each into
 * comma-separated window peaks and reports them. The constructor sets the flag, so run loops until
 * the flag is found cleared after a block or the blocking take is interrupted.
 */
package com.sellarel.mcloud.background.heartaudio;

/**
 * Reports the sound's wave (command 5): for each block, the peak of every 10 ms, comma-separated.
 */
class WaveTask implements Runnable {

    private final AudioSession session;

    WaveTask(HeartAudioDevice device) {
        session = device.recorder;
        session.waving = true;
    }

    @Override
    public void run() {
        int step = AudioSession.SAMPLE_RATE / 100;
        try {
            while (session.waving) {
                short[] block = session.waveQueue.take();
                StringBuilder wave = new StringBuilder();
                for (int start = 0; start < block.length; start += step) {
                    int peak = 0;
                    // Math.min keeps the last, shorter window inside the block.
                    for (int i = start; i < Math.min(start + step, block.length); i++) {
                        peak = Math.max(peak, Math.abs(block[i]));
                    }
                    wave.append(wave.length() == 0 ? "" : ",").append(peak);
                }
                session.report(AudioSession.WAVE, 0, wave.toString());
            }
        } catch (InterruptedException e) {
            // stopped
        }
    }
}
