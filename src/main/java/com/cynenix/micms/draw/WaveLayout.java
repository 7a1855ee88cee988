package com.cynenix.micms.draw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.SurfaceHolder;

/**
 * Abstract mapping and drawing for a live wave inside the bounds rectangle: it turns a column and
 * value into a screen point, draws batches of segments to a surface and bitmap, draws the label
 * and scale, and reports point counts.
 */
public abstract class WaveLayout {

    protected Rect bounds;

    public WaveLayout(Rect rect) {
        bounds = rect;
    }

    public abstract Point toScreenPoint(int x, float value);

    public abstract void drawSegments(int x, float[] samples, SurfaceHolder holder, Bitmap bitmap,
            Paint paint);

    public abstract void drawLabel(Canvas canvas, int gridColor, String label, float textSize);

    public abstract void drawGridScale(Canvas canvas, int waveColor, float gridSpace, float gain);

    public abstract int computePointCount();

    public abstract int getLastPointIndex();
}
