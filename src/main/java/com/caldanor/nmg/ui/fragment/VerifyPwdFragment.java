/*
 * Runs the second step of a passcode setup: the user re-enters the passcode passed in through the
 * arguments, and the submit button is enabled only when the full entry matches it. Submitting
 * posts the passcode, plus a mobile code when type is 2, as JSON to the auth code update endpoint.
 * The request runs on an IO thread and its result is handled on the main thread. initData must run
 * before any input, because it loads pwd, type and code from the arguments and registers this
 * fragment as the listener that onPasswordFull relies on. A success code of 0 finishes the host
 * activity.
 */
package com.caldanor.nmg.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.caldanor.baotou.R;
import com.caldanor.core.base.BaseObserver;
import com.caldanor.core.network.retrofit.RetrofitManager;
import com.caldanor.core.network.retrofit.exeception.ApiException;
import com.caldanor.core.util.FragmentUtils;
import com.caldanor.core.util.KeyValueLogger;
import com.caldanor.core.util.ToastUtil;
import com.caldanor.nmg.api.ApiService;
import com.caldanor.nmg.base.BaseActivity;
import com.caldanor.nmg.base.BaseFragment;
import com.caldanor.nmg.bean.BaseResult;
import com.caldanor.nmg.util.DialogUtil;
import com.caldanor.nmg.view.PasswordEditText;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyPwdFragment extends BaseFragment implements PasswordEditText.OnPasswordChangeListener {

    /**
     * Passcode from the first entry; onPasswordFull compares against it and buildRequestBody sends
     * it as authCode.
     */
    private String pwd;
    private int type;
    /**
     * Set only when type is 2, otherwise null; org.json's put with a null value removes the key,
     * so the body then carries only authCode.
     */
    private String mobileCode;
    @BindView(R.id.back)
    public ImageButton back;
    @BindView(R.id.passwordEdt)
    public PasswordEditText etPwd;
    @BindView(R.id.tv_set_pwd)
    public TextView tvSetPwd;

    /**
     * A JSONException here is only logged, and the body is still built from whatever keys were put
     * before it.
     */
    private RequestBody buildRequestBody() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("authCode", pwd);
            jsonObject.put("mobileCode", mobileCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
    }

    /**
     * Puts no "code", so mobileCode stays null whatever the type is.
     */
    public static VerifyPwdFragment newInstance(String pwd, int type) {
        VerifyPwdFragment fragment = new VerifyPwdFragment();
        Bundle args = new Bundle();
        args.putString("pwd", pwd);
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Factory for the type 2 flow. "code" is read back only when type is 2, so passing another
     * type here discards it; "phone" is not read back.
     */
    public static VerifyPwdFragment newInstanceWithCode(String pwd, String phone, String code, int type) {
        VerifyPwdFragment fragment = new VerifyPwdFragment();
        Bundle args = new Bundle();
        args.putString("pwd", pwd);
        args.putString("code", code);
        args.putString("phone", phone);
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onPasswordChanged(String password) {

    }

    @Override
    public void onPasswordFull(String password) {
        // Called once the field is full. A mismatch disables the button again, so a match followed
        // by a changed entry re-locks it; for example, pwd "123456" and an entry of "123465"
        // disable the button and show a toast.
        if (pwd.equals(password)) {
            tvSetPwd.setEnabled(true);
        } else {
            tvSetPwd.setEnabled(false);
            ToastUtil.show("两次输入口令不一致！", false);
        }
    }

    private void submitPasswordUpdate() {
        // Both observer callbacks dismiss this dialog, but only while the fragment still has a
        // context and is not detached.
        DialogUtil.showLoading(context);
        ApiService apiService = RetrofitManager.getInstance().create(context, ApiService.class);
        Observable<BaseResult<Boolean>> observable = apiService.updateFlag("api/v2/user/auth/code/update",
                buildRequestBody());
        // subscribeOn runs the call on the IO scheduler; observeOn brings results back to the main
        // thread, so the toasts and finish() run on the UI thread.
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<BaseResult<Boolean>>() {
                    @Override
                    public void onError(ApiException e) {
                        if (VerifyPwdFragment.this.context != null && !isDetached()) {
                            ToastUtil.show(e.msg, false);
                            DialogUtil.dismissLoading();
                        }
                    }

                    @Override
                    public void onSuccess(BaseResult<Boolean> baseResult) {
                        if (VerifyPwdFragment.this.context != null && !isDetached()) {
                            // Read before branching. When it is false, this is a first setup: the
                            // setup toast is shown and true is stored. When it is true, the reset
                            // toast is shown.
                            boolean isHealthPwd = (boolean) KeyValueLogger.get("isHealthPwd", false);
                            DialogUtil.dismissLoading();
                            if (baseResult != null) {
                                // Only code 0 counts as success. Any other code shows the server
                                // message and leaves the screen open for another try.
                                if (baseResult.getCode() == 0) {
                                    if (!isHealthPwd)
                                    {
                                        ToastUtil.show("安全认证设置成功，可以通过口令查看隐私数据", true);
                                        KeyValueLogger.put("isHealthPwd", true);
                                    }
                                    else {
                                        ToastUtil.show("口令重置成功", true);
                                    }
                                    ((BaseActivity) VerifyPwdFragment.this.context).finish();
                                } else {
                                    ToastUtil.show(baseResult.getMessage(), false);
                                }
                            } else {
                                ToastUtil.show("口令重置失败", false);
                            }
                        }
                    }
                });
    }

    @OnClick({R.id.back, R.id.tv_set_pwd})
    void viewClick(View view) {
        // Both bound views route here: back pops the fragment, and the submit view sends the
        // request.
        switch (view.getId()) {
            case R.id.back:
                FragmentUtils.goBack(getHostActivity());
                break;

            case R.id.tv_set_pwd:
                submitPasswordUpdate();
                break;
        }

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_verify_pwd;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Starts disabled so nothing can be submitted until onPasswordFull sees a match.
        tvSetPwd.setEnabled(false);
        Bundle bundle = getArguments();
        if (bundle != null) {
            pwd = bundle.getString("pwd");
            type = bundle.getInt("type");
            // The code is read only for type 2, so the same arguments from other flows never set
            // mobileCode.
            if (type == 2) {
                mobileCode = bundle.getString("code");
            }
        }
        etPwd.setPasswordFullListener(this);
        etPwd.requestFocus();
        if (etPwd != null) {
            etPwd.showSoftInput();
        }
    }


}
