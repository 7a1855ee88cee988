package com.cynenix.micms.draw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.SurfaceHolder;

/**
 * One lead across bounds: column x is bounds.left + x, value 0 is the vertical centre and a value
 * is a pixel offset from it (negative is up).
 */
public class StandardWaveLayout extends WaveLayout {

    public StandardWaveLayout(Rect rect) {
        super(rect);
    }

    @Override
    public Point toScreenPoint(int x, float value) {
        return new Point(bounds.left + x, (int) (bounds.centerY() + value));
    }

    /**
     * Repaints the background from column x to the batch's last point, which wipes the previous
     * sweep there, then draws the segments.
     */
    @Override
    public void drawSegments(int x, float[] samples, SurfaceHolder holder, Bitmap bitmap,
            Paint paint) {
        int right = Math.min(bounds.right, (int) samples[samples.length - 2] + 1);
        Rect dirty = new Rect(bounds.left + x, bounds.top, Math.max(right, bounds.left + x + 1), bounds.bottom);
        Canvas canvas = holder.lockCanvas(dirty);
        if (canvas == null) {
            return;
        }
        canvas.drawBitmap(bitmap, dirty, dirty, null);
        canvas.drawLines(samples, paint);
        holder.unlockCanvasAndPost(canvas);
    }

    @Override
    public void drawLabel(Canvas canvas, int gridColor, String label, float textSize) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(gridColor);
        paint.setTextSize(textSize);
        canvas.drawText(label, bounds.left, bounds.top + textSize, paint);
    }

    /**
     * The 1 mV calibration pulse in the left margin: gain grid steps high, on the lead's baseline.
     */
    @Override
    public void drawGridScale(Canvas canvas, int waveColor, float gridSpace, float gain) {
        Paint paint = new Paint();
        paint.setColor(waveColor);
        paint.setStrokeWidth(3);
        float y = bounds.centerY();
        float top = y - gridSpace * gain;
        canvas.drawLines(new float[]{
                gridSpace, y, gridSpace * 2, y,
                gridSpace * 2, y, gridSpace * 2, top,
                gridSpace * 2, top, gridSpace * 3, top,
                gridSpace * 3, top, gridSpace * 3, y,
                gridSpace * 3, y, gridSpace * 4, y}, paint);
    }

    @Override
    public int computePointCount() {
        return bounds.width();
    }

    @Override
    public int getLastPointIndex() {
        return computePointCount() - 1;
    }
}
