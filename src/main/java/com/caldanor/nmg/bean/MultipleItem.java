/*
 * The constructor fixes the type, which has no setter, while the payload is set afterwards: one
 * entrance in itemData, a list in itemDataList, and an int fromType. healthyInfoBeans has a getter
 * but no setter or constructor argument, so only code inside this class or reflection can fill it.
 */
package com.caldanor.nmg.bean;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import java.util.List;

// One row of the home list; itemType selects the HomePageAdapter layout
public class MultipleItem implements MultiItemEntity {
    private int itemType;
    private AppEntranceBean itemData;
    private List<AppEntranceBean> itemDataList;
    private int fromType;
    private List<HealthyInfoListBean.ItemBean> healthyInfoBeans;

    public MultipleItem(int itemType) {
        this.itemType = itemType;
    }

    public AppEntranceBean getItemData() {
        return itemData;
    }

    public void setItemData(AppEntranceBean itemData) {
        this.itemData = itemData;
    }

    public List<AppEntranceBean> getItemDataList() {
        return itemDataList;
    }

    public void setItemDataList(List<AppEntranceBean> itemDataList) {
        this.itemDataList = itemDataList;
    }

    public int getFromType() {
        return fromType;
    }

    public void setFromType(int fromType) {
        this.fromType = fromType;
    }

    public List<HealthyInfoListBean.ItemBean> getHealthyInfoBeans() {
        return healthyInfoBeans;
    }

    @Override
    public int getItemType() {
        return itemType;
    }
}
