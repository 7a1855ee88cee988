/*
 * Shows an empty-state screen whose message comes from the arguments, with a back button that pops
 * the host back stack. initView pads for the status bar only when the host is
 * CloudOfficeAppointActivity. It then reads the text set by newInstance and puts the load
 * container into its no-record state with an empty title.
 */
package com.caldanor.nmg.cloud.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.gyf.immersionbar.ImmersionBar;
import com.caldanor.baotou.R;
import com.caldanor.core.util.FragmentUtils;
import com.caldanor.core.util.StringUtil;
import com.caldanor.nmg.base.BaseFragment;
import com.caldanor.nmg.cloud.activity.CloudOfficeAppointActivity;
import com.caldanor.nmg.view.HealthCodeLoadContainer;

public class BlankFragment extends BaseFragment {
    /**
     * Message for the empty state; null when absent, and then a fixed default text is shown
     * instead.
     */
    private String noDataStr;
    @BindView(com.caldanor.nmg.R.id.root_layout)
    ConstraintLayout rootLayout;

    @BindView(com.caldanor.nmg.R.id.tv_left_title)
    public TextView tvTitle;

    @BindView(R.id.health_code_load_container)
    public HealthCodeLoadContainer loadContainer;

    public static BlankFragment newInstance(String noDataText) {
        BlankFragment fragment = new BlankFragment();
        Bundle bundle = new Bundle();
        bundle.putString("noDataStr", noDataText);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return com.caldanor.nmg.R.layout.fragment_blank;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // Other host activities keep the layout's own top padding.
        if (activity instanceof CloudOfficeAppointActivity) {
            rootLayout.setPadding(0, ImmersionBar.getStatusBarHeight(this), 0, 0);
        }

        Bundle extras = getArguments();
        if (null != extras) {
            noDataStr = extras.getString("noDataStr");
        }
        // Both null and empty text fall back to the default message.
        if (StringUtil.isEmpty(noDataStr)) {
            loadContainer.setNoDataText("暂无记录");
        } else {
            loadContainer.setNoDataText(noDataStr);
        }
        loadContainer.setStatus(HealthCodeLoadContainer.STATUS_NO_RECORD);
        tvTitle.setText("");
    }

    @OnClick(R.id.back)
    public void onClick(View v) {
        // Only the back id is bound to this method, so this check always matches for bound clicks.
        if (v.getId() == R.id.back) {
            FragmentUtils.popBackStack(getHostFragmentManager());
        }
    }
}
