/*
 * Base for renderers that draw the grid, border, calibration pulse and trace from a shared
 * WaveData. The constructor fixes timeScale in pixels per sample and amplitudeScale in pixels per
 * sample unit from WaveData's current values, so WaveData must be filled first.
 */
package com.cynenix.micms.draw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

public abstract class WaveRenderer {
    protected float amplitudeScale = 0.0f;
    protected float timeScale = 0.0f;
    protected Paint paint = null;
    protected int backgroundColor, textColor, gridColor, labelColor, waveColor = 0, bigGridColor = 0;

    protected WaveData waveData;

    public WaveRenderer(Context context, WaveData waveData) {
        this.waveData = waveData;
        init();
    }

    private void init() {
        updateTimeScale(waveData.getPaperSpeed());
        updateAmplitudeScale(waveData.getGain());
        paint = new Paint();
    }

    public void updateAmplitudeScale(float gain) {
        // Example: 50 pixels per unit and gain 10 give 10 × 10 × 2.6564 / 1000 = 0.26564.
        amplitudeScale = (float) (gain * (waveData.getPixelsPerUnit() / 5) * WaveSurfaceHelper.ADC_TO_MV / 1000);
    }

    public void updateTimeScale(float paperSpeed) {
        // Example: speed 25, 50 pixels per unit and 128 samples per unit give 25 × 50 / 640 =
        // 1.953125.
        timeScale = paperSpeed * waveData.getPixelsPerUnit() / (waveData.getSamplesPerUnit() * 5);
    }

    protected abstract void drawGrid(Canvas canvas, int color);

    public abstract void drawCalibrationPulse(Canvas canvas, int color, float gain);

    protected abstract void drawBorder(Canvas canvas, int color);

    protected abstract void drawWave(Canvas canvas, int color);
}
