/*
 * Fills each hospital row with a logo, name, address and, when usable, the grade level. The logo
 * is loaded through ImageLoader with a default drawable. The layout id comes from the constructor,
 * so that layout must hold the four view ids used in convert.
 */
package com.caldanor.nmg.cloud.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.caldanor.core.glide.ImageLoader;
import com.caldanor.core.util.StringUtil;
import com.caldanor.nmg.R;
import com.caldanor.nmg.cloud.bean.CloudHospitalBean;

public class CloudHospitalListAdapter extends BaseQuickAdapter<CloudHospitalBean, BaseViewHolder> {

    public CloudHospitalListAdapter(int layoutResId) {
        super(layoutResId);
    }

    @Override
    protected void convert(BaseViewHolder holder, CloudHospitalBean item) {
        if (null != item) {
            ImageLoader.load(getContext(),
                    emptyIfNull(item.getLogo()),
                    R.drawable.cloud_hospital_default_icon,
                    holder.getView(R.id.iv_hospital_logo));
            holder.setText(R.id.tv_hospital_name,
                    emptyIfNull(item.getOrgName()));
            holder.setText(R.id.tv_hospital_address,
                    emptyIfNull(item.getAddr()));
            String orgGradeLevel = item.getOrgGradeLevel();
            // Both branches call setVisible on the level view so a recycled row never keeps the previous
            // hospital's setting.
            if (isValidGrade(orgGradeLevel)) {
                holder.setVisible(R.id.tv_hospital_level, true);
                holder.setText(R.id.tv_hospital_level, orgGradeLevel);
            } else {
                holder.setVisible(R.id.tv_hospital_level, false);
            }
        }
    }

    /**
     * Any string StringUtil.isEmpty rejects, including null, becomes "". This means setText and
     * the image loader are given a non-null value.
     */
    private String emptyIfNull(String s) {
        return StringUtil.isEmpty(s) ? "" : s;
    }

    /**
     * Rejects an empty level and any level that contains the text "null" anywhere. For example,
     * both "null" and "3null" give false and hide the level view. The result is a boxed Boolean,
     * unboxed by the if in convert.
     */
    private Boolean isValidGrade(String level) {
        if (StringUtil.isEmpty(level)) {
            return false;
        } else {
            if (level.contains("null")) {
                return false;
            }
        }
        return true;
    }
}
