/*
 * Wires the views of AuthHealthInfoActivity to its fields and releases them again. The constructor
 * looks up each id in the source view and assigns the typed result to the matching field.
 * Utils.findRequiredViewAsType throws when a view is missing or has another type, using the quoted
 * field name in the message. unbind nulls every view field and the stored target, so a second call
 * fails instead of silently doing nothing.
 */
package com.caldanor.nmg.ui.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.caldanor.baotou.R;

public class AuthHealthInfoActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; null marks the bindings as already cleared.
   */
  private AuthHealthInfoActivity target;

  @UiThread
  public AuthHealthInfoActivity_ViewBinding(AuthHealthInfoActivity target, View source) {
    this.target = target;

    target.tvAuth = Utils.findRequiredViewAsType(source, R.id.tv_auth, "field 'tvAuth'", TextView.class);
    target.tvHealthyCard = Utils.findRequiredViewAsType(source, com.caldanor.nmg.R.id.tv_healthy_card, "field 'tvHealthyCard'", TextView.class);
    target.tvNote = Utils.findRequiredViewAsType(source, com.caldanor.nmg.R.id.tv_note, "field 'tvNote'", TextView.class);
    target.ivNote = Utils.findRequiredViewAsType(source, com.caldanor.nmg.R.id.iv_note, "field 'ivNote'", TextView.class);
    target.llScanSuccess = Utils.findRequiredViewAsType(source, com.caldanor.nmg.R.id.ll_scan_success, "field 'llScanSuccess'", LinearLayout.class);
    target.ivFamilyHeader = Utils.findRequiredViewAsType(source, com.caldanor.nmg.R.id.iv_family_header, "field 'ivFamilyHeader'", ImageView.class);
    target.tvFamilyName = Utils.findRequiredViewAsType(source, com.caldanor.nmg.R.id.tv_family_name, "field 'tvFamilyName'", TextView.class);
    target.tvFamilyIdcard = Utils.findRequiredViewAsType(source, com.caldanor.nmg.R.id.tv_family_idcard, "field 'tvFamilyIdcard'", TextView.class);
    target.tvFamilyType = Utils.findRequiredViewAsType(source, com.caldanor.nmg.R.id.tv_family_type, "field 'tvFamilyType'", TextView.class);
    target.tvFamilyGender = Utils.findRequiredViewAsType(source, com.caldanor.nmg.R.id.tv_family_gender, "field 'tvFamilyGender'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AuthHealthInfoActivity target = this.target;
    // Reading target into a local and nulling the field first makes a repeated unbind throw right
    // here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this the activity's view fields are null, so code that touches them after unbind sees
    // null.
    target.tvAuth = null;
    target.tvHealthyCard = null;
    target.tvNote = null;
    target.ivNote = null;
    target.llScanSuccess = null;
    target.ivFamilyHeader = null;
    target.tvFamilyName = null;
    target.tvFamilyIdcard = null;
    target.tvFamilyType = null;
    target.tvFamilyGender = null;
  }
}
