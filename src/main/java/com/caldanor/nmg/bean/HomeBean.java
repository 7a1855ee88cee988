/*
 * Groups home page entrances into four AppEntranceBean lists (banners, bigIcons, icons and
 * specialBlocks) plus a fail flag. Each list stays null until set.
 */
package com.caldanor.nmg.bean;

import java.util.List;

public class HomeBean {
    private List<AppEntranceBean> banners;
    private List<AppEntranceBean> bigIcons;
    private List<AppEntranceBean> icons;
    private List<AppEntranceBean> specialBlocks;
    private boolean fail;

    public List<AppEntranceBean> getBanners() {
        return banners;
    }

    public List<AppEntranceBean> getBigIcons() {
        return bigIcons;
    }

    public List<AppEntranceBean> getIcons() {
        return icons;
    }

    public List<AppEntranceBean> getSpecialBlocks() {
        return specialBlocks;
    }

    public boolean isFail() {
        return fail;
    }
}
