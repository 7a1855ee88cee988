/*
 * The fields are public with no accessors, and getItemType always returns 1, so every Hospital
 * takes the adapter's type 1 layout.
 */
package com.caldanor.nmg.bean;

import com.chad.library.adapter.base.entity.MultiItemEntity;

// Hospital row (type 1) of HospitalSectionAdapter
public class Hospital implements MultiItemEntity {
    public String name;
    public String address;
    public String tel;
    public String content;
    public String imageUrl;

    @Override
    public int getItemType() {
        return 1;
    }
}
