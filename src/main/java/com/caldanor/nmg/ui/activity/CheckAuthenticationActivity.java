/*
 * Hosts RealAuthFragment in the container. The fragment is added only on a fresh start, because
 * after recreation the fragment manager restores the one already added, and adding again would
 * stack a second copy.
 */
package com.caldanor.nmg.ui.activity;

import android.os.Bundle;

import com.caldanor.core.util.FragmentUtils;
import com.caldanor.nmg.R;
import com.caldanor.nmg.base.BaseActivity;
import com.caldanor.nmg.ui.fragment.RealAuthFragment;

/**
 * 实名认证页面：承载 RealAuthFragment，认证成功后由它关闭本页面。
 */
public class CheckAuthenticationActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_check_authentication;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            FragmentUtils.addFragment(R.id.container, getSupportFragmentManager(), new RealAuthFragment(), false);
        }
    }
}
