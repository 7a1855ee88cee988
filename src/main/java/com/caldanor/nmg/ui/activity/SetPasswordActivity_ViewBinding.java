/*
 * Binds SetPasswordActivity's back button, passcode field and submit text to their views, and
 * sends clicks on the two clickable views to viewClick through debouncing listeners. The
 * constructor fills the activity's fields, and unbind clears them and the listeners; a second
 * unbind is an error.
 */
package com.caldanor.nmg.ui.activity;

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

public class SetPasswordActivity_ViewBinding implements Unbinder {
  private SetPasswordActivity target;

  private View backView;

  private View tvSetPwdView;

  @UiThread
  public SetPasswordActivity_ViewBinding(SetPasswordActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws, naming the field and method, if the layout lacks the view.
    view = Utils.findRequiredView(source, R.id.back, "field 'back' and method 'viewClick'");
    target.back = Utils.castView(view, R.id.back, "field 'back'", ImageButton.class);
    // The view is kept so that unbind can remove its click listener.
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.viewClick(p0);
      }
    });
    target.etPwd = Utils.findRequiredViewAsType(source, com.caldanor.nmg.R.id.passwordEdt, "field 'etPwd'", PasswordEditText.class);
    view = Utils.findRequiredView(source, com.caldanor.nmg.R.id.tv_set_pwd, "field 'tvSetPwd' and method 'viewClick'");
    target.tvSetPwd = Utils.castView(view, com.caldanor.nmg.R.id.tv_set_pwd, "field 'tvSetPwd'", TextView.class);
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
    SetPasswordActivity target = this.target;
    // A second unbind throws, because the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.back = null;
    target.etPwd = null;
    target.tvSetPwd = null;

    // Removing the listeners means the views no longer reach the activity through the captured
    // target.
    backView.setOnClickListener(null);
    backView = null;
    tvSetPwdView.setOnClickListener(null);
    tvSetPwdView = null;
  }
}
