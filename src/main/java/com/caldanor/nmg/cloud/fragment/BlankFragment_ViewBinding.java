/*
 * Binds BlankFragment's root, title and load-container fields and forwards back clicks to its
 * onClick; unbind releases them again. Construction happens on the UI thread. Unbind may run only
 * once, and afterwards the fragment's bound fields are null.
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
import com.caldanor.nmg.view.HealthCodeLoadContainer;

public class BlankFragment_ViewBinding implements Unbinder {

    /**
     * Cleared in unbind; a null value marks the bindings as already released.
     */
    private BlankFragment target;

    private View viewBack;

    @UiThread
    public BlankFragment_ViewBinding(final BlankFragment target, View source) {
        this.target = target;


        View view;
        target.rootLayout = Utils.findRequiredViewAsType(source, R.id.root_layout, "field 'rootLayout'", ConstraintLayout.class);
        // The load container and back ids come from com.caldanor.baotou.R and the rest from
        // com.caldanor.nmg.R, matching the annotations in BlankFragment.
        target.loadContainer = Utils.findRequiredViewAsType(source, com.caldanor.baotou.R.id.health_code_load_container, "field 'loadContainer'", HealthCodeLoadContainer.class);
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_left_title, "field 'tvTitle'", TextView.class);
        // Back has no field, so the view is kept only so its listener can be cleared later.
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
        BlankFragment target = this.target;
        // A second call throws instead of clearing twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;


        target.rootLayout = null;
        target.loadContainer = null;
        target.tvTitle = null;

        viewBack.setOnClickListener(null);
        viewBack = null;
    }
}
