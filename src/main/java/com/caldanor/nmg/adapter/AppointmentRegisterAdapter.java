/*
 * Binds each AppointmentHospitalBean to the given row layout, using the same view ids as the city
 * list for the name and remaining-slots text.
 */
package com.caldanor.nmg.adapter;

import com.caldanor.nmg.R;
import com.caldanor.nmg.bean.AppointmentHospitalBean;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

/**
 * 预约挂号：医院列表，每行显示医院名和剩余号源
 */
public class AppointmentRegisterAdapter extends BaseQuickAdapter<AppointmentHospitalBean, BaseViewHolder> {

    public AppointmentRegisterAdapter(int layoutResId, List<AppointmentHospitalBean> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, AppointmentHospitalBean item) {
        helper.setText(R.id.tv_appointment_name, item.getHospitalName());
        // The same label-plus-count concatenation as the city list, so both lists read alike.
        helper.setText(R.id.tv_appointment_remain, "剩余号源：" + item.getRemainNum());
    }
}
