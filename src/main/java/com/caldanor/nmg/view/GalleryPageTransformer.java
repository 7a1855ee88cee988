package com.caldanor.nmg.view;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

/**
 * Gallery look for a ViewPager: the centred page is full size and pages beside it are scaled
 * down, to MIN_SCALE one page away or further.
 */
public class GalleryPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.9f;

    public GalleryPageTransformer() {
    }

    @Override
    public void transformPage(@NonNull View page, float position) {
        // ViewPager measures position from its own left edge, but with side padding the centred
        // page starts after the left padding. Shift position so that page is at 0.
        if (page.getParent() instanceof ViewPager) {
            ViewPager pager = (ViewPager) page.getParent();
            int clientWidth = pager.getMeasuredWidth() - pager.getPaddingLeft() - pager.getPaddingRight();
            if (clientWidth > 0) {
                position -= (float) pager.getPaddingLeft() / clientWidth;
            }
        }
        float distance = Math.min(Math.abs(position), 1f);
        float scale = 1f - (1f - MIN_SCALE) * distance;
        page.setScaleX(scale);
        page.setScaleY(scale);
    }
}
