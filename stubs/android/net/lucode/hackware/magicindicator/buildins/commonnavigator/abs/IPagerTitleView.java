// Stand-in for MagicIndicator (net.lucode.hackware.magicindicator), which no registry serves.
// Only the members the app's code calls.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

/**
 * A title of a CommonNavigator. Implementations must be Views. The navigator tells every title
 * whether it is the selected one whenever the selected page changes.
 */
public interface IPagerTitleView {
    void onSelected(int index, int totalCount);

    void onDeselected(int index, int totalCount);
}
