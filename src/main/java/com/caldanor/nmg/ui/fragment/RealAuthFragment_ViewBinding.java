/*
 * Binds the fragment's annotated fields to views in the inflated layout by id, and routes clicks
 * on skip, confirm and back to viewClick through debouncing listeners. The three clickable views
 * are kept so that unbind can detach their listeners. unbind nulls the fields and the target, so
 * calling it a second time throws IllegalStateException.
 */
package com.caldanor.nmg.ui.fragment;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.caldanor.core.view.CustomClearEditText;
import com.caldanor.nmg.R;

public class RealAuthFragment_ViewBinding implements Unbinder {
  private RealAuthFragment target;

  private View viewSkip;

  private View viewConfirm;

  private View viewBack;

  @UiThread
  public RealAuthFragment_ViewBinding(final RealAuthFragment target, View source) {
    this.target = target;

    View view;
    // Skip and confirm are both a field and a click target, so each is looked up once, cast, and
    // kept for unbind.
    view = Utils.findRequiredView(source, R.id.tv_skip, "field 'skipTv' and method 'viewClick'");
    target.skipTv = Utils.castView(view, R.id.tv_skip, "field 'skipTv'", TextView.class);
    viewSkip = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.viewClick(v);
      }
    });
    target.realNameEt = Utils.findRequiredViewAsType(source, R.id.et_real_name, "field 'realNameEt'", CustomClearEditText.class);
    target.idCardEt = Utils.findRequiredViewAsType(source, R.id.et_id_card, "field 'idCardEt'", CustomClearEditText.class);
    view = Utils.findRequiredView(source, R.id.tv_confirm, "field 'confirmAndSubmit' and method 'viewClick'");
    target.confirmAndSubmit = Utils.castView(view, R.id.tv_confirm, "field 'confirmAndSubmit'", TextView.class);
    viewConfirm = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.viewClick(v);
      }
    });
    target.tvAuthServiceDesc1 = Utils.findRequiredViewAsType(source, R.id.tv_auth_service_desc_1, "field 'tvAuthServiceDesc1'", TextView.class);
    target.tvAuthServiceDesc2 = Utils.findRequiredViewAsType(source, R.id.tv_auth_service_desc_2, "field 'tvAuthServiceDesc2'", TextView.class);
    // The back view has no field and only receives the click listener.
    view = Utils.findRequiredView(source, R.id.iv_back, "method 'viewClick'");
    viewBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.viewClick(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    RealAuthFragment target = this.target;
    // A null target shows that unbind has already run.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.skipTv = null;
    target.realNameEt = null;
    target.idCardEt = null;
    target.confirmAndSubmit = null;
    target.tvAuthServiceDesc1 = null;
    target.tvAuthServiceDesc2 = null;

    // Clearing the listeners stops the views from holding references back into the fragment.
    viewSkip.setOnClickListener(null);
    viewSkip = null;
    viewConfirm.setOnClickListener(null);
    viewConfirm = null;
    viewBack.setOnClickListener(null);
    viewBack = null;
  }
}
