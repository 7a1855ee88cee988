/*
 * The fields lnk, nam, img and local and the nested lists sil and mil have getters only. itemType
 * and moreNum also have setters, so code can set a bean's row type and its hidden count after the
 * bean is filled. HealthMallShopOrProductAdapter reads both values to pick the layout and to show
 * or hide the "more" text.
 */
package com.caldanor.nmg.bean;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import java.util.List;

// Mall entry; itemType 1 title, 2 shop, 3 "more" row (set by RecommendShopAdapter)
public class HealthMallItemBean implements MultiItemEntity {
    private String lnk;
    private String nam;
    private String img;
    private boolean local;
    private List<HealthMallItemBean> sil;
    private List<HealthMallItemBean> mil;
    private int itemType;
    private int moreNum;

    public String getLnk() {
        return lnk;
    }

    public String getNam() {
        return nam;
    }

    public String getImg() {
        return img;
    }

    public boolean isLocal() {
        return local;
    }

    public List<HealthMallItemBean> getSil() {
        return sil;
    }

    public List<HealthMallItemBean> getMil() {
        return mil;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public int getMoreNum() {
        return moreNum;
    }

    public void setMoreNum(int moreNum) {
        this.moreNum = moreNum;
    }
}
