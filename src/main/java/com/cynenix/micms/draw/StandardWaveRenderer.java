/*
 * Draws ECG paper and a trace onto a canvas. It uses the area, origin and pixels per grid unit
 * from WaveData, and the timeScale and amplitudeScale that its base class computed from them. Each
 * method that uses the shared paint resets it first, so settings never carry from one drawing to
 * the next. The calibration pulse uses its own paint.
 */
package com.cynenix.micms.draw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import com.cynenix.micms.util.EcgSignalUtil;

public class StandardWaveRenderer extends WaveRenderer {

    public StandardWaveRenderer(Context context, WaveData waveData) {
        super(context, waveData);
    }

    @Override
    public void drawGrid(Canvas canvas, int gridColor) {
        paint.reset();
        paint.setColor(gridColor);
        paint.setStrokeWidth(1.2f);
        float pixelSpace = waveData.getPixelsPerUnit();
        Rect rect = new Rect(waveData.getArea().left, waveData.getArea().top,
                waveData.getArea().right, waveData.getArea().bottom);
        // Under 20 pixels per unit the grid is dots only: rows one unit apart, dotted every
        // timeScale pixels, then columns one unit apart, dotted the same way.
        if (pixelSpace < 20) {
            for (float h = rect.top; h < rect.bottom; h += pixelSpace) {
                for (float w = rect.left + timeScale; w < rect.right; w += timeScale) {
                    canvas.drawPoint((int) w, (int) h, paint);
                }
            }

            for (float w = rect.left + pixelSpace; w < rect.right; w += pixelSpace) {
                for (float h = rect.top + timeScale; h < rect.bottom; h += timeScale) {
                    canvas.drawPoint((int) w, (int) h, paint);
                }
            }

            return;
        }

        // Otherwise solid lines mark each unit, starting one unit in from the area's top and left
        // edges.
        for (float w = rect.top + pixelSpace; w < rect.bottom; w += pixelSpace) {
            canvas.drawLine(rect.left, w, rect.right, w, paint);
        }

        for (float w = rect.left + pixelSpace; w < rect.right; w += pixelSpace) {
            canvas.drawLine(w, rect.top, w, rect.bottom, paint);
        }

        // Minor dots fall every fifth of a unit, and every fifth row and column is skipped because
        // it lies on a unit line. Example: 50 pixels per unit gives 10-pixel steps, and row 5 at
        // top + 50 is the first row skipped.
        pixelSpace = pixelSpace / 5;

        int i = 0;
        float h = rect.top + pixelSpace;
        while (h < rect.bottom) {
            ++i;
            if (i % 5 == 0) {
                h += pixelSpace;
                continue;
            }

            int j = 0;
            float w = rect.left + pixelSpace;
            while (w < rect.right) {
                ++j;
                if (j % 5 == 0) {
                    w += pixelSpace;
                    continue;
                }
                canvas.drawPoint(w, h, paint);
                w += pixelSpace;
            }

            h += pixelSpace;
        }
    }

    @Override
    public void drawCalibrationPulse(Canvas canvas, int waveColor, float gain) {
        final float pixelSpace = waveData.getPixelsPerUnit();
        final float pulseStep = pixelSpace / 3.0f;
        // The pulse is gain / 5 units tall: 50 pixels per unit at gain 10 gives 100 pixels, and a
        // pulseStep of 16.67 makes the pulse one unit wide.
        final float amplitudeScale = pixelSpace * gain / 5.0f;
        Point startPoint = new Point();
        startPoint.x = waveData.getArea().left;
        startPoint.y = waveData.getOriginY();

        // If a pulse from the origin would rise past the area's top, its base is lowered so that
        // its top touches the edge.
        if (startPoint.y - amplitudeScale - waveData.getArea().top < 0.0001f) {
            startPoint.y = (int) (waveData.getArea().top + amplitudeScale);
        }

        Paint pluseWavePaint = new Paint();
        pluseWavePaint.setColor(waveColor);
        pluseWavePaint.setStrokeWidth(3);

        // 绘制方波的标定脉冲信号
        float[] points = new float[20];
        // Five segments of four floats each (x0, y0, x1, y1): baseline, rise, top, fall, baseline,
        // starting at canvas x 0.
        points[0] = 0;
        points[1] = startPoint.y;
        points[2] = pulseStep;
        points[3] = startPoint.y;
        points[4] = pulseStep;
        points[5] = startPoint.y;
        points[6] = pulseStep;
        points[7] = startPoint.y - amplitudeScale;
        points[8] = pulseStep;
        points[9] = startPoint.y - amplitudeScale;
        points[10] = pulseStep * 2;
        points[11] = startPoint.y - amplitudeScale;
        points[12] = pulseStep * 2;
        points[13] = startPoint.y - amplitudeScale;
        points[14] = pulseStep * 2;
        points[15] = startPoint.y;
        points[16] = pulseStep * 2;
        points[17] = startPoint.y;
        points[18] = pulseStep * 3;
        points[19] = startPoint.y;

        canvas.drawLines(points, pluseWavePaint);
    }

    @Override
    protected void drawBorder(Canvas canvas, int color) {
        paint.reset();
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        RectF rect = new RectF(waveData.getArea());

        // The right side is pulled in one pixel so that the stroke stays inside a canvas as wide
        // as the area. An empty area gets no border.
        if (rect.width() != 0 && rect.height() != 0) {
            rect = new RectF(rect.left, rect.top, rect.right - 1, rect.bottom);
            canvas.drawRect(rect, paint);
        }

        if (rect.height() != waveData.getArea().height()) {
            rect = new RectF(rect.left, waveData.getArea().top, rect.right,
                    waveData.getArea().bottom);
            if ((rect.width() != 0) && (rect.height() != 0)) {
                canvas.drawRoundRect(rect, 0, 0, paint);
            }
        }
    }

    @Override
    public void drawWave(Canvas canvas, int waveBodyColor) {
        paint.reset();
        paint.setColor(waveBodyColor);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(3);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStyle(Paint.Style.STROKE);

        short[] samples = waveData.getSamples();
        final float originX = waveData.getOriginX();
        final int originY = waveData.getOriginY();

        if (samples != null && samples.length > 0) {
            EcgSignalUtil.normalizeSamples(samples, WaveSurfaceHelper.ADC_TO_MV);
            // Each sample after the first adds one segment from its predecessor, so n samples give
            // n - 1 segments. k counts the floats used, and realPoints drops the four spare ones.
            // Example: 3 samples use k = 8 of 12 floats.
            float[] points = new float[samples.length * 4];
            int k = 0;
            for (int i = 1; i < samples.length; i++) {
                // Screen y grows downward, so positive samples rise above originY. With an
                // amplitudeScale of 0.26564, a sample of 1000 sits about 266 pixels above the
                // origin.
                float startY = originY - samples[i - 1] * amplitudeScale;
                float stopY = originY - samples[i] * amplitudeScale;
                int start = (i - 1) * 4;
                points[start] = (i - 1) * timeScale + originX;
                points[start + 1] = startY;
                points[start + 2] = i * timeScale + originX;
                points[start + 3] = stopY;
                k += 4;
            }
            float[] realPoints = new float[k];
            System.arraycopy(points, 0, realPoints, 0, k);
            canvas.drawLines(realPoints, paint);
        }
    }
}
