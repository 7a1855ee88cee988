/*
 * Binds clinic time slots to rows of duty_time_item_view. Each row's selected look and enabled
 * state come from the slot, and row taps go to one listener set through setOnTimeSelectedListener.
 */
package com.caldanor.nmg.cloud.adapter;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.caldanor.core.util.StringUtil;
import com.caldanor.nmg.R;
import com.caldanor.nmg.cloud.bean.DoctorDutyTimeBean;

import java.util.List;

public class AppointmentTimeAdapter extends BaseQuickAdapter<DoctorDutyTimeBean, BaseViewHolder> {
    private OnTimeClickListener clickListener;

    public AppointmentTimeAdapter(@Nullable List<DoctorDutyTimeBean> data) {
        super(R.layout.duty_time_item_view, data);
    }

    @Override
    protected void convert(BaseViewHolder holder, DoctorDutyTimeBean item) {
        if (null != item) {
            holder.getView(R.id.tv_time).setSelected(item.isSelected());
            holder.setText(R.id.tv_time,
                    StringUtil.nullToEmpty(item.getClinicTime()));

            // Status 0 disables the row and any other value enables it. Setting the flag in both
            // branches means a recycled row never keeps the previous slot's state. Android does
            // not run a disabled view's click listener on touch, so a status-0 slot never reaches
            // onTimeClick that way.
            if(item.getStatus()==0){
                holder.itemView.setEnabled(false);
            }else{
                holder.itemView.setEnabled(true);
            }
            // The lambda captures this row's item. The listener field is read at tap time, so a
            // listener set after binding still gets the tap.
            holder.itemView.setOnClickListener((v)->{
                if(null!=clickListener){
                    clickListener.onTimeClick(item);
                }
            });
        }
    }

    public interface OnTimeClickListener{
        void onTimeClick(DoctorDutyTimeBean item);
    }

    public void setOnTimeSelectedListener(OnTimeClickListener clickListener){
        this.clickListener=clickListener;
    }
}
