/*
 * Connects AppointmentDetailFragment's annotated fields to views found in a layout and sends
 * clicks on the operation and back views to its onClick; unbind undoes all of it. The constructor
 * must run on the UI thread before the fragment uses any bound field. Unbind clears the fields and
 * listeners and may be called only once.
 */
package com.caldanor.nmg.cloud.fragment;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.caldanor.nmg.R;

public class AppointmentDetailFragment_ViewBinding implements Unbinder {

    /**
     * Fragment being bound; unbind sets it to null, which is how a second unbind is detected.
     */
    private AppointmentDetailFragment target;

    /**
     * Clicked views are kept so unbind can remove their listeners.
     */
    private View viewBack;
    private View viewTvOperation;

    @UiThread
    public AppointmentDetailFragment_ViewBinding(final AppointmentDetailFragment target, View source) {
        this.target = target;


        View view;
        // Each lookup throws when the id is missing from source or the view has another type, and
        // the field name appears in the message.
        target.rootLayout = Utils.findRequiredViewAsType(source, R.id.root_layout, "field 'rootLayout'", ConstraintLayout.class);
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_left_title, "field 'tvTitle'", TextView.class);
        target.tvStatusName = Utils.findRequiredViewAsType(source, R.id.tv_status_name, "field 'tvStatusName'", TextView.class);
        target.tvStatusTip = Utils.findRequiredViewAsType(source, R.id.tv_status_tips, "field 'tvStatusTip'", TextView.class);
        target.tvFee = Utils.findRequiredViewAsType(source, R.id.tv_fee, "field 'tvFee'", TextView.class);
        target.tvPatient = Utils.findRequiredViewAsType(source, R.id.tv_patient, "field 'tvPatient'", TextView.class);
        target.tvDoctor = Utils.findRequiredViewAsType(source, R.id.tv_doctor, "field 'tvDoctor'", TextView.class);
        target.tvDate = Utils.findRequiredViewAsType(source, R.id.tv_date, "field 'tvDate'", TextView.class);
        target.tvTime = Utils.findRequiredViewAsType(source, R.id.tv_time, "field 'tvTime'", TextView.class);
        target.tvDepartment = Utils.findRequiredViewAsType(source, R.id.tv_department, "field 'tvDepartment'", TextView.class);
        target.tvHospital = Utils.findRequiredViewAsType(source, R.id.tv_hospital, "field 'tvHospital'", TextView.class);
        target.tvBottomBg = Utils.findRequiredView(source, R.id.bottom_bg, "field 'tvBottomBg'");
        // The operation view is looked up once and serves as both the field and the click source,
        // so the field and the listener refer to the same view.
        view = Utils.findRequiredView(source, R.id.tv_operation, "field 'tvOperation' and method 'onClick'");
        target.tvOperation = Utils.castView(view, R.id.tv_operation, "field 'tvOperation'", TextView.class);
        viewTvOperation = view;
        // DebouncingOnClickListener filters rapid repeat clicks before it calls onClick.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        // The back view has no field, so only its listener is set.
        view = Utils.findRequiredView(source, com.caldanor.baotou.R.id.back, "method 'onClick'");
        viewBack = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
    }

    @CallSuper
    @Override
    public void unbind() {
        AppointmentDetailFragment target = this.target;
        // A second unbind fails at once instead of touching fields that are already cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;


        target.rootLayout = null;
        target.tvTitle = null;
        target.tvStatusName = null;
        target.tvStatusTip = null;
        target.tvFee = null;
        target.tvPatient = null;
        target.tvDoctor = null;
        target.tvDate = null;
        target.tvTime = null;
        target.tvDepartment = null;
        target.tvHospital = null;
        target.tvBottomBg = null;
        target.tvOperation = null;

        // Removing the listeners means the views no longer reference the fragment.
        viewTvOperation.setOnClickListener(null);
        viewTvOperation = null;
        viewBack.setOnClickListener(null);
        viewBack = null;
    }
}
