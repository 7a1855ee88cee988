package com.cynenix.micms.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * The ECG display's settings for this device's screen.
 */
public class EcgSettings {

    private final DisplayMetrics metrics;

    public EcgSettings(Context context) {
        metrics = context.getResources().getDisplayMetrics();
    }

    /**
     * The screen's width in millimetres (at least 5), so that width / count pixels is one
     * millimetre of paper and the labelled speed and gain hold on the glass.
     */
    public int loadPointCount(Context context) {
        DisplayMetrics screen = context.getResources().getDisplayMetrics();
        return Math.max(5, (int) (screen.widthPixels / screen.xdpi * 25.4f));
    }

    /**
     * The label text size in pixels: 12sp.
     */
    public float loadTextSize() {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, metrics);
    }
}
