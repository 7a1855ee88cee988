/*
 * Collects a real name and ID card number, enables the confirm button only while both fields hold
 * text, and posts them as JSON to the real-name auth endpoint. initView wires two text watchers
 * that share the realNameEmpty and idCardEmpty flags, and viewClick routes the back, skip and
 * confirm buttons. On a success code the returned name and ID card are written to KeyValueLogger,
 * together with the birthday and gender derived from the ID card. Event code 16 is then posted on
 * EventBus and the host activity is finished. The skip button is shown only when the host is
 * FacePhoneLoginActivity.
 */
package com.caldanor.nmg.ui.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.caldanor.core.base.BaseObserver;
import com.caldanor.core.event.EventMessage;
import com.caldanor.core.network.retrofit.RetrofitManager;
import com.caldanor.core.network.retrofit.exeception.ApiException;
import com.caldanor.core.util.KeyValueLogger;
import com.caldanor.core.util.StringUtil;
import com.caldanor.core.util.SpanUtil;
import com.caldanor.core.util.ToastUtil;
import com.caldanor.core.view.CustomClearEditText;
import com.caldanor.nmg.R;
import com.caldanor.nmg.api.ApiService;
import com.caldanor.nmg.base.BaseActivity;
import com.caldanor.nmg.base.BaseFragment;
import com.caldanor.nmg.bean.AuthenticationBean;
import com.caldanor.nmg.ui.activity.FacePhoneLoginActivity;
import com.caldanor.nmg.util.AssetReader;
import com.caldanor.nmg.util.DialogUtil;
import com.caldanor.nmg.util.IdCardUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class RealAuthFragment extends BaseFragment {

    @BindView(R.id.tv_skip)
    public TextView skipTv;
    @BindView(R.id.et_real_name)
    public CustomClearEditText realNameEt;
    @BindView(R.id.et_id_card)
    public CustomClearEditText idCardEt;
    @BindView(R.id.tv_confirm)
    public TextView confirmAndSubmit;

    @BindView(R.id.tv_auth_service_desc_1)
    public TextView tvAuthServiceDesc1;
    @BindView(R.id.tv_auth_service_desc_2)
    public TextView tvAuthServiceDesc2;

    /**
     * Kept in step with the two fields. Each watcher sets its own flag and reads the other one, so
     * the button is enabled only when both flags are false. They start true to match the button
     * being disabled in initView.
     */
    private boolean realNameEmpty = true;
    private boolean idCardEmpty = true;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_real_auth;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // In any other host the skip button is set to GONE, so it takes no space in the layout.
        if (context instanceof FacePhoneLoginActivity) {
            skipTv.setVisibility(View.VISIBLE);
        } else {
            skipTv.setVisibility(View.GONE);
        }

        // Stays disabled until both watchers have seen text.
        confirmAndSubmit.setEnabled(false);

        realNameEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text counts and the content is not validated here, so one
                // character is enough. Example: with name "A" and an empty ID card, realNameEmpty
                // becomes false but idCardEmpty is still true, so the button stays disabled.
                if (s != null && !s.equals("") && s.toString().length() > 0) {
                    realNameEmpty = false;
                    if (!idCardEmpty) {
                        confirmAndSubmit.setEnabled(true);
                    } else {
                        confirmAndSubmit.setEnabled(false);
                    }
                } else {
                    realNameEmpty = true;
                    confirmAndSubmit.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Only the ID card field swaps its underline on focus: yellow while focused, gray
        // otherwise.
        idCardEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    idCardEt.setBackground(getResources().getDrawable(R.drawable.bottom_yellow_line));
                } else {
                    idCardEt.setBackground(getResources().getDrawable(R.drawable.bottom_gray_line));
                }
            }
        });


        idCardEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Mirrors the name watcher. Clearing the ID card disables the button whatever the
                // name holds.
                if (s != null && !s.equals("") && s.toString().length() > 0) {
                    idCardEmpty = false;
                    if (!realNameEmpty) {
                        confirmAndSubmit.setEnabled(true);
                    } else {
                        confirmAndSubmit.setEnabled(false);
                    }
                } else {
                    idCardEmpty = true;
                    confirmAndSubmit.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });



        tvAuthServiceDesc1.setText(getString(R.string.auth_service_desc_1));
        // The span bounds are fixed at 0 and 10, so they do not follow edits to the
        // auth_service_desc_2 string.
        SpanUtil.setColorSpan(tvAuthServiceDesc2, getString(R.string.auth_service_desc_2), 0, 10);
    }

    /**
     * Skip and back behave the same way: both finish the host activity when it is a BaseActivity,
     * and no result is passed back.
     */
    @OnClick({R.id.iv_back, R.id.tv_confirm, R.id.tv_skip})
    public void viewClick(View view) {
        switch (view.getId()) {
            case R.id.tv_skip:
                if (context != null && context instanceof BaseActivity) {
                    ((BaseActivity) context).finish();
                }
                break;

            case R.id.iv_back:
                if (context != null && context instanceof BaseActivity) {
                    ((BaseActivity) context).finish();
                }
                break;

            case R.id.tv_confirm:
                submitAuth();
                break;
        }
    }

    /**
     * Shows a loading dialog, then posts buildAuthBody on the io scheduler and handles the reply
     * on the main thread. Each callback first checks context and isDetached, so the dialog is
     * hidden and toasts are shown only while the fragment is attached.
     */
    private void submitAuth() {
        DialogUtil.showLoading(context);

        Observable<AuthenticationBean> observable = RetrofitManager.getInstance().create(context, ApiService.class).authenticate("user_service/api/v1/real/auth/user", buildAuthBody());
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseObserver<AuthenticationBean>() {
            @Override
            public void onError(ApiException e) {
                if (context != null && !isDetached()) {
                    DialogUtil.hideLoading();
                    ToastUtil.showToast("认证失败", false);
                }
            }

            @Override
            public void onSuccess(AuthenticationBean authenticationBean) {
                if (context != null && !isDetached()) {
                    DialogUtil.hideLoading();
                    if (authenticationBean != null) {
                        // Code 0 is the only success path. If item is null, the success toast
                        // still shows, but nothing is stored, no event is posted and the activity
                        // stays open.
                        if (authenticationBean.getCode() == 0) {//success
                            ToastUtil.showToast(authenticationBean.getMessage(), true);
                            AuthenticationBean.ItemBean itemBean = authenticationBean.getItem();
                            if (itemBean != null) {
                                // The flag is stored before the optional fields, so it is set even
                                // when the name and ID card come back empty.
                                KeyValueLogger.put("isrealauth", Boolean.TRUE);//实名认证之后，将认证状态缓存到本地
                                // Each value is written under two keys, the plain one and the one
                                // prefixed with "own", so readers of either key see the same
                                // value.
                                if (!AssetReader.isEmpty(itemBean.getRealName())) {
                                    KeyValueLogger.put("user_name", itemBean.getRealName());
                                    KeyValueLogger.put("ownusername", itemBean.getRealName());
                                }
                                if (!StringUtil.isEmpty(itemBean.getIdCard())) {
                                    KeyValueLogger.put("usercardid", itemBean.getIdCard());//真实身份证号码
                                    KeyValueLogger.put("ownusercardid", itemBean.getIdCard());
                                    // Birthday and gender come from the ID card returned by the
                                    // server, not from the text typed into idCardEt.
                                    String birth = IdCardUtil.getBirthday(itemBean.getIdCard());
                                    String gender = IdCardUtil.getGender(itemBean.getIdCard());
                                    KeyValueLogger.put("gender", gender);//性别
                                    KeyValueLogger.put("owngender", gender);
                                    KeyValueLogger.put("userbirthday", birth);//生日
                                }
                                // Posted only after every value above is stored, so receivers of
                                // event code 16 read the new values.
                                EventBus.getDefault().post(new EventMessage<>(16));
                                if (context != null && context instanceof BaseActivity) {
                                    ((BaseActivity) context).finish();
                                }
                            }
                        } else {
                            // Any non-zero code shows the server's message and stores false for
                            // the auth flag.
                            ToastUtil.showToast(authenticationBean.getMessage(), false);
                            KeyValueLogger.put("isrealauth", Boolean.FALSE);
                        }
                    } else {
                        ToastUtil.showToast("认证失败", false);
                        KeyValueLogger.put("isrealauth", Boolean.FALSE);
                    }
                }
            }
        });
    }

    /**
     * bankCard is always sent as an empty string. mobile and userId come from the stored keys
     * userphone and userid and default to empty. A JSONException is only printed, and the body is
     * still sent with whatever keys were added before it.
     */
    private RequestBody buildAuthBody() {
        JSONObject authJO = new JSONObject();
        try {
            authJO.put("bankCard", "");
            authJO.put("realName", realNameEt.getText().toString());
            authJO.put("idCard", idCardEt.getText().toString());
            authJO.put("mobile", KeyValueLogger.getString("userphone", ""));//用户手机号
            authJO.put("userId", KeyValueLogger.getString("userid", ""));//用户id
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), authJO.toString());
    }
}
