/*
 * Screen that submits a new login password and then routes the user according to pageType.
 * newInstance or newInstanceWithToken packs pageType, phone number, SMS code and token into the
 * arguments, and initView copies them into fields. initView also enables the confirm button only
 * while the trimmed input is non-empty. Tapping confirm posts these values with the password as
 * JSON. On an accepted reply, onPasswordSet either logs in through loginAndRoute, pops the whole
 * back stack, or finishes the host activity. Both network calls show the shared loading dialog and
 * dismiss it only while the fragment is still attached.
 */
package com.caldanor.nmg.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.OnClick;

import com.caldanor.core.base.BaseObserver;
import com.caldanor.core.event.EventMessage;
import com.caldanor.core.network.retrofit.RetrofitManager;
import com.caldanor.core.network.retrofit.exeception.ApiException;
import com.caldanor.core.util.FragmentUtils;
import com.caldanor.core.util.KeyValueLogger;
import com.caldanor.core.util.StringUtil;
import com.caldanor.core.util.ToastUtil;
import com.caldanor.core.view.CustomClearEditText;
import com.caldanor.nmg.R;
import com.caldanor.nmg.api.ApiService;
import com.caldanor.nmg.base.BaseFragment;
import com.caldanor.nmg.bean.BaseResult;
import com.caldanor.nmg.bean.LoginBean;
import com.caldanor.nmg.ui.activity.FacePhoneLoginActivity;
import com.caldanor.nmg.util.DialogUtil;
import com.caldanor.nmg.util.LoginUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * description：设置登录密码页
 * <p>
 * pageType 0：短信登录的新用户设置首个密码（登录返回103），设置后完成登录；
 * pageType 1：忘记密码，凭短信验证码和token重置，完成后回到登录页用新密码登录；
 * pageType 3：修改密码，凭本人手机验证码和token重置，完成后关闭页面。
 */
public class SetPwdFragment extends BaseFragment {

    @BindView(R.id.tv_title_name)
    public TextView titleTv;
    @BindView(R.id.et_pwd)
    public CustomClearEditText pwdEt;
    @BindView(R.id.tv_confirm)
    public TextView confirmTv;

    /**
     * Set only from the arguments in initView. 0 gives the "设置登录密码" title and leads to the login
     * request after success, 1 pops the back stack, and any other value finishes the host
     * activity.
     */
    private int pageType;
    private String phoneNo;
    private String code;
    private String token;

    public static SetPwdFragment newInstance(int pageType, String phoneNo, String code) {
        return newInstanceWithToken(pageType, phoneNo, code, null);
    }

    /**
     * All four values, null ones included, go into the arguments Bundle so they survive the
     * fragment being recreated; initView reads them back under the same keys.
     */
    public static SetPwdFragment newInstanceWithToken(int pageType, String phoneNo, String code, String token) {
        SetPwdFragment fragment = new SetPwdFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("pageType", pageType);
        bundle.putString("phoneNo", phoneNo);
        bundle.putString("code", code);
        bundle.putString("token", token);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_set_pwd;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // Without arguments the fields keep their defaults, pageType 0 and null strings, so the
        // page takes the first-password path.
        if (arguments != null) {
            pageType = arguments.getInt("pageType");
            phoneNo = arguments.getString("phoneNo");
            code = arguments.getString("code");
            token = arguments.getString("token");
        }
        titleTv.setText(pageType == 0 ? "设置登录密码" : "重置登录密码");
        // Starts disabled because the watcher only runs on a change, so an untouched empty field
        // can't be submitted.
        confirmTv.setEnabled(false);
        pwdEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The check is trimmed, so input such as "   " keeps the button disabled;
                // buildSetPwdBody trims the password the same way.
                confirmTv.setEnabled(s != null && s.toString().trim().length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @OnClick({R.id.iv_back, R.id.tv_confirm})
    public void viewClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                FragmentUtils.popBack(getHostFragmentManager());
                break;
            case R.id.tv_confirm:
                setPassword();
                break;
        }
    }

    /**
     * 提交新密码；有token时凭短信验证码设置，没有token时为当前登录用户设置首个密码
     */
    private void setPassword() {
        DialogUtil.showLoading(context);
        // Runs on the io scheduler and delivers on the main thread, so the callbacks can touch
        // views and dialogs directly.
        RetrofitManager.getInstance().createService(context, ApiService.class)
                .submitBoolean("api/v2/user/password/set", buildSetPwdBody())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<BaseResult<Boolean>>() {
                    @Override
                    public void onFailure(ApiException e) {
                        // The reply can arrive after the view is gone, so context and attachment
                        // are checked before any UI call; the exception's msg is shown as the
                        // failure text.
                        if ((context != null) && (!isDetached())) {
                            DialogUtil.dismissLoading();
                            ToastUtil.show(e.msg, false);
                        }
                    }

                    @Override
                    public void onSuccess(BaseResult<Boolean> baseResult) {
                        if ((context != null) && (!isDetached())) {
                            DialogUtil.dismissLoading();
                            // Success needs a reply, code 0 and an item that is exactly TRUE. A
                            // reply with code 0 but a null or FALSE item falls into the else
                            // branch and shows the server message.
                            if (baseResult != null && baseResult.getCode() == 0 && Boolean.TRUE.equals(baseResult.getItem())) {
                                String msg = baseResult.getMessage();
                                // Falls back to a fixed text when the server message is empty.
                                ToastUtil.show(StringUtil.isEmpty(msg) ? "密码设置成功" : msg, true);
                                onPasswordSet();
                            } else {
                                ToastUtil.show(baseResult == null ? "密码设置失败" : baseResult.getMessage(), false);
                            }
                        }
                    }
                });
    }

    private RequestBody buildSetPwdBody() {
        JSONObject param = new JSONObject();
        try {
            param.put("mobile", phoneNo);
            // When the fragment was made through newInstance, token is null, and JSONObject.put
            // with a null value stores no mapping, so the body has no token key.
            param.put("token", token);
            param.put("code", code);
            // Read when the request is built, at tap time, and trimmed like the enable check, so "
            // abc " is sent as "abc".
            param.put("password", pwdEt.getText().toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), param.toString());
    }

    private void onPasswordSet() {
        // Only pageType 0 starts a second request. 1 clears the host manager's entire back stack,
        // and every other value closes the hosting activity when the context is one.
        if (pageType == 0) {
            loginAndRoute();
        } else if (pageType == 1) {
            // 回到登录页，用新密码登录
            getHostFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    /**
     * 设置密码后完成短信登录：保存登录信息，未实名则进入实名认证
     */
    private void loginAndRoute() {
        // setPassword's onSuccess already dismissed the first dialog, so a new one is shown for
        // this second request.
        DialogUtil.showLoading(context);
        RetrofitManager.getInstance().createService(context, ApiService.class).authToken()
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<LoginBean>() {
                    @Override
                    public void onFailure(ApiException e) {
                        if ((context != null) && (!isDetached())) {
                            DialogUtil.dismissLoading();
                            ToastUtil.show(e.msg, false);
                            // Both failure paths clear the stored login keys, so the user is left
                            // signed out.
                            LoginUtil.clearLoginInfo();
                        }
                    }

                    @Override
                    public void onSuccess(LoginBean loginBean) {
                        if ((context != null) && (!isDetached())) {
                            DialogUtil.dismissLoading();
                            if (loginBean != null && loginBean.getCode() == 0) {
                                // Must run before the isrealauth read below, which reads the flag
                                // this call writes. If the reply has no detail, the flag is not
                                // written and the read gets the earlier value or FALSE.
                                LoginUtil.saveLoginInfo(loginBean, context);
                                KeyValueLogger.put("last_login_type", 1);
                                // Posted after the keys are saved, so listeners on event 1 see the
                                // new login.
                                EventBus.getDefault().post(new EventMessage<>(1));
                                boolean realAuth = (Boolean) KeyValueLogger.get("isrealauth", Boolean.FALSE);
                                if (!realAuth) {
                                    // A user without real-name verification gets this fragment
                                    // replaced by the verification page instead of finishing the
                                    // login.
                                    FragmentUtils.replace(R.id.container, getHostFragmentManager(), new RealAuthFragment(), false);
                                } else if (context instanceof FacePhoneLoginActivity) {
                                    ((FacePhoneLoginActivity) context).finishLogin();
                                }
                            } else {
                                ToastUtil.show(loginBean == null ? "登录失败" : loginBean.getMessage(), false);
                                LoginUtil.clearLoginInfo();
                            }
                        }
                    }
                });
    }
}
