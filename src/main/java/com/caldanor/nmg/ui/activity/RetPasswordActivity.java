package com.caldanor.nmg.ui.activity;

import android.os.Bundle;

import com.caldanor.core.util.FragmentUtils;
import com.caldanor.core.util.KeyValueLogger;
import com.caldanor.core.util.StringUtil;
import com.caldanor.nmg.R;
import com.caldanor.nmg.base.BaseActivity;
import com.caldanor.nmg.ui.fragment.VerifyCodeFragment;

/**
 * 修改密码. Verifies the account's own phone first (VerifyCodeFragment type 3 sends the code on
 * entry), then the new password is set in SetPwdFragment. Back on the code step closes the screen.
 */
public class RetPasswordActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_ret_password;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // SetActivity passes the account's phone; without it the stored own mobile is shown.
        String phone = getIntent().getStringExtra("phone");
        if (StringUtil.isEmpty(phone)) {
            phone = KeyValueLogger.get("ownusermobile", "").toString();
        }
        FragmentUtils.addFragment(R.id.container, getSupportFragmentManager(),
                VerifyCodeFragment.newInstance(3, phone), false);
    }
}
