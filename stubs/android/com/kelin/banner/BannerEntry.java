// Stand-in for the kelin banner library (com.kelin.banner), which no registry serves.
// Only the members the app's code needs.
package com.kelin.banner;

import android.view.View;
import android.view.ViewGroup;

/** One page of a BannerView. */
public interface BannerEntry {
    /** Creates this entry's page view for parent; the banner adds it to parent itself. */
    View onCreateView(ViewGroup parent);
}
