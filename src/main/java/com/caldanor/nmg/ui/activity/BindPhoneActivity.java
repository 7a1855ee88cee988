/*
 * Shows the phone number passed in the "phone" extra and lets the user start changing it. A null
 * or missing extra becomes "". The back button finishes the activity. The change button adds
 * GetCodeFragment.newInstance(4) into R.id.container, but only when a bound number exists;
 * otherwise it shows a toast.
 */
package com.caldanor.nmg.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.caldanor.core.util.FragmentUtils;
import com.caldanor.core.util.StringUtil;
import com.caldanor.core.util.ToastUtil;
import com.caldanor.nmg.R;
import com.caldanor.nmg.base.BaseActivity;
import com.caldanor.nmg.ui.fragment.GetCodeFragment;

public class BindPhoneActivity extends BaseActivity {
    @BindView(R.id.tv_bind_phone)
    TextView tv_bind_phone;
    @BindView(R.id.tv_change_phone)
    LinearLayout tv_change_phone;

    String phone;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bind_phone;
    }

    @Override
    protected void initView(Bundle bundle) {
        Intent intent = getIntent();
        if (intent != null) {
            phone = intent.getStringExtra("phone");
        }
        // Normalising to "" keeps setText and the emptiness check below free of null.
        if (phone == null) {
            phone = "";
        }
        tv_bind_phone.setText(phone);
    }


    @OnClick({R.id.iv_back, R.id.tv_change_phone})
    void onViewClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_change_phone:
                // Without a current number the change flow is refused and a support hint is shown.
                if (StringUtil.isEmpty(phone)) {
                    ToastUtil.showMessage("当前已绑定手机号异常，请联系客服", false);
                    return;
                }
                FragmentUtils.addFragment(
                        R.id.container,
                        getSupportFragmentManager(),
                        GetCodeFragment.newInstance(4),
                        true);
                break;
        }
    }

    @Override
    protected boolean isRegisterEventBus() {
        return false;
    }
}
