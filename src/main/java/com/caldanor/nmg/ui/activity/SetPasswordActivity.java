/*
 * Screen for setting the health security passcode. On start it places a VerifyCodeFragment into
 * the container with the stored mobile number, and a PasswordEditText reports typing back through
 * this class. The submit text stays disabled until the field is full and passes
 * AssetReader.isValidPassword. Pressing it adds a VerifyPwdFragment built from the trimmed
 * passcode.
 */
package com.caldanor.nmg.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.caldanor.baotou.R;
import com.caldanor.core.util.FragmentUtils;
import com.caldanor.core.util.KeyValueLogger;
import com.caldanor.core.util.ToastUtil;
import com.caldanor.nmg.base.BaseActivity;
import com.caldanor.nmg.ui.fragment.VerifyCodeFragment;
import com.caldanor.nmg.ui.fragment.VerifyPwdFragment;
import com.caldanor.nmg.util.AssetReader;
import com.caldanor.nmg.view.PasswordEditText;

public class SetPasswordActivity extends BaseActivity implements PasswordEditText.OnPasswordChangeListener {

    @BindView(com.caldanor.nmg.R.id.passwordEdt)
    public PasswordEditText etPwd;
    @BindView(com.caldanor.nmg.R.id.tv_set_pwd)
    public TextView tvSetPwd;
    @BindView(R.id.back)
    public ImageButton back;

    @Override
    protected boolean isSwipeBackEnabled() {
        return false;
    }

    @Override
    protected int getLayoutId() {
        return com.caldanor.nmg.R.layout.activity_set_health_file_password;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // VerifyCodeFragment gets 6, the stored ownusermobile (an empty string if none) and an
        // empty third argument.
        FragmentUtils.addFragment(com.caldanor.nmg.R.id.container, getSupportFragmentManager(),
                VerifyCodeFragment.newInstanceWithWx(6,
                        KeyValueLogger.get("ownusermobile", "").toString(), ""), false);
        // Registering this listener drives the enabled state of tvSetPwd through onPasswordChanged
        // and onPasswordFull.
        etPwd.setPasswordFullListener(this);
    }

    @OnClick({R.id.back, com.caldanor.nmg.R.id.tv_set_pwd})
    void viewClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                goBack();
                break;
            case com.caldanor.nmg.R.id.tv_set_pwd:
                FragmentUtils.addFragment(com.caldanor.nmg.R.id.container, getSupportFragmentManager(),
                        VerifyPwdFragment.newInstance(etPwd.getText().toString().trim(), 1), true);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        goBack();
    }

    private void goBack() {
        SetPasswordActivity.this.finish();
    }

    /**
     * Any edit disables the submit text, so a passcode that was valid earlier cannot be submitted
     * after a change; onPasswordFull enables it again.
     */
    @Override
    public void onPasswordChanged(String str) {
        tvSetPwd.setEnabled(false);
    }

    /**
     * A full passcode that isValidPassword rejects keeps the submit text off and shows a toast.
     */
    @Override
    public void onPasswordFull(String str) {
        if (AssetReader.isValidPassword(str)) {
            tvSetPwd.setEnabled(true);
        } else {
            tvSetPwd.setEnabled(false);
            ToastUtil.showResult("口令不允许为连续重复数字！", false);
        }
    }

}
