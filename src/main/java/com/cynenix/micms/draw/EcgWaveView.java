/*
 * Shows a window of a stored ECG strip over a grid, using two bitmaps. setBgRect must come first.
 * Then initialize fixes the geometry in a new WaveData and creates the renderer, createBitmaps
 * allocates both bitmaps, and drawGridAndBorder paints the fixed grid once. setSamples keeps the
 * whole strip and copies the window at startTime into WaveData. setStartTime clamps the start,
 * recopies the window and redraws the trace on the overlay. onDraw stacks the overlay, shifted
 * vertically by the scroll values, over the grid.
 */
package com.cynenix.micms.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.cynenix.micms.R;

public class EcgWaveView extends View {

    /**
     * Counts the samples that fit between the origin and the right edge. fillSamples may shrink it
     * for short strips, and setStartTime reads the shrunk value.
     */
    private int pointsPerScreen;
    private float startTime = 0;

    /**
     * This is static, so the last view to run initWaveData sets it for all instances.
     */
    private static float pixelsPerUnit;
    private int samplesPerUnit = 128;

    private short[] samples = null;
    public int bgWidth;

    private Rect bgRect;
    private Rect waveRect;
    private WaveData waveData;
    private WaveRenderer renderer = null;
    /**
     * Holds the number of grid units across the background width; pixelsPerUnit is that width
     * divided by this.
     */
    private float timeWindow = 20;
    /**
     * The sum of this and scrollBase is the overlay's vertical shift in onDraw.
     */
    private int scrollOffset;
    private int scrollBase;

    private Bitmap waveBitmap;
    private Bitmap overlayBitmap;

    private Canvas waveCanvas;
    private Canvas overlayCanvas;

    private Matrix waveMatrix;
    private Matrix overlayMatrix;

    private float originX;
    private  int originY;
    private int sampleCount;

    public EcgWaveView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public EcgWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void initColors() {
        renderer.waveColor = getContext().getResources().getColor(R.color.wave_color);
        renderer.bigGridColor = getContext().getResources().getColor(R.color.wave_biggrid);
        renderer.labelColor = getContext().getResources().getColor(R.color.wave_lead_name);
        renderer.gridColor = getContext().getResources().getColor(R.color.wave_biggrid);
        renderer.backgroundColor = Color.BLACK;
        renderer.textColor = Color.WHITE;
    }

    private void updatePointsPerScreen() {
        // Example: bgWidth 1000 and 20 units give pixelsPerUnit 50 and timeScale 1.953125, so
        // (1000 - 50) / 1.953125 gives 486 samples.
        pointsPerScreen = (int) ((bgWidth - pixelsPerUnit) / renderer.timeScale);
    }

    private void initWaveData() {
        // The renderer's constructor reads pixelsPerUnit, samplesPerUnit, paper speed and gain
        // from waveData, so every setter must run before the renderer is created.
        pixelsPerUnit = bgRect.width() / timeWindow;
        waveData.setPixelsPerUnit(pixelsPerUnit);
        waveRect = new Rect(bgRect.left, bgRect.top, bgRect.width(), bgRect.bottom);
        waveData.setArea(waveRect);
        waveData.setSamplesPerUnit(samplesPerUnit);
        waveData.setPaperSpeed(25.0f);
        waveData.setGain(10.0f);
        // The calibration pulse spans canvas x from 0 to one unit, so the trace starts just to its
        // right. The vertical middle is the zero line.
        originX = waveRect.left + pixelsPerUnit;
        originY = waveRect.top + waveRect.height() / 2;
        waveData.setOriginX(originX);
        waveData.setOriginY(originY);
        renderer = new StandardWaveRenderer(this.getContext(), waveData);
        updatePointsPerScreen();
    }

    /**
     * time is in units of samplesPerUnit samples. For example, 2.5 gives offset 320. A start at or
     * past the last sample, left from a longer strip, shows the strip's last screen.
     * pointsPerScreen is shrunk in place and stays shrunk until updatePointsPerScreen runs again.
     */
    private void fillSamples(WaveData waveData, float time) {
        int offset = (int) (time * samplesPerUnit);
        if (offset < 0) {
            offset = 0;
        }
        // Example with pointsPerScreen 486: a strip of 300 samples shrinks it to 300, and a start
        // at offset 320 then falls back to offset 0. A strip of 1000 samples read from offset 640
        // keeps 360 samples.
        if (pointsPerScreen > sampleCount) {
            pointsPerScreen = sampleCount;
        }
        if (offset >= sampleCount) {
            offset = sampleCount - pointsPerScreen;
        }
        if (pointsPerScreen + offset > sampleCount) {
            pointsPerScreen = sampleCount - offset;
        }
        short[] waveSamples = new short[pointsPerScreen];
        for (int i = 0; i < pointsPerScreen; ++i) {
            waveSamples[i] = samples[i + offset];
        }
        waveData.setSamples(waveSamples);
    }

    /**
     * Needs initialize first for waveRect. Any earlier bitmaps are recycled before new ones of the
     * area's size are made.
     */
    public void createBitmaps() {
        if (waveBitmap != null) {
            waveBitmap.recycle();
            waveBitmap = null;
        }
        if (overlayBitmap != null) {
            overlayBitmap.recycle();
            overlayBitmap = null;
        }
        waveBitmap = Bitmap.createBitmap(
                waveRect.width(),
                waveRect.height(),
                Bitmap.Config.ARGB_4444);
        overlayBitmap = Bitmap.createBitmap(
                waveRect.width(),
                waveRect.height(),
                Bitmap.Config.ARGB_4444);
        waveCanvas = new Canvas(waveBitmap);
        overlayCanvas = new Canvas(overlayBitmap);
    }

    public void drawGridAndBorder() {
        renderer.drawGrid(waveCanvas, renderer.bigGridColor);
        renderer.drawBorder(waveCanvas, renderer.bigGridColor);
        renderer.drawCalibrationPulse(waveCanvas, renderer.waveColor, waveData.getGain());
    }

    /**
     * eraseColor wipes the previous trace before the current window in waveData is drawn.
     */
    public void clearOverlay() {
        overlayBitmap.eraseColor(Color.TRANSPARENT);
        overlayCanvas.drawColor(Color.TRANSPARENT);
        renderer.drawWave(overlayCanvas, renderer.waveColor);
    }

    public void initialize() {
        waveData = new WaveData();
        waveMatrix = new Matrix();
        overlayMatrix = new Matrix();
        bgWidth = bgRect.width();
        initWaveData();
        // Must follow initWaveData, which creates the renderer that these colors are set on.
        initColors();
    }

    public void reset() {
        timeWindow = 20;
        initialize();
    }

    /**
     * Needs initialize first. The overlay is not redrawn here, only by setStartTime or
     * clearOverlay.
     */
    public void setSamples(short[] samples) {
        this.samples = samples;
        sampleCount = samples.length;
        waveData.setSampleCount(sampleCount);
        fillSamples(waveData, startTime);
    }

    public int getPointsOfEachScreen() {
        return pointsPerScreen;
    }

    public float getmStartTime() {
        return startTime;
    }

    public WaveData getmWaveBody() {
        return waveData;
    }

    public int getmWaveLen() {
        return sampleCount;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        synchronized (this) {
            if (waveBitmap != null) {
                waveMatrix.reset();
                canvas.drawBitmap(waveBitmap, waveMatrix, renderer.paint);
            }
            if (overlayBitmap != null) {
                overlayMatrix.reset();
                overlayMatrix.postTranslate(0, scrollBase + scrollOffset);
                canvas.drawBitmap(overlayBitmap, overlayMatrix, renderer.paint);
            }
        }
    }

    public void setBgRect(Rect bgRect) {
        this.bgRect = bgRect;
    }

    public void setStartPoint(Point point) {
    }


    public void setStartTime(float startTime) {

        // Example: 1000 samples and pointsPerScreen 486 give lastStart 514, so a start of 5.0
        // (sample 640) is pulled back to 514 / 128 = 4.015625. A strip no longer than a screen
        // shows from sample 0.
        int lastStart = samples.length - pointsPerScreen;
        if (lastStart < 0) {
            startTime = 0;
        } else if (samplesPerUnit * startTime > lastStart) {
            startTime = (float) lastStart / samplesPerUnit;
        }
        int halfHeight = waveData.getArea().height() / 2;

        // Once the overlay has moved more than half the area's height, scrollOffset is dropped.
        if (Math.abs(scrollOffset + scrollBase) > halfHeight) {
            scrollOffset = 0;
        }
        this.startTime = startTime;
        fillSamples(waveData, startTime);
        clearOverlay();
    }

}
