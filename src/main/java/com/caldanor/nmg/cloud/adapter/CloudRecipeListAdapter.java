/*
 * Fills each recipe row with department, status name, doctor, fee, patient and clinic time, each
 * after a fixed label. On every bind the two action text views are made visible, enabled and
 * coloured. The layout id comes from the constructor and must hold all eight view ids.
 */
package com.caldanor.nmg.cloud.adapter;

import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.caldanor.nmg.R;
import com.caldanor.nmg.cloud.bean.RecipeBean;

public class CloudRecipeListAdapter extends BaseQuickAdapter<RecipeBean, BaseViewHolder> {

    public CloudRecipeListAdapter(int layoutResId) {
        super(layoutResId);
    }

    @Override
    protected void convert(BaseViewHolder holder, RecipeBean item) {
        if (null != item) {
            // Values are joined with plain string concatenation, so a null getter result appears
            // as the text "null".
            holder.setText(R.id.tv_appoint_apartment,
                    "预约科室：" + item.getDepartmentName());
            holder.setText(R.id.tv_cloud_status,
                    "【" + item.getStatusName() + "】");
            holder.setText(R.id.tv_doctor_name,
                    "预约医生：" + item.getEmployeeName());
            holder.setText(R.id.tv_cloud_fee,
                    "支付金额：" + item.getFee());
            holder.setText(R.id.tv_patient_name,
                    "就诊人：" + item.getRealName());
            holder.setText(R.id.tv_clinic_time,
                    "就诊时间：" + item.getClinicDate() + " " + item.getClinicTime());

            // Both views get the same state on every bind, so any state a recycled row carried is
            // replaced rather than kept.
            TextView chuFangTextView = holder.getView(R.id.tv_cloud_chufang);
            TextView zhenDuanTextView = holder.getView(R.id.tv_cloud_zhenduan);
            chuFangTextView.setVisibility(View.VISIBLE);
            chuFangTextView.setEnabled(true);
            chuFangTextView.setTextColor(getContext().getResources().getColor(R.color.color_33B2BA));

            zhenDuanTextView.setVisibility(View.VISIBLE);
            zhenDuanTextView.setEnabled(true);
            zhenDuanTextView.setTextColor(getContext().getResources().getColor(R.color.color_33B2BA));
        }
    }
}
