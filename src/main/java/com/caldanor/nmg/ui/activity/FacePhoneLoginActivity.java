/*
 * Runs the sign-in screen, which offers SMS code, phone-and-password, WeChat authorization and
 * face-liveness sign-in, each of them refused until the agreement checkbox is ticked. Text and
 * focus listeners on the phone and password fields keep the primary button enabled only when the
 * input suits the current loginType, and updateLoginMode turns that type into the visible fields
 * and labels. Password sign-in chains three requests: loginCa returns a ticket, loginWithTicket
 * trades it for a stored token, and loadLoginInfo fetches and saves the user, with isLoading and
 * the loading GIF held across the whole chain. WeChat sign-in is started by the helper and comes
 * back as an event carrying a code, which loginByWechatCode and loginWithToken turn into a
 * session. fromSource, read from the extras, decides whether finishing or backing out returns to
 * the caller or opens MainActivity.
 */
package com.caldanor.nmg.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.android.material.textfield.TextInputLayout;
import com.caldanor.core.event.EventMessage;
import com.caldanor.core.base.BaseObserver;
import com.caldanor.core.network.retrofit.RetrofitManager;
import com.caldanor.core.network.retrofit.exeception.ApiException;
import com.caldanor.core.util.CaldanorNetUtil;
import com.caldanor.core.util.FragmentUtils;
import com.caldanor.core.util.KeyValueLogger;
import com.caldanor.core.util.LogUtil;
import com.caldanor.core.util.SpanUtil;
import com.caldanor.core.util.StringUtil;
import com.caldanor.core.util.ToastUtil;
import com.caldanor.core.view.CustomClearEditText;
import com.caldanor.healthsharesdk.ShareHelper;
import com.caldanor.nmg.MainActivity;
import com.caldanor.nmg.R;
import com.caldanor.nmg.api.ApiService;
import com.caldanor.nmg.baiduface.FaceLivenessExpActivity;
import com.caldanor.nmg.base.BaseActivity;
import com.caldanor.nmg.bean.BaseResult;
import com.caldanor.nmg.bean.LoginBean;
import com.caldanor.nmg.bean.LoginCAData;
import com.caldanor.nmg.ui.fragment.GetCodeFragment;
import com.caldanor.nmg.ui.fragment.RealAuthFragment;
import com.caldanor.nmg.ui.fragment.VerifyCodeFragment;
import com.caldanor.nmg.util.AssetReader;
import com.caldanor.nmg.util.DialogUtil;
import com.caldanor.nmg.util.LoginUtil;
import com.tencent.qcloud.uikit.common.utils.PopWindowUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;

public class FacePhoneLoginActivity extends BaseActivity {

    /**
     * Mirrored into agreementChecked by its change listener; the click handlers read the flag, not
     * the box itself.
     */
    @BindView(R.id.cb_sel)
    CheckBox cbSel;
    @BindView(R.id.container)
    public FrameLayout container;//Fragment容器
    @BindView(R.id.ll_wx_login)
    public LinearLayout llWxlogin;
    @BindView(R.id.iv_login_loading_gif)
    public ImageView loginLoadingGifIv;
    @BindView(R.id.ll_login_or_get_code)
    public LinearLayout loginOrGetCodeLayout;
    @BindView(R.id.tv_login_or_get_code)
    public TextView loginOrGetCodeTv;
    @BindView(R.id.et_login_phone)
    public CustomClearEditText loginPhoneEt;
    @BindView(R.id.et_login_pwd)
    public CustomClearEditText loginPwdEt;
    @BindView(R.id.tv_new_user_hint)
    public TextView newUserHintTv;
    @BindView(R.id.phone_input_layout)
    public TextInputLayout phoneInputLayout;
    @BindView(R.id.tv_phone_pwd_or_code_login)
    public TextView phonePwdOrCodeLoginTv;
    @BindView(R.id.pwd_input_layout)
    public TextInputLayout pwdLayout;
    @BindView(R.id.ll_forget_pwd)
    public LinearLayout forgetPwdLayout;
    @BindView(R.id.tv_user_private)
    TextView tvUserPrivate;
    @BindView(R.id.tv_child_private)
    TextView tvChildPrivate;

    /**
     * Share helper used to check whether WeChat is installed and to start the authorization
     * request.
     */
    private ShareHelper wxApi;
    /**
     * Any value other than 0 or 1 makes updateLoginMode and the primary button's click do nothing.
     */
    public int loginType = 0;//用于区分手机号密码登录和填写手机号获取验证码登录，0代表获取验证码，1代表密码登录

    /**
     * Created once by initLoadingGif and stays null if the resource fails to load, so every later
     * use checks it first.
     */
    private GifDrawable loadingGifDrawable = null;

    /**
     * Set by showLoading and cleared by hideLoading; while it is true, the agreement links and
     * most buttons ignore taps.
     */
    private boolean isLoading = false;

    @BindView(R.id.tv_phone_error_msg)
    public TextView validatePhoneMsg;
    @BindView(R.id.tv_user_agreement)
    public TextView userAgreementTv;
    @BindView(R.id.ll_agreement)
    LinearLayout llAgreement;
    /**
     * Kept by the phone watcher and read by the password watcher, so each field can enable the
     * button from the other's last state.
     */
    private boolean phoneInvalid = true;
    /**
     * Starts true because the password field starts empty; only the password watcher changes it.
     */
    private boolean pwdEmpty = true;

    /**
     * Read from the extras; 0 makes a finished sign-in close this screen but makes backing out
     * open MainActivity, and any other value does the reverse.
     */
    private int fromSource = -1; // 来源
    /**
     * Changes only through the checkbox listener, so it is false until the box is toggled at least
     * once.
     */
    private boolean agreementChecked = false; // 三个协议是否已勾选
    @Override
    protected int getLayoutId() {
        return R.layout.activity_face_phone_login;
    }

    @Override
    protected boolean needTitleBar() {
        return false;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        wxApi = ShareHelper.getInstance(this);
        // Disabled at start because the phone field is empty; the watchers enable it later.
        loginOrGetCodeLayout.setEnabled(false);
        updateLoginMode();
        initLoadingGif();
        //监听输入手机号改变事件
        loginPhoneEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field always disables the button. Otherwise a number accepted by
                // isValidPhone enables it in code mode at once, while in password mode it also
                // needs pwdEmpty to be false.
                if (s == null || s.equals("") || s.toString().length() <= 0) {
                    phoneInvalid = true;
                    loginOrGetCodeLayout.setEnabled(false);
                } else {
                    //判断手机号是否合法
                    if (AssetReader.isValidPhone(s.toString())) {
                        phoneInvalid = false;
                        // Example: in password mode with an empty password, typing a valid number
                        // sets phoneInvalid to false but leaves the button disabled; typing one
                        // password character then enables it.
                        if (loginType == 0) {
                            loginOrGetCodeLayout.setEnabled(true);
                        } else {
                            if (!pwdEmpty) {
                                loginOrGetCodeLayout.setEnabled(true);
                            } else {
                                loginOrGetCodeLayout.setEnabled(false);
                            }
                        }
                    } else {
                        phoneInvalid = true;
                        loginOrGetCodeLayout.setEnabled(false);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        loginPhoneEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus styling and validation for the phone field live in onPhoneFocusChange,
                // which also shows the error hint.
                onPhoneFocusChange(hasFocus);
            }
        });

        //监听密码框焦点
        loginPwdEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // A yellow underline marks focus and a gray one marks its absence; the hint style
                // is reset either way.
                if (hasFocus) {
                    loginPwdEt.setBackground(getResources().getDrawable(R.drawable.bottom_yellow_line));
                } else {
                    loginPwdEt.setBackground(getResources().getDrawable(R.drawable.bottom_gray_line));
                }
                pwdLayout.setHintTextAppearance(R.style.TextInputAppTheme);
            }
        });

        loginPwdEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same rule seen from the password side: the button is enabled only when the
                // password is non-empty and the last phone check passed. This watcher does not
                // read loginType.
                if (s == null || s.equals("") || s.toString().length() <= 0) {
                    pwdEmpty = true;
                    loginOrGetCodeLayout.setEnabled(false);
                } else {
                    pwdEmpty = false;
                    if (!phoneInvalid) {
                        loginOrGetCodeLayout.setEnabled(true);
                    } else {
                        loginOrGetCodeLayout.setEnabled(false);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        cbSel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Updated on each toggle, so unticking the box blocks sign-in again.
                agreementChecked = isChecked;
            }
        });

        SpanUtil.setClickableText(userAgreementTv, getString(R.string.user_agreement_str), new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                // The three agreement links open a web page in WebViewActivity, passed through the
                // "url" extra; SpanUtil gets the highlight color and the two bracket characters
                // along with the click handler.
                if(isLoading) return;
                Bundle bundle = new Bundle();
                bundle.putString("url", "https://agreement.example/http_agree/app/useragre.html");
                openActivity(WebViewActivity.class,bundle);
            }
        }, getResources().getColor(R.color.color_FB942D), "《", "》");

        SpanUtil.setClickableText(tvUserPrivate, getString(R.string.user_private_str), new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                if(isLoading) return;
                Bundle bundle = new Bundle();
                bundle.putString("url", "https://agreement.example/http_agree/app/privpoli.html");
                openActivity(WebViewActivity.class, bundle);
            }
        }, getResources().getColor(R.color.color_FB942D), "《", "》");

        SpanUtil.setClickableText(tvChildPrivate, getString(R.string.user_child_private), new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                if(isLoading) return;
                Bundle bundle = new Bundle();
                bundle.putString("url", "https://agreement.example/http_agree/app/childagree.html");
                openActivity(WebViewActivity.class, bundle);
            }
        }, getResources().getColor(R.color.color_FB942D), "《", "》");

        // Only the button's look changes; a tap still reaches sendWxAuth once the agreement and
        // network checks pass.
        if (!wxApi.isWxInstalled()) { //若没有安装微信，则微信登录的按钮置灰
            llWxlogin.setAlpha(0.5f);
        } else {
            llWxlogin.setAlpha(1.0f);
        }

    }

    //若点击位置不在当前输入框内，则清除其焦点，并返回是否需要隐藏键盘
    public boolean clearFocusOutside(View v, MotionEvent event) {
        // Both the field position from getLocationInWindow and the event coordinates are in window
        // coordinates, and the borders count as outside. Example: a field at left 40, top 300,
        // width 600 and height 120 spans 40..640 by 300..420; a tap at (100, 350) keeps focus,
        // while one at (100, 500) clears it and returns true.
        if ((v != null) && (v instanceof EditText)) {
            int[] location = {0, 0};    // 保存控件在窗口中的位置
            v.getLocationInWindow(location);
            int left = location[0];
            int top = location[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();

            if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
                return false;
            } else {
                // Turning focusable off drops the focus; turning touch-mode focusability back on
                // makes the view focusable again so the next tap on it still works.
                v.setFocusable(false);
                v.setFocusableInTouchMode(true);
                return true;
            }
        }
        return false;
    }

    // 触摸事件的处理
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only a finger-down can move focus away, so only ACTION_DOWN is checked and passed to the
        // Activity's own dispatch.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();  // 获取当前焦点

            if (clearFocusOutside(view, event)) {
                // view is non-null here because clearFocusOutside returns true only for a non-null
                // EditText, so its window token can be read.
                InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (im != null){
                    im.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
            return super.dispatchTouchEvent(event);
        }
        // 必不可少，否则所有的组件都不会有TouchEvent了
        if (getWindow().superDispatchTouchEvent(event)) {
            // Moves, ups and cancels skip the Activity's dispatch and go straight to the window
            // and then to onTouchEvent, the same route Activity.dispatchTouchEvent takes for them.
            return true;
        }
        return onTouchEvent(event);
    }

    @OnClick({R.id.iv_face_phone_back, R.id.ll_login_or_get_code, R.id.tv_forget_pw,
            R.id.tv_phone_pwd_or_code_login, R.id.ll_wx_login,R.id.ll_face_login})
    void viewClick(View view) {
        // The primary button follows loginType: in code mode it requests an SMS code for the
        // trimmed phone number, in password mode it starts loginWithPassword.
        switch (view.getId()) {
            case R.id.iv_face_phone_back:
                handleBackPress();
                break;
            case R.id.ll_login_or_get_code:
                // Unlike the other buttons, this case does not check isLoading; showLoading
                // disables the button instead while a request runs.
                if(!agreementChecked) {
                    ToastUtil.showToast("请先勾选《健康包头用户服务协议》、《健康包头隐私政策》和《健康包头儿童隐私政策》", false);
                    return;
                }
                if (loginType == 0) {
                    String phoneNum = loginPhoneEt.getText().toString().trim();
                    sendSmsCode(phoneNum);
                } else if (loginType == 1) {
                    loginWithPassword();
                }
                break;
            case R.id.tv_phone_pwd_or_code_login:
                if(isLoading)return;
                // The mode switch checks its inputs with isPhoneNumber, while the typing watcher
                // uses isValidPhone, so the two checks can disagree on the same text.
                String phoneNum = loginPhoneEt.getText().toString().trim();
                String pwd = loginPwdEt.getText().toString();
                if (loginType == 0) {
                    //将登录方式转变为手机号密码登录，根据当前手机号和密码设置按钮是否可用
                    loginType = 1;
                    // Switching to password mode enables the button only if a password is already
                    // typed; switching back needs only the phone number.
                    if (AssetReader.isPhoneNumber(phoneNum) && !StringUtil.isEmpty(pwd)) {
                        loginOrGetCodeLayout.setEnabled(true);
                    } else {
                        loginOrGetCodeLayout.setEnabled(false);
                    }
                } else if (loginType == 1) {
                    //将登录方式切换为验证码登录，根据当前手机号是否合法判断是否可以获取验证码
                    loginType = 0;
                    if (AssetReader.isPhoneNumber(phoneNum)) {
                        loginOrGetCodeLayout.setEnabled(true);
                    } else {
                        loginOrGetCodeLayout.setEnabled(false);
                    }
                }
                // Runs after loginType changes so the labels and visible fields match the new
                // mode.
                updateLoginMode();
                break;
            case R.id.ll_wx_login:
                if(isLoading)return;
                if(!agreementChecked) {
                    ToastUtil.showToast("请先勾选《健康包头用户服务协议》、《健康包头隐私政策》和《健康包头儿童隐私政策》", false);
                    return;
                }
                if (!CaldanorNetUtil.isNetworkConnected(this)) {
                    ToastUtil.showToast("设备当前未联网，请检查网络设置", false);
                    return;
                }
                // Sign-in continues in onEventComing, when an event with code 22 brings the
                // authorization code back.
                wxApi.sendWxAuth();
                break;
            case R.id.tv_forget_pw:
                if(isLoading)return;
                // Opens GetCodeFragment with type 1 in the container; unlike the other buttons it
                // does not require the agreement.
                FragmentUtils.addFragment(R.id.container, getSupportFragmentManager(),
                        GetCodeFragment.newInstance(1), true);
                break;
            case R.id.ll_face_login:
                if(isLoading)return;
                if(!agreementChecked) {
                    ToastUtil.showToast("请先勾选《健康包头用户服务协议》、《健康包头隐私政策》和《健康包头儿童隐私政策》", false);
                    return;
                }
                Bundle bundle = new Bundle();
                // FaceLivenessExpActivity gets a fixed "resource" of "0" and the screen's
                // fromSource under "from".
                bundle.putString("resource", "0");
                bundle.putInt("from", fromSource);
                this.openActivity(FaceLivenessExpActivity.class,bundle);
                break;
        }
    }

    void loginWithPassword() {
        // The agreement is checked again here, so any other caller also needs it ticked.
        if(!agreementChecked) {
            ToastUtil.showToast("请先勾选《健康包头用户服务协议》、《健康包头隐私政策》和《健康包头儿童隐私政策》", false);
            return;
        }
        // The loading state set here is cleared only by a failure or by loadLoginInfo; a code-0
        // reply keeps it on through loginWithTicket.
        showLoading();
        RetrofitManager.getInstance().create(this, ApiService.class)
                .loginCa("api/v2/user/cas/login/pwd", buildPwdLoginBody())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<LoginCAData>() {
                    @Override
                    public void onFailure(ApiException e) {
                        // Each callback returns early once the Activity is finishing, so no toast
                        // or view change happens on a screen that is going away.
                        if (isFinishing()) return;
                        hideLoading();
                        ToastUtil.showToast(e.msg, false);
                    }

                    @Override
                    public void onSuccess(LoginCAData loginCaData) {
                        if (isFinishing()) return;
                        // Code 0 with an item goes to the ticket step, and code 103 offers a
                        // dialog whose confirm button switches to code mode; the loading state
                        // stays on only in the first case.
                        if (loginCaData.getCode() == 0 && loginCaData.getItem()!=null) {
                            loginWithTicket(loginCaData.getItem().getSt(), loginCaData.getItem().getCat());
                        }else if ((loginCaData.getCode() == 103)) {
                            hideLoading();
                            PopWindowUtil.buildCustomDialog(FacePhoneLoginActivity.this, "", "当前手机号尚未注册健康包头账号，请先注册", "取消",
                                    "立即注册", false, true, new PopWindowUtil.EnsureListener() {
                                        @Override
                                        public void sure(Object data) {
                                            //切换为验证码登录
                                            loginType = 0;
                                            updateLoginMode();
                                        }

                                        @Override
                                        public void cancel() {

                                        }
                                    });
                        } else {
                            hideLoading();
                            ToastUtil.showToast(loginCaData.getMessage(), false);
                        }
                    }
                });
    }

    /**
     * Builds the JSON body with the trimmed phone as account, the trimmed password, a fixed
     * accessType of 2 and a service URL. A JSONException is only printed, so the body then holds
     * whatever keys were set before it.
     */
    private RequestBody buildPwdLoginBody() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("account", loginPhoneEt.getText().toString().trim());
            jsonObject.put("password", loginPwdEt.getText().toString().trim());
            jsonObject.put("accessType", 2);
            jsonObject.put("service", "https://health.example/api/v2/user/cas/login/pwd");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
    }

    /**
     * 根据票据获取h_token
     */
    void loginWithTicket(String taiChiTickert, String token) {
        // Second step of password sign-in: the ticket and cat values from loginCa are sent
        // together, and a code-0 reply carries the h_token string.
        RetrofitManager.getInstance().create(this, ApiService.class)
                .queryService("/api/v2/user/bn/login", "https://health.example//api/v2/user/bn/login", taiChiTickert, token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<BaseResult<String>>() {
                    @Override
                    public void onFailure(ApiException e) {
                        if (isFinishing()) return;
                        hideLoading();
                        ToastUtil.showToast(e.msg, false);
                    }

                    @Override
                    public void onSuccess(BaseResult<String> result) {
                        // A null result and a non-zero code both end the chain and clear the
                        // loading state; "登录失败" is shown when there is no message to show.
                        if (result != null && result.getCode() == 0) {
                            // The token is stored before loadLoginInfo starts the third request.
                            KeyValueLogger.put("h_token", result.getItem());
                            loadLoginInfo();
                        } else {
                            hideLoading();
                            ToastUtil.showToast(result != null ? result.getMessage() : "登录失败", false);
                        }
                    }
                });
    }

    /**
     * 获取用户登录信息
     */
    void loadLoginInfo() {
        // Last step shared by password sign-in; every outcome other than code 0 calls
        // LoginUtil.clearLoginInfo, so a failed attempt leaves no partly saved login behind.
        RetrofitManager.getInstance().create(this, ApiService.class)
                .authToken()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<LoginBean>() {
                    @Override
                    public void onFailure(ApiException e) {
                        if (isFinishing()) return;
                        ToastUtil.showToast(e.msg, false);
                        hideLoading();
                        LoginUtil.clearLoginInfo();
                    }

                    @Override
                    public void onSuccess(LoginBean loginBean) {
                        if (isFinishing()) return;
                        // The loading state is cleared here whatever the result, which ends the
                        // spinner started by loginWithPassword.
                        hideLoading();
                        if (loginBean != null) {
                            LogUtil.debug("zhangsan", "loginBean===>" + loginBean.getCode());
                            if (loginBean.getCode() == 0) {
                                //登录成功，存下用户信息，发通知界面回退
                                LoginUtil.saveLoginInfo(loginBean, FacePhoneLoginActivity.this);
                                // The password is not kept; one an earlier sign-in stored is dropped.
                                KeyValueLogger.put("userpwd", null);
                                // Records 0 as the last login type next to the saved user info.
                                KeyValueLogger.put("last_login_type", 0);
                                // The event with code 1 is posted after the user info is saved and
                                // before this screen closes or opens MainActivity.
                                EventBus.getDefault().post(new EventMessage<>(1));
                                finishLogin();
                            } else if (loginBean.getCode() == 103) {
                                // Same not-registered dialog as in loginWithPassword; confirming
                                // switches the screen to code mode through updateLoginMode.
                                PopWindowUtil.buildCustomDialog(FacePhoneLoginActivity.this, "", "当前手机号尚未注册健康包头账号，请先注册", "取消",
                                        "立即注册", false, true, new PopWindowUtil.EnsureListener() {
                                            @Override
                                            public void sure(Object data) {
                                                //切换为验证码登录
                                                loginType = 0;
                                                updateLoginMode();
                                            }

                                            @Override
                                            public void cancel() {

                                            }
                                        });
                                LoginUtil.clearLoginInfo();
                            } else {
                                ToastUtil.showToast(loginBean.getMessage(), false);
                                LoginUtil.clearLoginInfo();
                            }
                        } else {
                            ToastUtil.showToast("登录失败", false);
                            LoginUtil.clearLoginInfo();
                        }
                    }
                });
    }

    public void updateLoginMode() {
        // Code mode hides the password and forgot-password rows and shows the new-user hint;
        // password mode does the reverse and relabels both buttons.
        if (loginType == 0) {
            //登录方式变为获取验证码方式
            pwdLayout.setVisibility(View.GONE);
            forgetPwdLayout.setVisibility(View.GONE);
            newUserHintTv.setVisibility(View.VISIBLE);
            loginOrGetCodeTv.setText("获取验证码");
            phonePwdOrCodeLoginTv.setText("手机号密码登录");
        } else if (loginType == 1) {
            pwdLayout.setVisibility(View.VISIBLE);
            forgetPwdLayout.setVisibility(View.VISIBLE);
            newUserHintTv.setVisibility(View.GONE);
            loginOrGetCodeTv.setText("登录");
            phonePwdOrCodeLoginTv.setText("手机号验证码登录");
        }
    }

    public void initLoadingGif() {
        try {
            //加载loading动图
            if (loadingGifDrawable == null) {
                // Decoded only once; later calls reuse the drawable. An IOException leaves it
                // null, and then no image is set.
                loadingGifDrawable = new GifDrawable(getResources(), R.drawable.login_loading);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (loadingGifDrawable != null) {
            // The animation stops after 10 loops instead of running endlessly.
            loadingGifDrawable.setLoopCount(10);
            loginLoadingGifIv.setImageDrawable(loadingGifDrawable);
        }
    }

    private void showLoading() {
        isLoading = true;
        loginLoadingGifIv.setVisibility(View.VISIBLE);
        // Disabling the primary button prevents a second request while one is running.
        loginOrGetCodeLayout.setEnabled(false);
    }

    private void hideLoading() {
        isLoading = false;
        // Both views are null-checked before use; the button is enabled again whatever the inputs
        // currently hold.
        if (loginLoadingGifIv != null)
            loginLoadingGifIv.setVisibility(View.GONE);
        if (loginOrGetCodeLayout != null)
            loginOrGetCodeLayout.setEnabled(true);
    }

    public void finishLogin() {
        // fromSource 0 only finishes; any other value opens MainActivity first and then finishes.
        if (fromSource == 0) {
            finish(); // 关闭当前页面
        } else {
            goToMain(); // 其他则跳转首页
        }
    }

    private void goToMain() {
        // Starts MainActivity before finishing so the app keeps a screen to show.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    public void sendSmsCode(String phoneNum) {
        // The request sends the phone number with the purpose "LOGIN"; phoneNum is final and is
        // reused in the callback.
        showLoading();
        RetrofitManager.getInstance().create(this, ApiService.class)
                .getByMobile("api/v2/user/sms/token/noAuth", phoneNum, "LOGIN")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<BaseResult>() {
                    @Override
                    public void onFailure(ApiException e) {
                        if (isFinishing()) return;
                        ToastUtil.showToast(e.msg, false);
                        hideLoading();
                    }

                    @Override
                    public void onSuccess(BaseResult baseResult) {
                        if (isFinishing()) return;
                        // Loading is cleared before the result is handled, so the button is usable
                        // again even when the code screen opens.
                        hideLoading();
                        if (baseResult != null) {
                            if (baseResult.getCode() == 0) { //发送验证码成功
                                ToastUtil.showToast(baseResult.getMessage(), true);
                                // The raw BaseResult's item is cast to String and passed, with the
                                // phone number and type 0, to VerifyCodeFragment, which takes over
                                // the code entry.
                                String token = (String) baseResult.getItem();
                                FragmentUtils.addFragment(R.id.container, getSupportFragmentManager(),
                                        VerifyCodeFragment.newInstanceWithWx(0, phoneNum, token), true);
                            } else {
                                ToastUtil.showToast(baseResult.getMessage(), false);
                            }
                        } else {
                            ToastUtil.showToast("验证码发送失败", false);
                        }
                    }
                });

    }

    public void showPhoneError() {
        // Shows the error text, a red underline and the error hint style together;
        // setPhoneInputStyle undoes all three.
        validatePhoneMsg.setVisibility(View.VISIBLE);
        loginPhoneEt.setBackground(getResources().getDrawable(R.drawable.bottom_red_line));
        phoneInputLayout.setHintTextAppearance(R.style.TextInputErrorAppTheme);
    }

    public void onPhoneFocusChange(boolean hasFocus) {
        // On focus the field is styled as active. On blur an empty field counts as fine and only a
        // non-empty number rejected by isValidPhone shows the error.
        String phoneText = loginPhoneEt.getText().toString().trim();
        if (hasFocus) {
            setPhoneInputStyle(true);
        } else {
            //失去焦点时校验输入的手机号
            if (StringUtil.isEmpty(phoneText) || AssetReader.isValidPhone(phoneText)) {
                setPhoneInputStyle(false);
            } else {
                //不合法则显示错误提示
                showPhoneError();
            }
        }
    }

    public void setPhoneInputStyle(boolean hasFocus) {
        // The error text is always hidden first, so regaining focus removes an earlier error.
        validatePhoneMsg.setVisibility(View.GONE);
        if (hasFocus) {
            loginPhoneEt.setBackground(getResources().getDrawable(R.drawable.bottom_yellow_line));
        } else {
            loginPhoneEt.setBackground(getResources().getDrawable(R.drawable.bottom_gray_line));
        }
        phoneInputLayout.setHintTextAppearance(R.style.TextInputAppTheme);

    }

    public void loginByWechatCode(String code) {
        // WeChat sign-in uses DialogUtil's dialog, not the GIF and isLoading, so the buttons that
        // check isLoading stay usable during it.
        DialogUtil.showLoading(this);
        RetrofitManager.getInstance().create(this, ApiService.class)
                .loginWechat(code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<BaseResult<String>>() {
                    @Override
                    public void onFailure(ApiException e) {
                        if (isFinishing()) return;
                        ToastUtil.showToast(e.msg, false);
                        DialogUtil.dismissLoading();
                    }

                    @Override
                    public void onSuccess(BaseResult<String> stringBaseResult) {
                        if (isFinishing()) return;
                        DialogUtil.dismissLoading();
                        if (stringBaseResult != null) {
                            // Code 0 with a non-empty token moves on to loginWithToken; code 104
                            // means the account is not yet linked.
                            if (stringBaseResult.getCode() == 0) {
                                String token = stringBaseResult.getItem();
                                if (!StringUtil.isEmpty(token)) {
                                    loginWithToken(token);
                                } else {
                                    ToastUtil.showToast("登录失败", false);
                                }
                            } else if (stringBaseResult.getCode() == 104) {
                                //当前微信还未与健康包头绑定
                                ToastUtil.showTip("该微信未绑定账户，请先绑定！");
                                // GetCodeFragment opens as type 2 with the authorization code so
                                // the link can be made after a phone check.
                                FragmentUtils.addFragment(R.id.container, getSupportFragmentManager(),
                                        GetCodeFragment.newWxInstance(2, code), true);
                            } else {
                                ToastUtil.showToast(stringBaseResult.getMessage(), false);
                                // Any other code, and a null result, also clears the stored login
                                // info.
                                LoginUtil.clearLoginInfo();
                            }
                        } else {
                            ToastUtil.showToast("登录失败", false);
                            LoginUtil.clearLoginInfo();
                        }
                    }
                });
    }

    private void loginWithToken(String token) {
        // Shows the loading dialog again because loginByWechatCode dismissed it before calling
        // this method.
        DialogUtil.showLoading(this);
        RetrofitManager.getInstance().create(this, ApiService.class)
                .loginBySsoToken(token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<LoginBean>() {
                    @Override
                    public void onFailure(ApiException e) {
                        if (isFinishing()) return;
                        ToastUtil.showToast(e.msg, false);
                        DialogUtil.dismissLoading();
                    }

                    @Override
                    public void onSuccess(LoginBean loginBean) {
                        if (isFinishing()) return;
                        DialogUtil.dismissLoading();
                        if (loginBean != null) {
                            // Success saves the user, posts the event with code 1 and leaves
                            // through finishLogin, as in password sign-in, but it does not touch
                            // the password or last-login-type values.
                            if (loginBean.getCode() == 0) {
                                ToastUtil.showToast("登录成功", true);
                                LoginUtil.saveLoginInfo(loginBean, FacePhoneLoginActivity.this);
                                EventBus.getDefault().post(new EventMessage<>(1));
                                finishLogin();
                            } else {
                                ToastUtil.showToast(loginBean.getMessage(), false);
                                LoginUtil.clearLoginInfo();
                            }
                        } else {
                            ToastUtil.showToast("登录失败", false);
                            LoginUtil.clearLoginInfo();
                        }
                    }
                });
    }

    private void handleBackPress() {
        // fromSource 0 backs out to MainActivity; any other value just closes this screen.
        if (fromSource == 0) {
            goToMain();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // A code or password page on the back stack is only popped; the sign-in page itself and the
        // real-name page (shown once signed in) leave.
        boolean leaves = getSupportFragmentManager().getBackStackEntryCount() == 0
                || getSupportFragmentManager().findFragmentById(R.id.container) instanceof RealAuthFragment;
        // leaves is computed before super.onBackPressed because super pops the top back-stack
        // entry, after which the count and the container's fragment have already changed.
        super.onBackPressed();
        if (leaves) {
            handleBackPress();
        }
    }

    @Override
    protected void getBundleExtras(Bundle savedInstanceState) {
        super.getBundleExtras(savedInstanceState);
        // A missing "loginType" extra reads as 0, so the screen opens in code mode; a missing
        // "from" keeps -1.
        loginType = savedInstanceState.getInt("loginType");
        fromSource=savedInstanceState.getInt("from", -1);
    }

    @Override
    protected void onDestroy() {
        if (loadingGifDrawable != null) {
            // The drawable is stopped and then recycled to free its native buffers, and the
            // isRecycled check keeps it from being recycled twice.
            loadingGifDrawable.stop();
            if (!loadingGifDrawable.isRecycled()) {
                loadingGifDrawable.recycle();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onEventComing(EventMessage eventMessage) {
        super.onEventComing(eventMessage);
        // Only events with code 22 are handled; their data is the WeChat authorization code.
        if (eventMessage == null || eventMessage.getCode() != 22)
            return;
        final String code = (String) eventMessage.getData();
        // Runs the request on the main thread because it shows a dialog and touches views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loginByWechatCode(code);
            }
        });
    }
}
