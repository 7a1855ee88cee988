/*
 * Shows registration records in one of two forms chosen by the mode given at construction. Mode 1
 * shows hospital, doctor, fee and three texts that StatusText derives from the record status, plus
 * a button whose tap calls one of four listener callbacks by status. Every other mode shows only
 * doctor, department, patient and time. The adapter implements the base library's LoadMoreModule,
 * and refreshItem swaps in a changed record and redraws just that row.
 */
package com.caldanor.nmg.cloud.adapter;

import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.caldanor.core.util.StringUtil;
import com.caldanor.nmg.R;
import com.caldanor.nmg.cloud.bean.RegistrationRecordBean;
import com.caldanor.nmg.cloud.status.StatusText;

public class CloudRegistrationRecordListAdapter extends
        BaseQuickAdapter<RegistrationRecordBean, BaseViewHolder> implements LoadMoreModule {
    /**
     * Set once in the constructor: 1 selects the detailed branch of convert, and every other value
     * selects the short one. The layout passed alongside must contain the view ids of the branch
     * that mode selects.
     */
    private int mode;
    private OnRecordActionListener actionListener;

    public CloudRegistrationRecordListAdapter(int layoutResId, int mode) {
        super(layoutResId);
        this.mode = mode;
    }

    @Override
    protected void convert(BaseViewHolder holder, RegistrationRecordBean item) {
        if (null != item) {
            // Every field passes through nullToEmpty, so missing values show as empty text rather
            // than "null".
            if (1 == mode) {
                holder.setText(R.id.tv_hospital_name,
                        StringUtil.nullToEmpty(item.getOrgName()));
                holder.setText(R.id.tv_doctor_name,
                        StringUtil.nullToEmpty(item.getDepartmentName()) + "/" +
                                StringUtil.nullToEmpty(item.getEmployeeName()));
                holder.setText(R.id.tv_patient_name,
                        "就诊人： " + StringUtil.nullToEmpty(item.getRealName()));
                holder.setText(R.id.tv_clinic_time,
                        "就诊时间： " + StringUtil.nullToEmpty(item.getClinicDate()) + " "
                                + StringUtil.nullToEmpty(item.getClinicTime()));
                holder.setText(R.id.tv_fee,
                        StringUtil.nullToEmpty(item.getFee()));

                // The same status string is mapped three times: the payment label at top right,
                // the appointment label at bottom left and the action text at bottom right.
                holder.setText(R.id.tv_right_top_status,
                        StatusText.paymentStatusText(item.getStatus()));

                String appointmentStatus = StatusText.appointmentStatusText(item.getStatus());
                TextView appointmentStatusTextView = holder.getView(R.id.tv_left_bottom_status);
                // An empty mapped text hides the view with GONE so it takes no space. A non-empty
                // text makes the view visible again, which a recycled row needs after having been
                // hidden.
                if (StringUtil.isEmpty(appointmentStatus)) {
                    appointmentStatusTextView.setVisibility(View.GONE);
                } else {
                    appointmentStatusTextView.setVisibility(View.VISIBLE);
                    appointmentStatusTextView.setText(appointmentStatus);
                }

                String payActionText = StatusText.payActionText(item.getStatus());
                TextView payActionTextView = holder.getView(R.id.tv_right_bottom_status);
                if (StringUtil.isEmpty(payActionText)) {
                    payActionTextView.setVisibility(View.GONE);
                } else {
                    payActionTextView.setVisibility(View.VISIBLE);
                    payActionTextView.setText(payActionText);
                }

                // The listener is set even when the button is GONE; a GONE view gets no taps, so
                // it only matters when action text is shown.
                holder.getView(R.id.tv_right_bottom_status).setOnClickListener(v -> {
                    if (null != actionListener) {
                        // The status is read when the button is tapped, not when the row is bound,
                        // from the record object captured for this row.
                        String status = item.getStatus();
                        if (!StringUtil.isEmpty(status)) {
                            // the record status decides which action the button triggers
                            switch (status) {
                                case "1":
                                case "17":
                                    actionListener.onPrimaryAction(item);
                                    break;
                                case "2":
                                case "13":
                                    actionListener.onSecondaryAction(item);
                                    break;
                                case "11":
                                case "12":
                                case "14":
                                case "15":
                                case "16":
                                    actionListener.onTertiaryAction(item);
                                    break;
                                // "18" and "19" only call customer service and then fall into
                                // default, which does nothing. Any status not listed triggers no
                                // callback.
                                case "18":
                                case "19":
                                    actionListener.onCallService();
                                default:
                                    break;
                            }
                        }
                    }
                });
            } else {
                // This branch sets no click listener and touches none of the status views.
                holder.setText(R.id.tv_doctor_name,
                        StringUtil.nullToEmpty(item.getEmployeeName()));
                holder.setText(R.id.tv_department_name,
                        "问诊科室： " + StringUtil.nullToEmpty(item.getDepartmentName()));
                holder.setText(R.id.tv_patient_name,
                        "就诊人： " + StringUtil.nullToEmpty(item.getRealName()));
                holder.setText(R.id.tv_clinic_time,
                        "就诊时间： " + StringUtil.nullToEmpty(item.getClinicDate()) + " "
                                + StringUtil.nullToEmpty(item.getClinicTime()));
            }
        }
    }

    /**
     * Receives the button taps of mode 1. Which method runs depends only on the record status at
     * tap time, and onCallService is the one callback given no record.
     */
    public interface OnRecordActionListener {
        void onPrimaryAction(RegistrationRecordBean data);

        void onSecondaryAction(RegistrationRecordBean data);

        void onTertiaryAction(RegistrationRecordBean data);

        void onCallService();
    }

    public void setOnRecordActionListener(OnRecordActionListener listener) {
        actionListener = listener;
    }

    /**
     * Finds the record with List.indexOf, which uses equals, then replaces it in place and redraws
     * only that row. Nothing happens when the list is null or empty, or does not hold the record.
     */
    public void refreshItem(RegistrationRecordBean record) {
        if (null != getData() && getData().size() > 0) {
            int index = getData().indexOf(record);
            if (index < 0) {
                return;
            }
            // Removing and re-adding at the same index keeps the list size and order. It stores
            // the passed object, so an equal but different instance replaces the stored one.
            getData().remove(index);
            getData().add(index, record);
            notifyItemChanged(index);
        }
    }
}
