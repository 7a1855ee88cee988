/*
 * Sets up dialogs in two stages. Creation inflates the layout, binds ButterKnife fields and
 * removes the title bar. Each onStart then reapplies cancelability and positions and sizes the
 * window from the subclass's gravity, size and animation hooks. DialogFragment shows the dialog
 * inside super.onStart, so the window attributes set afterwards replace its defaults.
 */
package com.caldanor.core.dialog.dialogfragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.caldanor.core.util.DensityUtil;

import butterknife.ButterKnife;

/**
 * Base of the app's dialogs: the layout (getLayoutRes or getLayoutId), its gravity, width and
 * height in dp (0 = match the screen width / wrap the content) and cancelability come from the
 * subclass.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    protected Context context;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    public int getLayoutRes() {
        // onCreateView calls only this method, so a subclass overrides either it or getLayoutId,
        // and one of them must return a real layout.
        return getLayoutId();
    }

    public int getLayoutId() {
        return 0;
    }

    public int getAnimStyle() {
        return 0;
    }

    public int getDialogGravity() {
        return android.view.Gravity.CENTER;
    }

    public int getDialogWidth() {
        return 0;
    }

    public int getDialogHeight() {
        return 0;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutRes(), container, false);
        // Binds the subclass's annotated fields to views in the inflated layout.
        ButterKnife.bind(this, view);
        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The window feature must be requested before the content is set, so it is done here at
        // creation.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Lets a subclass that overrides isCancelable have its answer applied each time the dialog
        // starts.
        setCancelable(isCancelable());
        Dialog dialog = getDialog();
        if (dialog == null || dialog.getWindow() == null) {
            return;
        }
        Window window = dialog.getWindow();
        // A transparent window background lets the layout's own background show instead of the
        // default dialog frame.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = getDialogGravity();
        // A width of 0 fills the screen width and a height of 0 wraps the content; nonzero values
        // are treated as dp and converted to pixels.
        params.width = getDialogWidth() == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : DensityUtil.dp2px(getDialogWidth());
        params.height = getDialogHeight() == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : DensityUtil.dp2px(getDialogHeight());
        // An animation style of 0 keeps the window's default animation.
        if (getAnimStyle() != 0) {
            params.windowAnimations = getAnimStyle();
        }
        window.setAttributes(params);
    }

    public void show(FragmentManager manager) {
        // Uses the class's simple name as the fragment tag.
        show(manager, getClass().getSimpleName());
    }
}
