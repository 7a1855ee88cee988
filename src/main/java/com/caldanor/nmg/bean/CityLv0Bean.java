package com.caldanor.nmg.bean;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.List;

// City row (type 0) of HospitalSectionAdapter; its hospitals are shown below it while it is expanded
public class CityLv0Bean implements MultiItemEntity {
    public String cityName;
    private boolean expanded;
    private List<Hospital> subItems;

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public List<Hospital> getSubItems() {
        return subItems;
    }

    @Override
    public int getItemType() {
        return 0;
    }
}
