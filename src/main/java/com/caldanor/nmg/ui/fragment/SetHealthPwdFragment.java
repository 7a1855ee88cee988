package com.caldanor.nmg.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.caldanor.core.util.FragmentUtils;
import com.caldanor.core.util.ToastUtil;
import com.caldanor.nmg.R;
import com.caldanor.nmg.base.BaseFragment;
import com.caldanor.nmg.util.AssetReader;
import com.caldanor.nmg.view.PasswordEditText;

/**
 * First entry of the security passcode after the phone number was verified by SMS. The verified
 * code and the phone number are handed on to VerifyPwdFragment, which takes the passcode again and
 * stores it together with the code.
 */
public class SetHealthPwdFragment extends BaseFragment implements PasswordEditText.OnPasswordChangeListener {

    private String code;
    private String phone;
    private int type;
    @BindView(R.id.back)
    public ImageButton back;
    @BindView(R.id.passwordEdt)
    public PasswordEditText etPwd;
    @BindView(R.id.tv_set_pwd)
    public TextView tvSetPwd;

    /**
     * @param code  the SMS code that was verified
     * @param phone the phone number it was sent to
     * @param type  the VerifyPwdFragment type (2: the request carries the code)
     */
    public static SetHealthPwdFragment newInstance(String code, String phone, int type) {
        SetHealthPwdFragment fragment = new SetHealthPwdFragment();
        Bundle args = new Bundle();
        args.putString("code", code);
        args.putString("phone", phone);
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_set_health_pwd;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        tvSetPwd.setEnabled(false);
        Bundle bundle = getArguments();
        if (bundle != null) {
            code = bundle.getString("code");
            phone = bundle.getString("phone");
            type = bundle.getInt("type");
        }
        etPwd.setPasswordFullListener(this);
        etPwd.showSoftInput();
    }

    @Override
    public void onPasswordChanged(String password) {
        tvSetPwd.setEnabled(false);
    }

    @Override
    public void onPasswordFull(String password) {
        // The same rule as the passcode field of SetPasswordActivity.
        if (AssetReader.isValidPassword(password)) {
            tvSetPwd.setEnabled(true);
        } else {
            tvSetPwd.setEnabled(false);
            ToastUtil.showResult("口令不允许为连续重复数字！", false);
        }
    }

    @OnClick({R.id.back, R.id.tv_set_pwd})
    void viewClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                FragmentUtils.goBack(getHostActivity());
                break;
            case R.id.tv_set_pwd:
                // The confirmation goes on the back stack, so back returns here to retype.
                FragmentUtils.replace(R.id.container, getHostFragmentManager(),
                        VerifyPwdFragment.newInstanceWithCode(etPwd.getText().toString().trim(), phone, code, type), true);
                break;
        }
    }
}
