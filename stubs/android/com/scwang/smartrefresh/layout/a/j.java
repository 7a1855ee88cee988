// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout), which no registry serves:
// only the members the app's code calls, under the names it calls them by. j is its RefreshLayout.
package com.scwang.smartrefresh.layout.a;

public interface j {
}
