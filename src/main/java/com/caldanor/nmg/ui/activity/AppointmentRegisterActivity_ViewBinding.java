/*
 * Binds the four view fields of AppointmentRegisterActivity from a source view and clears them on
 * unbind. Each lookup is required and type-checked, so a missing id or a wrong view type fails at
 * bind time. The tip id is taken from com.caldanor.nmg.R and the rest from com.caldanor.baotou.R.
 */
package com.caldanor.nmg.ui.activity;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.caldanor.baotou.R;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

public class AppointmentRegisterActivity_ViewBinding implements Unbinder {
  private AppointmentRegisterActivity target;

  @UiThread
  public AppointmentRegisterActivity_ViewBinding(AppointmentRegisterActivity target, View source) {
    this.target = target;

    target.rvList = Utils.findRequiredViewAsType(source, R.id.rvList, "field 'rvList'", RecyclerView.class);
    target.ibBack = Utils.findRequiredViewAsType(source, R.id.back, "field 'ibBack'", ImageButton.class);
    target.swipRefresh = Utils.findRequiredViewAsType(source, R.id.swipRefresh, "field 'swipRefresh'", SmartRefreshLayout.class);
    target.tvAppointTip = Utils.findRequiredViewAsType(source, com.caldanor.nmg.R.id.tv_appointment_tip, "field 'tvAppointTip'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AppointmentRegisterActivity target = this.target;
    // unbind can succeed once; the target is nulled first, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvList = null;
    target.ibBack = null;
    target.swipRefresh = null;
    target.tvAppointTip = null;
  }
}
