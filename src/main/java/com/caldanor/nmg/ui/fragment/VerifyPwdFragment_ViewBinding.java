/*
 * Binds VerifyPwdFragment's back button, passcode field and submit view from the inflated layout.
 * Clicks on back and submit are sent to viewClick through debouncing listeners. The two clickable
 * views are kept so unbind can detach their listeners and null the fragment's fields.
 */
package com.caldanor.nmg.ui.fragment;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.caldanor.baotou.R;
import com.caldanor.nmg.view.PasswordEditText;

public class VerifyPwdFragment_ViewBinding implements Unbinder {
  private VerifyPwdFragment target;

  /**
   * Held only so unbind can clear their click listeners.
   */
  private View backView;
  private View tvSetPwdView;

  @UiThread
  public VerifyPwdFragment_ViewBinding(final VerifyPwdFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is missing from the layout; the description string names
    // the field and method in that error.
    view = Utils.findRequiredView(source, R.id.back, "field 'back' and method 'viewClick'");
    target.back = Utils.castView(view, R.id.back, "field 'back'", ImageButton.class);
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.viewClick(p0);
      }
    });
    target.etPwd = Utils.findRequiredViewAsType(source, R.id.passwordEdt, "field 'etPwd'", PasswordEditText.class);
    view = Utils.findRequiredView(source, R.id.tv_set_pwd, "field 'tvSetPwd' and method 'viewClick'");
    target.tvSetPwd = Utils.castView(view, R.id.tv_set_pwd, "field 'tvSetPwd'", TextView.class);
    tvSetPwdView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.viewClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    VerifyPwdFragment target = this.target;
    // A second unbind fails here because target was nulled by the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.back = null;
    target.etPwd = null;
    target.tvSetPwd = null;

    backView.setOnClickListener(null);
    backView = null;
    tvSetPwdView.setOnClickListener(null);
    tvSetPwdView = null;
  }
}
