// Stand-in for the TextBanner library (me.haowen.textbanner), which no registry serves.
// Only the members the app's code calls.
//
// Shows one adapter item at a time. With more than one item it flips to the next every
// FLIP_INTERVAL_MS, on the main looper, from setAdapter until the view is detached from its
// window; attaching it again restarts the flipping.
package me.haowen.textbanner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import me.haowen.textbanner.adapter.BaseAdapter;

public class TextBanner extends FrameLayout {
    private static final long FLIP_INTERVAL_MS = 3000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable flip = this::showNext;
    private BaseAdapter<?> adapter;
    private View itemView;
    private int position;

    public TextBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(BaseAdapter<?> adapter) {
        handler.removeCallbacks(flip);
        removeAllViews();
        this.adapter = adapter;
        this.itemView = null;
        this.position = 0;
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        itemView = adapter.onCreateView(this);
        adapter.onBindViewData(itemView, 0);
        addView(itemView);
        scheduleFlip();
    }

    private void scheduleFlip() {
        handler.removeCallbacks(flip);
        if (adapter != null && itemView != null && adapter.getCount() > 1) {
            handler.postDelayed(flip, FLIP_INTERVAL_MS);
        }
    }

    private void showNext() {
        if (adapter == null || itemView == null || adapter.getCount() == 0) {
            return;
        }
        position = (position + 1) % adapter.getCount();
        adapter.onBindViewData(itemView, position);
        scheduleFlip();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleFlip();
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(flip);
        super.onDetachedFromWindow();
    }
}
