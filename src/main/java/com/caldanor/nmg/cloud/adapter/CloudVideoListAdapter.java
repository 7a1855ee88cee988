/*
 * Binds video consultation records to rows of labelled text and shows a different set of buttons
 * for each status. Status "2" shows the cancel and enter-video buttons, "3" shows only
 * enter-video, and "4" or any other status shows the prescription and diagnosis buttons. Taps on
 * all four buttons are registered as child clicks in the constructor. They are therefore reported
 * through the base adapter's child-click listener set by the caller, not handled in this class.
 */
package com.caldanor.nmg.cloud.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.caldanor.nmg.R;
import com.caldanor.nmg.cloud.bean.CloudVideListBean;

import java.util.List;

public class CloudVideoListAdapter extends BaseQuickAdapter<CloudVideListBean,BaseViewHolder> {

    public CloudVideoListAdapter(int layoutResId, @Nullable List<CloudVideListBean> data) {
        super(layoutResId, data);
        // All four ids must exist in the layout passed in, since the base adapter looks each one
        // up in every row.
        addChildClickViewIds(R.id.tv_enter_video, R.id.tv_cancel_appoint, R.id.tv_cloud_chufang, R.id.tv_cloud_zhenduan);
    }

    @Override
    protected void convert(BaseViewHolder helper, CloudVideListBean item) {
        // Fields are concatenated without null handling, so a null value shows as the text "null".
        helper.setText(R.id.tv_cloud_hospital_name,"预约科室：" + item.getDepartmentName() + "【" + item.getOrgName() + "】");
        helper.setText(R.id.tv_cloud_status, "【" +item.getStatusName()+"】");
        helper.setText(R.id.tv_doctor_name, "预约医生：" + item.getEmployeeName());
        helper.setText(R.id.tv_cloud_fee, "支付金额：" + item.getFee());
        helper.setText(R.id.tv_patient_name, "就诊人：" + item.getRealName());
        helper.setText(R.id.tv_clinic_time,"就诊时间："+ item.getClinicDate() + " " + item.getClinicTime());


        // Both views are fetched before the branch because status "4" and the fallback branch set
        // their state directly after the setGone calls.
        TextView chuFangTextView = helper.getView(R.id.tv_cloud_chufang);
        TextView zhenDuanTextView = helper.getView(R.id.tv_cloud_zhenduan);

        // Statuses "2", "3" and "4" each have their own set of setGone calls. Any other status,
        // including null, takes the last branch, because equals on a literal is false for null.
        if ("2".equals(item.getStatus())){
            // Hiding both result buttons leaves cancel and enter-video as the visible actions.
            helper.setGone(R.id.tv_cloud_zhenduan, true);
            helper.setGone(R.id.tv_cloud_chufang, true);
            helper.setGone(R.id.tv_cancel_appoint, false);
            helper.setGone(R.id.tv_enter_video, false);

        }else if("3".equals(item.getStatus())){
            // Status "3" differs from "2" only in also hiding the cancel button, so only
            // enter-video remains.
            helper.setGone(R.id.tv_cloud_zhenduan, true);
            helper.setGone(R.id.tv_cloud_chufang, true);
            helper.setGone(R.id.tv_cancel_appoint, true);
            helper.setGone(R.id.tv_enter_video, false);
        } else if("4".equals(item.getStatus())){

            // The cancel and enter-video buttons go, while the two result buttons and the clinic
            // time are shown.
            helper.setGone(R.id.tv_cancel_appoint, true);
            helper.setGone(R.id.tv_enter_video, true);
            helper.setGone(R.id.tv_cloud_zhenduan, false);
            helper.setGone(R.id.tv_cloud_chufang, false);
            helper.setGone(R.id.tv_clinic_time, false);

            // These direct view settings come after the setGone calls, so they decide the final
            // visibility, enabled state and colour of both buttons.
            chuFangTextView.setVisibility(View.VISIBLE);
            chuFangTextView.setEnabled(true);
            chuFangTextView.setTextColor(getContext().getResources().getColor(R.color.color_33B2BA));

            zhenDuanTextView.setVisibility(View.VISIBLE);
            zhenDuanTextView.setEnabled(true);
            zhenDuanTextView.setTextColor(getContext().getResources().getColor(R.color.color_33B2BA));
        } else{
            // This branch makes no setGone call for tv_cloud_chufang; its state comes only from the
            // direct settings below.
            helper.setGone(R.id.tv_cancel_appoint, true);
            helper.setGone(R.id.tv_enter_video, true);
            helper.setGone(R.id.tv_cloud_zhenduan, false);
            helper.setGone(R.id.tv_clinic_time, false);

            chuFangTextView.setVisibility(View.VISIBLE);
            chuFangTextView.setEnabled(true);
            chuFangTextView.setTextColor(getContext().getResources().getColor(R.color.color_33B2BA));

            zhenDuanTextView.setVisibility(View.VISIBLE);
            zhenDuanTextView.setEnabled(true);
            zhenDuanTextView.setTextColor(getContext().getResources().getColor(R.color.color_33B2BA));

        }
    }
}
