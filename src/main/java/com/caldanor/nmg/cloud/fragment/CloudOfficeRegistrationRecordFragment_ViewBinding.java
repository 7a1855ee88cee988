/*
 * Connects CloudOfficeRegistrationRecordFragment to its inflated layout in Butter Knife style. The
 * constructor finds each required view by id, assigns it to the fragment's fields, and routes
 * clicks on the back view and tv_right_2_view to the fragment's onClick through debouncing
 * listeners. It keeps both clicked views in its own fields so that unbind can remove their
 * listeners and null every field it set.
 */
package com.caldanor.nmg.cloud.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.caldanor.nmg.R;
import com.caldanor.nmg.view.HealthCodeLoadContainer;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

public class CloudOfficeRegistrationRecordFragment_ViewBinding implements Unbinder {

    private CloudOfficeRegistrationRecordFragment target;

    @UiThread
    public CloudOfficeRegistrationRecordFragment_ViewBinding(CloudOfficeRegistrationRecordFragment target, View source) {
        this.target = target;

        target.rootLayout = Utils.findRequiredViewAsType(source, R.id.root_layout, "field 'rootLayout'", ConstraintLayout.class);
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_left_title, "field 'tvTitle'", TextView.class);
        target.rvList = Utils.findRequiredViewAsType(source, R.id.rv_list, "field 'rvList'", RecyclerView.class);
        target.swipeRefresh = Utils.findRequiredViewAsType(source, R.id.swipe_refresh, "field 'swipeRefresh'", SmartRefreshLayout.class);
        // The required lookups throw when the layout has no view with the given id, so the layout
        // must contain all of these views.
        View view = Utils.findRequiredView(source, com.caldanor.baotou.R.id.back, "field 'back' and method 'onClick'");
        target.back = Utils.castView(view, com.caldanor.baotou.R.id.back, "field 'back'", ImageView.class);
        // Kept so that unbind can remove this listener later.
        backView = view;
        // A debouncing listener drops quick repeat taps, so a double tap on back runs onClick
        // once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        target.loadContainer = Utils.findRequiredViewAsType(source, com.caldanor.baotou.R.id.health_code_load_container, "field 'loadContainer'", HealthCodeLoadContainer.class);

        // This view has no field in the fragment, and is looked up only to attach the click
        // listener.
        view = Utils.findRequiredView(source, R.id.tv_right_2_view, "method 'onClick'");
        rightTwoView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        CloudOfficeRegistrationRecordFragment target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // target is cleared first, so calling unbind a second time throws instead of clearing the
        // fields again.
        this.target = null;

        target.rootLayout = null;
        target.tvTitle = null;
        target.rvList = null;
        target.swipeRefresh = null;
        target.back = null;
        target.loadContainer = null;

        backView.setOnClickListener(null);
        backView = null;
        rightTwoView.setOnClickListener(null);
        rightTwoView = null;
    }

    private View backView;
    private View rightTwoView;
}
