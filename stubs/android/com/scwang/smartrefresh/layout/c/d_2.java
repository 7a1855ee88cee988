// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout), which no registry serves:
// only the members the app's code calls, under the names it calls them by. d_2 is its refresh
// listener; q is called when the user pulls to refresh.
package com.scwang.smartrefresh.layout.c;

import com.scwang.smartrefresh.layout.a.j;

public interface d_2 {
    void q(j refreshLayout);
}
