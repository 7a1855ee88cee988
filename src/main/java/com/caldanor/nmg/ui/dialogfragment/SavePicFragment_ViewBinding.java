/*
 * Connects SavePicFragment's layout to its fields. The four text views all route clicks to
 * onViewClicked, while the two divider images are only looked up; unbind undoes both.
 */
package com.caldanor.nmg.ui.dialogfragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.caldanor.nmg.R;

public class SavePicFragment_ViewBinding implements Unbinder {
  private SavePicFragment target;

  private View albumChoiceView;

  private View takePhotosView;

  private View cancelView;

  private View btn3View;

  @UiThread
  public SavePicFragment_ViewBinding(final SavePicFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws with this description if the layout lacks the id, so every id bound
    // here must exist in fragment_save_pic_dialog.
    view = Utils.findRequiredView(source, R.id.tv_album_choice, "field 'albumChoiceTv' and method 'onViewClicked'");
    target.albumChoiceTv = Utils.castView(view, R.id.tv_album_choice, "field 'albumChoiceTv'", TextView.class);
    // Kept so unbind can detach the listener; the dividers get no listener and therefore no stored
    // view.
    albumChoiceView = view;
    // DebouncingOnClickListener ignores clicks that arrive before the previous one has been
    // handled, so a quick double tap reaches onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_take_photos, "field 'takePhotosTv' and method 'onViewClicked'");
    target.takePhotosTv = Utils.castView(view, R.id.tv_take_photos, "field 'takePhotosTv'", TextView.class);
    takePhotosView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_cancel, "field 'cancelTv' and method 'onViewClicked'");
    target.cancelTv = Utils.castView(view, R.id.tv_cancel, "field 'cancelTv'", TextView.class);
    cancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.dividerLineTop = Utils.findRequiredViewAsType(source, R.id.divider_line_top, "field 'dividerLineTop'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.tv_btn_3, "field 'btn3' and method 'onViewClicked'");
    target.btn3 = Utils.castView(view, R.id.tv_btn_3, "field 'btn3'", TextView.class);
    btn3View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.dividerLine3 = Utils.findRequiredViewAsType(source, R.id.divider_line_3, "field 'dividerLine3'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SavePicFragment target = this.target;
    // A second unbind throws, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.albumChoiceTv = null;
    target.takePhotosTv = null;
    target.cancelTv = null;
    target.dividerLineTop = null;
    target.btn3 = null;
    target.dividerLine3 = null;

    // Listeners are removed as well as fields cleared, because each listener holds the fragment
    // through target.
    albumChoiceView.setOnClickListener(null);
    albumChoiceView = null;
    takePhotosView.setOnClickListener(null);
    takePhotosView = null;
    cancelView.setOnClickListener(null);
    cancelView = null;
    btn3View.setOnClickListener(null);
    btn3View = null;
  }
}
