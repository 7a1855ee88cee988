// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout), which no registry serves:
// only the members the app's code calls. The pull-to-refresh itself is AndroidX's
// SwipeRefreshLayout; this layout has no load-more footer.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

public class SmartRefreshLayout extends SwipeRefreshLayout implements RefreshLayout {

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Whether pulling up loads more; there is nothing to load more here.
     */
    public void setEnableLoadMore(boolean enableLoadMore) {
    }

    /**
     * The listener told when the user pulls down to refresh. (Inside this class the simple name
     * OnRefreshListener is SwipeRefreshLayout's own listener type.)
     */
    public void setOnRefreshListener(com.scwang.smartrefresh.layout.listener.OnRefreshListener listener) {
        setOnRefreshListener(() -> listener.onRefresh(this));
    }

    /**
     * Whether pulling down refreshes.
     */
    public void setEnableRefresh(boolean enableRefresh) {
        setEnabled(enableRefresh);
    }

    /**
     * Ends the refresh now.
     */
    public void finishRefresh() {
        setRefreshing(false);
    }

    /**
     * Ends the refresh after the given delay in ms.
     */
    public void finishRefresh(int delayMillis) {
        postDelayed(() -> setRefreshing(false), delayMillis);
    }
}
