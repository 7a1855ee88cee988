/*
 * Draws a live ECG trace that sweeps across a SurfaceView and wraps to the left edge when the
 * screen is full. When the holder is null, appendSamples first sizes everything from the view
 * through initDrawing, builds a grid bitmap with a speed and gain label, and posts it. Each batch
 * becomes chained line segments, placed column by column and handed to the layout with that
 * bitmap. origin and drawX keep the batch's end, so the next batch continues from there.
 * appendSamples, redraw, recycleBackground and updateDrawX lock on the helper.
 */
package com.cynenix.micms.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.core.content.ContextCompat;

import com.cynenix.micms.R;
import com.cynenix.micms.util.EcgSettings;
import com.cynenix.micms.util.EcgSignalUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WaveSurfaceHelper {

    /**
     * Samples are converted with this factor, and amplitudeScale multiplies by it and divides by
     * 1000.
     */
    public static final double ADC_TO_MV = 2.656399965286255;

    private SurfaceView surfaceView;
    private Context context;

    private int gridColor, waveColor;
    private Point origin;

    private int viewWidth, viewHeight;
    private float gridSpacing = 4.0f;

    /**
     * Holds the number of grid spacings across the view width, loaded from EcgSettings;
     * initDrawing divides the width by it.
     */
    private int screenPoints = 0;
    /**
     * The next free column in the layout, from 0 up to getLastPointIndex; it is reset to 0 when a
     * sweep wraps.
     */
    private int drawX = 0;

    private float speedValue = 25.0f;
    /**
     * The number of columns advanced per sample; initDrawing sets it from the speed and the column
     * width.
     */
    private float sampleStep = 1;

    private float gainValue = 10.0f;
    private float amplitudeScale = 0.4f;
    private int leftMargin = 0;

    private SurfaceHolder holder;
    private Paint wavePaint = null;
    private boolean backgroundDrawn = false;
    private Bitmap background = null;

    private WaveLayout layout;

    public WaveSurfaceHelper(Context context, SurfaceView surface) {
        this.surfaceView = surface;
        this.context = context;

        screenPoints = new EcgSettings(context).loadPointCount(this.context);
        speedValue = 25.0f;
        gainValue = 10.0f;

        loadColors(context);
    }

    private Point createOriginPoint() {
        return layout.toScreenPoint(0, 0);
    }

    public Bitmap createGridBitmap() {
        int width = surfaceView.getWidth();
        int height = surfaceView.getHeight();
        // This uses integer division: 1000 pixels and 50 points give 1000 / 10 = 100, five grid
        // spacings of 20.
        float majorSpacing = width / (screenPoints / 5);
        Bitmap bitmap;
        // Running out of memory returns null, and appendSamples then draws no segments because it
        // checks background.
        try {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e1) {
            e1.printStackTrace();
            return null;
        }
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(gridColor);
        paint.setStrokeWidth(1.2f);
        // dotted horizontal grid lines
        for (float h = 0; h <= height; h += majorSpacing) {
            for (float w = gridSpacing; w <= width; w += gridSpacing) {
                canvas.drawPoint(w, h, paint);
            }
        }
        // dotted vertical grid lines
        for (float w = majorSpacing; w <= width; w += majorSpacing) {
            for (float h = gridSpacing; h <= height; h += gridSpacing) {
                canvas.drawPoint(w, h, paint);
            }
        }

        StringBuilder builder = new StringBuilder();
        builder.append(context.getString(R.string.surface_view_speed)).append((int) speedValue)
                .append(context.getString(R.string.surface_view_speed_unit))
                .append(context.getString(R.string.surface_view_gain)).append((int) gainValue)
                .append(context.getString(R.string.surface_view_gain_unit));

        float textSize = new EcgSettings(context).loadTextSize();
        layout.drawLabel(canvas, waveColor, builder.toString(), textSize);
        layout.drawGridScale(canvas, waveColor, gridSpacing, gainValue);
        return bitmap;
    }

    /**
     * Appends samples to the scrolling wave, wrapping to the left edge once the screen is full.
     *
     * @param list
     */
    public synchronized void appendSamples(List<Short> list) {
        System.gc();
        // A null holder marks a fresh start, either first use or clear(). Sizes, origin and grid
        // are rebuilt, and the grid is posted before any segment is drawn.
        if (holder == null) {
            initDrawing();
            updateDrawX();
            if (!backgroundDrawn) {
                backgroundDrawn = true;
                holder = surfaceView.getHolder();
                Canvas canvas = holder.lockCanvas();
                if (canvas != null) {
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    if (background != null) {
                        canvas.drawBitmap(background, new Matrix(), null);
                        holder.unlockCanvasAndPost(canvas);
                    }
                }
            }
        }

        int listLen = list.size();
        int lastIndex = layout.getLastPointIndex();
        int arrIndex = 0;
        while (arrIndex < listLen) {
            short[] samples = EcgSignalUtil.convertSamples(list, ADC_TO_MV);
            // at most one point for each column left on the current screen
            int pointNum = lastIndex - drawX + 1;
            if (listLen - arrIndex < pointNum) {
                pointNum = listLen - arrIndex;
            }
            float[] points = new float[pointNum * 4];
            // the segment starts where the previous one ended
            int startX = origin.x;
            float startY = origin.y;
            points[0] = startX;
            points[1] = startY;
            int tempDrawX = drawX;
            boolean firstSpot = true;
            int arrIndexCopy = arrIndex;
            // Example with a sampleStep of 3.90625 from column 0: samples land on columns 0, 3, 7,
            // 11 and so on until a column passes lastIndex.
            while (tempDrawX <= lastIndex && arrIndex < listLen) {
                Point holdPoint = layout.toScreenPoint(tempDrawX, -samples[arrIndex] * amplitudeScale);
                // At the start of a sweep, the first start point moves to this column's x and
                // keeps the old y, so no line runs back from the right edge.
                if (firstSpot && drawX == 0) {
                    points[0] = holdPoint.x;
                    points[1] = startY;
                    firstSpot = false;
                }
                // Segments are chained: each sample fills its segment's end and, except for the
                // last sample, the next segment's start.
                int column = (arrIndex - arrIndexCopy) * 4;
                points[column + 2] = holdPoint.x;
                points[column + 3] = holdPoint.y;
                if (arrIndex - arrIndexCopy < pointNum - 1) {
                    points[column + 4] = holdPoint.x;
                    points[column + 5] = holdPoint.y;
                }
                arrIndex++;
                // Columns are counted from the batch's first one, so a step of 3.906 drops its
                // fraction once per batch, not once per sample.
                tempDrawX = drawX + (int) ((arrIndex - arrIndexCopy) * sampleStep);
            }
            // A step above one column fits fewer samples than there are free columns: the
            // segments end with the last sample drawn.
            points = Arrays.copyOf(points, (arrIndex - arrIndexCopy) * 4);

            // Only the column passed to drawSegments moves one to the left; drawX is reassigned
            // from tempDrawX right after.
            if (drawX > 0) {
                drawX--;
            }

            if (background != null) {
                // recycleBackground and redraw take this helper's lock, so the bitmap can't be
                // freed or replaced while it is drawn.
                synchronized (background) {
                    if (holder != null && !background.isRecycled()) {
                        // 将采样点绘制出来
                        layout.drawSegments(drawX, points, holder, background, wavePaint);
                    }
                }
            }
            // 最后一列
            if (tempDrawX > lastIndex) {
                // Passing lastIndex ends the sweep. The rest of the list, if any, goes through the
                // outer loop again from column 0.
                drawX = 0;
            } else {
                drawX = tempDrawX;
            }

            // The last two floats are the end of the final segment, where the next batch starts.
            origin.x = (int) points[points.length - 2];
            origin.y = (int) points[points.length - 1];
        }
    }

    public void initDrawing() {
        viewHeight = surfaceView.getHeight();
        viewWidth = surfaceView.getWidth();

        // This uses integer division: 1000 pixels at 50 points give 20-pixel columns. That makes
        // sampleStep 25 / 128 × 20 = 3.90625 and amplitudeScale 10 × 20 × 2.6564 / 1000 = 0.53128.
        int lead_width = viewWidth / screenPoints;

        gridSpacing = lead_width;

        sampleStep = speedValue / 128.0f * lead_width;

        amplitudeScale = (float) (gainValue * lead_width * ADC_TO_MV / 1000);

        wavePaint = new Paint();
        wavePaint.setColor(waveColor);
        wavePaint.setStrokeWidth(3);
        wavePaint.setAntiAlias(true);
        wavePaint.setStrokeJoin(Paint.Join.ROUND);
        wavePaint.setStyle(Paint.Style.STROKE);

        // The left five grid spacings are kept outside the layout's rectangle.
        leftMargin = (int) (gridSpacing * 5);

        Rect rect = new Rect(leftMargin, 0, viewWidth, viewHeight);
        layout = new StandardWaveLayout(rect);
        origin = createOriginPoint();
        // The old grid is recycled before a new one, sized to the current view, replaces it.
        recycleBackground();
        background = createGridBitmap();
        backgroundDrawn = false;
        drawX = 0;
    }

    public synchronized void updateDrawX() {
        origin = createOriginPoint();
        // drawX becomes the origin's column counted from the layout's left edge, plus one.
        drawX = origin.x + 1 - leftMargin;
    }

    /**
     * Clearing the holder and passing an empty list rebuilds and reposts the grid without drawing
     * any segment.
     */
    public void clear() {
        holder = null;
        List<Short> list = new ArrayList<Short>();
        appendSamples(list);
    }

    public synchronized void redraw() {
        // The grid is always rebuilt here. If no canvas can be locked, background stays null, and
        // appendSamples draws no segments until a new grid is made.
        recycleBackground();
        holder = surfaceView.getHolder();
        Canvas canvas = null;
        if (holder != null) {
            canvas = holder.lockCanvas();
        }

        if (canvas != null) {
            if (background == null) {
                background = createGridBitmap();
            }
            canvas.drawBitmap(background, new Matrix(), null);
            if (holder != null) {
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }

    public synchronized void recycleBackground() {
        if (background != null && !background.isRecycled()) {
            background.recycle();
            background = null;
        }
    }

    public void loadColors(Context context) {
        gridColor = ContextCompat.getColor(context, R.color.wave_biggrid);
        waveColor = ContextCompat.getColor(context, R.color.wave_color);
    }
}
