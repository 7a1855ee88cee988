/*
 * Collects a passcode in PasswordEditText, enables the confirm button only while the passcode is
 * full, and posts it as authCode to api/v2/user/auth/code/check. A success with an item stores its
 * token and valid time under healthAuthenticationToken and authenticationTokenValide, opens the
 * entrance read from the bean extra when it has a link, and closes. Any other answer clears the
 * field.
 */
package com.caldanor.nmg.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.caldanor.core.base.BaseObserver;
import com.caldanor.core.network.retrofit.RetrofitManager;
import com.caldanor.core.network.retrofit.exeception.ApiException;
import com.caldanor.core.util.KeyValueLogger;
import com.caldanor.core.util.StringUtil;
import com.caldanor.core.util.ToastUtil;
import com.caldanor.nmg.R;
import com.caldanor.nmg.api.ApiService;
import com.caldanor.nmg.base.BaseActivity;
import com.caldanor.nmg.bean.AppEntranceBean;
import com.caldanor.nmg.bean.BaseResult;
import com.caldanor.nmg.bean.ResetHealthPwdBean;
import com.caldanor.nmg.util.DialogUtil;
import com.caldanor.nmg.util.EntranceRouter;
import com.caldanor.nmg.util.JsonSpanUtil;
import com.caldanor.nmg.view.PasswordEditText;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for the security passcode when the authorisation to view private health data has expired.
 * The server checks it and hands out a new authorisation (token and valid-until time), which is
 * stored under the keys EntranceRouter reads; then the protected page of the entrance in the
 * "bean" extra (JSON) is opened.
 */
public class CheckPasswordActivity extends BaseActivity implements PasswordEditText.OnPasswordChangeListener {

    /**
     * Stays null when the bean extra is missing or empty; a successful check then only stores the
     * authorisation and closes.
     */
    private AppEntranceBean bean;
    @BindView(R.id.back)
    public ImageButton back;
    @BindView(R.id.passwordEdt)
    public PasswordEditText etPwd;
    @BindView(R.id.tv_check_pwd)
    public TextView tvCheckPwd;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_check_password;
    }

    /**
     * Called with the intent extras; JsonSpanUtil turns the JSON string back into an
     * AppEntranceBean.
     */
    @Override
    protected void getBundleExtras(Bundle extras) {
        String json = extras.getString("bean");
        if (!StringUtil.isEmpty(json)) {
            bean = JsonSpanUtil.fromJson(json, AppEntranceBean.class);
        }
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // Disabled at start; the listener set next enables it only once the passcode is full.
        tvCheckPwd.setEnabled(false);
        etPwd.setPasswordFullListener(this);
        etPwd.showSoftInput();
    }

    @Override
    public void onPasswordChanged(String password) {
        // Each reported change disables confirming until onPasswordFull fires again.
        tvCheckPwd.setEnabled(false);
    }

    @Override
    public void onPasswordFull(String password) {
        tvCheckPwd.setEnabled(true);
    }

    @OnClick({R.id.back, R.id.tv_check_pwd})
    void viewClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.tv_check_pwd:
                // The text is trimmed before sending, so surrounding spaces never reach the
                // server.
                checkPassword(etPwd.getText().toString().trim());
                break;
        }
    }

    private void checkPassword(String password) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The passcode is sent as typed, in a JSON body of one field.
            jsonObject.put("authCode", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
        // The dialog is shown before subscribing and is dismissed in both callbacks unless the
        // activity is finishing.
        DialogUtil.showLoading(this);
        RetrofitManager.getInstance().create(this, ApiService.class)
                .resetHealthPwd("api/v2/user/auth/code/check", body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<BaseResult<ResetHealthPwdBean>>() {
                    // Failures arrive here, and the ApiException message is toasted unchanged.
                    @Override
                    public void onError(ApiException e) {
                        if (!isFinishing()) {
                            DialogUtil.dismissLoading();
                            ToastUtil.show(e.msg, false);
                        }
                    }

                    @Override
                    public void onSuccess(BaseResult<ResetHealthPwdBean> baseResult) {
                        if (isFinishing()) {
                            return;
                        }
                        DialogUtil.dismissLoading();
                        // Success needs code 0 and a non-null item; code 0 without an item falls
                        // to the retry branch.
                        if (baseResult != null && baseResult.getCode() == 0 && baseResult.getItem() != null) {
                            ResetHealthPwdBean item = baseResult.getItem();
                            // These two keys are what EntranceRouter checks, so they are written
                            // before the page is opened.
                            KeyValueLogger.put("healthAuthenticationToken", item.getToken());
                            KeyValueLogger.put("authenticationTokenValide", item.getValidTime());
                            // The authorisation is valid now, so the router opens the page itself.
                            if (bean != null && bean.getLink() != null) {
                                EntranceRouter.openAuthenticatedLink(bean, CheckPasswordActivity.this);
                            }
                            // Closes in every success case, whether or not a page was opened.
                            finish();
                        } else {
                            // A wrong passcode: the field is cleared for another try.
                            ToastUtil.show(baseResult == null ? "口令验证失败" : baseResult.getMessage(), false);
                            etPwd.setText("");
                        }
                    }
                });
    }
}
