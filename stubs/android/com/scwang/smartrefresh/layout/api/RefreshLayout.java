// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout), which no registry serves:
// only the members the app's code calls. RefreshLayout is the layout's interface.
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {
}
