// Stand-in for MagicIndicator (net.lucode.hackware.magicindicator), which no registry serves.
// Only the members the app's code calls.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

import android.graphics.Rect;

import java.util.List;

/**
 * The indicator of a CommonNavigator. Implementations must be Views; the navigator lays them
 * over the row of titles.
 */
public interface IPagerIndicator {
    /** Bounds of the title views, in the indicator's own coordinates, one per page. */
    void onPositionDataProvide(List<Rect> titleBounds);

    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPageSelected(int position);
}
