/*
 * The first constructor builds a row from a header flag, a title and a count. The second wraps one
 * HospitalListBean with isHeader false. Rows from the first leave t null, and rows from the second
 * leave header null and hospitalNum 0.
 */
package com.caldanor.nmg.bean;

import com.chad.library.adapter.base.entity.SectionEntity;

// Section row of KeySpecialityAdapter: a header (speciality name + hospital count) or a hospital item
public class MySection implements SectionEntity {
    public boolean isHeader;
    public String header;
    public KeySpecialityBean.FirstCategoriesBean.SecondCategoryListBean.HospitalListBean t;
    private int hospitalNum;

    public MySection(boolean isHeader, String header, int hospitalNum) {
        this.isHeader = isHeader;
        this.header = header;
        this.hospitalNum = hospitalNum;
    }

    public MySection(KeySpecialityBean.FirstCategoriesBean.SecondCategoryListBean.HospitalListBean t) {
        this.isHeader = false;
        this.t = t;
    }

    public int getHospitalNum() {
        return hospitalNum;
    }

    @Override
    public boolean isHeader() {
        return isHeader;
    }
}
