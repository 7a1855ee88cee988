// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout), which no registry serves:
// only the members the app's code calls, under the names it calls them by. The pull-to-refresh
// itself is AndroidX's SwipeRefreshLayout; this layout has no load-more footer.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.scwang.smartrefresh.layout.a.j;
import com.scwang.smartrefresh.layout.c.d_2;

public class SmartRefreshLayout extends SwipeRefreshLayout implements j {

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Whether pulling up loads more; there is nothing to load more here.
     */
    public void A(boolean enableLoadMore) {
    }

    /**
     * The listener told when the user pulls down to refresh.
     */
    public void D(d_2 listener) {
        setOnRefreshListener(() -> listener.q(this));
    }

    /**
     * Whether pulling down refreshes.
     */
    public void d(boolean enableRefresh) {
        setEnabled(enableRefresh);
    }

    /**
     * Ends the refresh now.
     */
    public void s() {
        setRefreshing(false);
    }

    /**
     * Ends the refresh after the given delay in ms.
     */
    public void a(int delayMillis) {
        postDelayed(() -> setRefreshing(false), delayMillis);
    }
}
