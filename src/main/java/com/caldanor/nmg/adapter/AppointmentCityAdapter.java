/*
 * Binds each AppointmentCityBean to the given row layout, filling the name text view and the
 * remaining-slots text view.
 */
package com.caldanor.nmg.adapter;

import com.caldanor.nmg.R;
import com.caldanor.nmg.bean.AppointmentCityBean;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

/**
 * 预约挂号：城市列表，每行显示城市名和剩余号源
 */
public class AppointmentCityAdapter extends BaseQuickAdapter<AppointmentCityBean, BaseViewHolder> {

    public AppointmentCityAdapter(int layoutResId, List<AppointmentCityBean> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, AppointmentCityBean item) {
        helper.setText(R.id.tv_appointment_name, item.getCityName());
        // The count is appended to a fixed label by string concatenation, so any value, including
        // null, prints as text.
        helper.setText(R.id.tv_appointment_remain, "剩余号源：" + item.getRemainNum());
    }
}
