package com.sellarel.mcloud.background.heartaudio;

/**
 * Measures the heart rate over the last 4 s of sound, once for every second of new sound, through
 * HeartRateMonitor, and reports it (command 4).
 */
class ProcessingTask implements Runnable {

    private final AudioSession session;

    ProcessingTask(HeartAudioDevice device) {
        session = device.recorder;
        session.processing = true;
    }

    @Override
    public void run() {
        short[] window = new short[AudioSession.WINDOW];
        int filled = 0;
        int fresh = 0;
        try {
            while (session.processing) {
                short[] block = session.processQueue.take();
                int n = Math.min(block.length, window.length);
                int drop = Math.max(0, filled + n - window.length);
                if (drop > 0) {
                    System.arraycopy(window, drop, window, 0, filled - drop);
                    filled -= drop;
                }
                System.arraycopy(block, block.length - n, window, filled, n);
                filled += n;
                fresh += n;
                if (filled == window.length && fresh >= AudioSession.SAMPLE_RATE) {
                    fresh = 0;
                    // measure works on its argument in place
                    double bpm = HeartRateMonitor.getInstance().measure(window.clone());
                    session.report(AudioSession.HEART_RATE, 0, String.valueOf(bpm));
                }
            }
        } catch (InterruptedException e) {
            // stopped
        }
    }
}
