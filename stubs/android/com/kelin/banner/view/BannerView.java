// Stand-in for the kelin banner library (com.kelin.banner), which no registry serves.
// Only the members the app's code calls.
//
// A FrameLayout holding a ViewPager with one page per entry. Page clicks go to the
// OnPageClickListener with the page index. While the banner is user-visible (the default),
// attached to a window and has more than one entry, it turns to the next page every
// TURN_INTERVAL_MS on the main looper, wrapping from the last page to the first.
package com.kelin.banner.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.kelin.banner.BannerEntry;

import java.util.ArrayList;
import java.util.List;

public class BannerView extends FrameLayout {
    private static final long TURN_INTERVAL_MS = 5000L;

    public interface OnPageClickListener {
        void onPageClick(View view, int position);
    }

    private final ViewPager pager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable turn = this::turnPage;
    private OnPageClickListener pageClickListener;
    private boolean userVisible = true;

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Replaces the pages and shows the first one. */
    public void setEntries(List<? extends BannerEntry> entries) {
        List<BannerEntry> pages = new ArrayList<>();
        if (entries != null) {
            pages.addAll(entries);
        }
        pager.setAdapter(new EntryAdapter(pages));
        scheduleTurn();
    }

    public void setOnPageClickListener(OnPageClickListener listener) {
        this.pageClickListener = listener;
    }

    /**
     * Shows the neighbouring pages at the left and right edges: the pager is padded by showWidthDp
     * on both sides and pages are showWidthDp / 2 apart. pageTransformer is applied to every page
     * as it scrolls, in reverse drawing order when reverseDrawingOrder is true.
     */
    public void setShowLeftAndRightPage(int showWidthDp, boolean reverseDrawingOrder, ViewPager.PageTransformer pageTransformer) {
        int marginPx = Math.round(showWidthDp * getResources().getDisplayMetrics().density);
        pager.setPageMargin(marginPx / 2);
        pager.setClipToPadding(false);
        pager.setPadding(marginPx, 0, marginPx, 0);
        pager.setPageTransformer(reverseDrawingOrder, pageTransformer);
    }

    /** Pauses (false) or resumes (true) the automatic page turning. */
    public void setUserVisible(boolean userVisible) {
        this.userVisible = userVisible;
        scheduleTurn();
    }

    private void scheduleTurn() {
        handler.removeCallbacks(turn);
        if (userVisible && isAttachedToWindow() && pageCount() > 1) {
            handler.postDelayed(turn, TURN_INTERVAL_MS);
        }
    }

    private int pageCount() {
        PagerAdapter adapter = pager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    private void turnPage() {
        int count = pageCount();
        if (count > 1) {
            pager.setCurrentItem((pager.getCurrentItem() + 1) % count, true);
        }
        scheduleTurn();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleTurn();
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(turn);
        super.onDetachedFromWindow();
    }

    private class EntryAdapter extends PagerAdapter {
        private final List<BannerEntry> pages;

        EntryAdapter(List<BannerEntry> pages) {
            this.pages = pages;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, final int position) {
            View page = pages.get(position).onCreateView(container);
            page.setOnClickListener(v -> {
                if (pageClickListener != null) {
                    pageClickListener.onPageClick(v, position);
                }
            });
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }
}
