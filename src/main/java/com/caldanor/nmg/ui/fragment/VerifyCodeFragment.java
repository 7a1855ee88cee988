/*
 * Runs the screen where the user enters an SMS verification code, with behavior chosen by the
 * integer pageType taken from the arguments. initData sends or re-requests a code for some page
 * types and starts a 60-second resend countdown, then hooks this fragment into CustomInputEditText
 * as its InputListener. When the input reports completion, onConfirm dispatches on pageType to a
 * login chain, a password-setting hand-off, a phone change, or a call into the host activity. The
 * token field is shared state: it starts from the "wxCode" argument or "", is overwritten by
 * several code-sending responses, and is passed on at confirm time. Network calls run on the io
 * scheduler and deliver results on the main thread, where each callback updates views and toasts.
 */
package com.caldanor.nmg.ui.fragment;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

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
import com.caldanor.core.view.CustomInputEditText;
import com.caldanor.nmg.MyApplication;
import com.caldanor.nmg.R;
import com.caldanor.nmg.api.ApiService;
import com.caldanor.nmg.base.BaseActivity;
import com.caldanor.nmg.base.BaseFragment;
import com.caldanor.nmg.bean.BaseResult;
import com.caldanor.nmg.bean.ChangePhoneBean;
import com.caldanor.nmg.bean.LoginBean;
import com.caldanor.nmg.bean.LoginCAData;
import com.caldanor.nmg.ui.activity.AddCustomActivity;
import com.caldanor.nmg.ui.activity.BindPhoneActivity;
import com.caldanor.nmg.ui.activity.CancellationAccountActivity;
import com.caldanor.nmg.ui.activity.FacePhoneLoginActivity;
import com.caldanor.nmg.util.AssetReader;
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
 * description：验证码页
 */
public class VerifyCodeFragment extends BaseFragment implements CustomInputEditText.InputListener {

    /**
     * Resend button: disabled while the countdown runs, with its text showing the remaining
     * seconds, and re-enabled when the countdown finishes.
     */
    @BindView(R.id.tv_regain_verify_code)
    public TextView regainVerifyCodeTv;
    /**
     * Source of the entered code for every confirm path, via getInputStr; this fragment receives
     * its onInputChanged, onConfirm and onEmpty callbacks.
     */
    @BindView(R.id.et_input_verify_code)
    public CustomInputEditText inputVerifyCodeEt;
    @BindView(R.id.tv_phone_no)
    public TextView phoneNoTv;
    @BindView(R.id.tv_top_model)
    public TextView topModelTv;
    /**
     * Error line that onInputChanged hides again as soon as the user edits the code.
     */
    @BindView(R.id.tv_verify_error)
    public TextView verifyErrorInfoTv;
    @BindView(R.id.tv_middle_text)
    public TextView middleText;

    /**
     * Initialised in initData from the "wxCode" argument for any pageType other than 2. It is
     * replaced on a successful reply in sendNoAuthSms, sendChangePasswordSms and sendTokenSms, and
     * on a non-empty item in resendCode. It is read by buildCasLoginBody, by the SetPwdFragment
     * hand-off in onConfirm and by the cancelAccount call.
     */
    private String token;
    /**
     * Holds the timer created by the most recent startCountDown so that onDestroyView can cancel
     * it.
     */
    private CountDownTimer countDownTimer;
    private boolean counting;
    /**
     * Selects the request sent on entry, the back-button behavior, the resend endpoint and the
     * confirm action.
     */
    private int pageType;
    private String phoneNo;
    /**
     * Filled only when pageType is 2; it goes into the sendSmsCode query and into registerWechat.
     */
    private String wxCode;
    /**
     * Phone number read from the "ownusermobile" key in initData; buildModifyBody sends it as
     * oldAccount.
     */
    private String ownMobile;
    //粘贴弹框
    private PopupWindow popupWindow;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_verify_code;
    }

    /**
     * Stores no "wxCode" key, so initData's getString default leaves token as "" (or wxCode as ""
     * for pageType 2).
     */
    public static VerifyCodeFragment newInstance(int pageType, String phoneNo) {
        VerifyCodeFragment fragment = new VerifyCodeFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("pageType", pageType);
        bundle.putString("phoneNo", phoneNo);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The third argument is stored under "wxCode". initData reads it back as wxCode when pageType
     * is 2 and as the initial token for every other page type.
     */
    public static VerifyCodeFragment newInstanceWithWx(int pageType, String phoneNo, String wxCode) {
        VerifyCodeFragment fragment = new VerifyCodeFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("pageType", pageType);
        bundle.putString("phoneNo", phoneNo);
        bundle.putString("wxCode", wxCode);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Sizes the code cells, reads the arguments, sends the first code or starts the countdown
     * according to pageType, then wires up the keyboard, tap and long-press paste behavior of the
     * input.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        // Cell size is derived from the screen height, not its width. If getScreenHeight returns
        // 2340 and dpToPx(49.0F) returns 147, then (2340 − 147) / 23 = 95.35, which the int cast
        // truncates to 95. setItemSize then receives 95 and 285.
        int itemWidth = (int) ((MyApplication.getInstance().getScreenHeight() - com.caldanor.core.util.DensityUtil.dpToPx(49.0F)) / 23.0F);
        inputVerifyCodeEt.setItemSize(itemWidth, itemWidth * 3);
        // Defaults to "" when nothing is stored, so buildModifyBody always has a string to send.
        ownMobile = (String) KeyValueLogger.get("ownusermobile", "");
        Bundle arguments = getArguments();
        if (arguments != null) {
            pageType = arguments.getInt("pageType");
            phoneNo = arguments.getString("phoneNo");
            // The same argument key serves two roles: for pageType 2 it is a code for the wx
            // endpoints, and for every other type it seeds the token.
            if (pageType == 2) {
                wxCode = arguments.getString("wxCode", "");
            } else {
                token = arguments.getString("wxCode", "");
            }
        }
        // The number label keeps its layout text when no phone number was passed.
        if (!StringUtil.isEmpty(phoneNo)) {
            phoneNoTv.setText(phoneNo);
        }
        // Page types 3, 6 and 7 request a code immediately, and each of those send methods starts
        // the countdown itself. Any other type makes no request here and only starts the
        // countdown.
        if (pageType == 3) {
            sendTokenSms("");
        } else if (pageType == 6) {
            topModelTv.setText("验证手机号");
            middleText.setText("验证码已发送至注册账号");
            sendSmsCode(phoneNo);
        } else if (pageType == 7) { //注销账号 验证手机号
            topModelTv.setText("注销账号·验证手机号");
            middleText.setText("验证码已发送至当前登录账号");
            resendCode();
        } else {
            startCountDown();
        }
        // Registered before focus and keyboard so the first keystroke already reaches
        // onInputChanged.
        inputVerifyCodeEt.setInputListener(this);
        inputVerifyCodeEt.requestFocus();
        if (inputVerifyCodeEt != null) {
            inputVerifyCodeEt.showKeyboard();
        }
        // Builds the popup up front; showPastePopup rebuilds it if the field is ever null.
        initPastePopup();
        // Returning true consumes the long press, so no other long-click handling runs after the
        // popup is shown.
        inputVerifyCodeEt.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showPastePopup();
                return true;
            }
        });
        // A tap re-focuses the input and reopens the keyboard, because the custom input may not do
        // this on its own after the keyboard was hidden.
        inputVerifyCodeEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputVerifyCodeEt.requestFocus();
                inputVerifyCodeEt.showKeyboard();
            }
        });
    }

    /**
     * The back icon finishes the host activity for page types 6 and 3 and pops the host fragment
     * stack for all others. The resend text picks its endpoint by pageType: 7 uses resendCode, 0
     * uses sendNoAuthSms, 3 uses sendTokenSms, 1 uses sendChangePasswordSms, and every remaining
     * type uses sendSmsCode.
     */
    @OnClick({R.id.tv_regain_verify_code, R.id.iv_back})
    public void viewClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                if (pageType == 6 || pageType == 3) {
                    ((BaseActivity) context).finish();
                } else {
                    FragmentUtils.popBack(getHostFragmentManager());
                }
                break;
            case R.id.tv_regain_verify_code:
                if (pageType == 7) {
                    resendCode();
                } else if (pageType == 0) {
                    sendNoAuthSms(phoneNo);
                } else if (pageType == 3) {
                    sendTokenSms(phoneNo);
                } else if (pageType == 1) {
                    sendChangePasswordSms(phoneNo);
                } else {
                    sendSmsCode(phoneNo);
                }
                break;
        }
    }

    /**
     * Requests a login code by phone number and keeps the returned item as the token that
     * buildCasLoginBody later sends. The path and sms type are set only when pageType is 0, which
     * is the only case in which viewClick calls this method; for example, pageType 0 sends
     * getByMobile(the noAuth path, phoneNo, "LOGIN").
     */
    public void sendNoAuthSms(String phoneNo) {
        String prefix = "";
        String smsType = "";
        if (pageType == 0) {
            prefix = "api/v2/user/sms/token/noAuth";
            smsType = "LOGIN";
        }
        // The countdown starts before the request, so the resend button stays disabled for 60
        // seconds even if sending fails.
        startCountDown();
        RetrofitManager.getInstance().createService(context, ApiService.class).getByMobile(prefix, phoneNo, smsType)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<BaseResult>() {
                    @Override
                    public void onFailure(ApiException e) {
                        // Each callback checks for a context and a non-detached fragment before
                        // showing a toast.
                        if ((context != null) && (!isDetached())) {
                            ToastUtil.show("验证码发送失败", false);
                        }
                    }

                    @Override
                    public void onSuccess(BaseResult baseResult) {
                        if ((context != null) && (!isDetached())) {
                            if (baseResult != null) {
                                if (baseResult.getCode() == 0) {
                                    // A code of 0 counts as sent; the item is cast to String and
                                    // becomes the token.
                                    token = (String) baseResult.getItem();
                                    String msg = baseResult.getMessage();
                                    // An empty server message falls back to the default success
                                    // text.
                                    ToastUtil.show(StringUtil.isEmpty(msg) ? "验证码发送成功" : msg, true);
                                } else {
                                    ToastUtil.show(baseResult.getMessage(), false);
                                }
                            } else {
                                ToastUtil.show("验证码发送失败", false);
                            }
                        }
                    }
                });
    }

    /**
     * Same flow as sendNoAuthSms with the "CHANGE_PASSWORD" type. The stored token is what
     * onConfirm hands to SetPwdFragment for pageType 1.
     */
    public void sendChangePasswordSms(String phoneNo) {
        startCountDown();
        RetrofitManager.getInstance().createService(context, ApiService.class).getByMobile("api/v2/user/sms/token/noAuth", phoneNo, "CHANGE_PASSWORD")
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<BaseResult>() {
                    @Override
                    public void onFailure(ApiException e) {
                        if ((context != null) && (!isDetached())) {
                            ToastUtil.show("验证码发送失败", false);
                        }
                    }

                    @Override
                    public void onSuccess(BaseResult baseResult) {
                        if ((context != null) && (!isDetached())) {
                            if (baseResult != null) {
                                if (baseResult.getCode() == 0) {
                                    token = (String) baseResult.getItem();
                                    String msg = baseResult.getMessage();
                                    ToastUtil.show(StringUtil.isEmpty(msg) ? "验证码发送成功" : msg, true);
                                } else {
                                    ToastUtil.show(baseResult.getMessage(), false);
                                }
                            } else {
                                ToastUtil.show("验证码发送失败", false);
                            }
                        }
                    }
                });
    }

    /**
     * Asks the token-change endpoint for a new code without sending a phone number. The resulting
     * token is passed to SetPwdFragment when pageType 3 confirms.
     */
    public void sendTokenSms(String phoneNo) {
        startCountDown();
        RetrofitManager.getInstance().createService(context, ApiService.class).getResult("api/v2/user/sms/token/change")
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<BaseResult>() {
                    @Override
                    public void onFailure(ApiException e) {
                        if ((context != null) && (!isDetached())) {
                            ToastUtil.show("验证码发送失败", false);
                        }
                    }

                    @Override
                    public void onSuccess(BaseResult baseResult) {
                        if ((context != null) && (!isDetached())) {
                            if (baseResult != null) {
                                if (baseResult.getCode() == 0) {
                                    token = (String) baseResult.getItem();
                                    String msg = baseResult.getMessage();
                                    ToastUtil.show(StringUtil.isEmpty(msg) ? "验证码发送成功" : msg, true);
                                } else {
                                    ToastUtil.show(baseResult.getMessage(), false);
                                }
                            } else {
                                ToastUtil.show("验证码发送失败", false);
                            }
                        }
                    }
                });
    }

    /**
     * Builds the request path from pageType; for types 4 and 5 the phone number is appended as the
     * last path segment, and for type 2 both phoneNo and wxCode are joined into the query string
     * by concatenation. A page type with no case leaves the path as "". Unlike the other send
     * methods, a success here does not touch token.
     */
    public void sendSmsCode(String phoneNo) {
        String prefix = "";
        switch (pageType) {
            case 2:
                prefix = "api/v2/user/wx/mobile?mobile=" + phoneNo + "&code=" + wxCode;
                break;
            case 4:
                prefix = "user_service/api/v2/account/reset/sms/mobile/" + phoneNo;
                break;
            case 5:
                prefix = "user_service/api/v2/user/relation/sms/mobile/" + phoneNo;
                break;
            case 6://验证手机号
                prefix = "api/v2/user/auth/code/sms";
                break;
            case 7://注销账号 验证手机号
                prefix = "api/v2/user/user/cancel";
                break;
        }
        startCountDown();
        RetrofitManager.getInstance().createService(context, ApiService.class).getResult(prefix)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<BaseResult>() {
                    @Override
                    public void onFailure(ApiException e) {
                        if ((context != null) && (!isDetached())) {
                            ToastUtil.show("验证码发送失败", false);
                        }
                    }

                    @Override
                    public void onSuccess(BaseResult baseResult) {
                        if ((context != null) && (!isDetached())) {
                            if (baseResult != null) {
                                if (baseResult.getCode() == 0) {
                                    String msg = baseResult.getMessage();
                                    ToastUtil.show(StringUtil.isEmpty(msg) ? "验证码发送成功" : msg, true);
                                } else {
                                    ToastUtil.show(baseResult.getMessage(), false);
                                }
                            } else {
                                ToastUtil.show("验证码发送失败", false);
                            }
                        }
                    }
                });
    }

    /**
     * 重新获取验证码
     */
    public void resendCode() {
        startCountDown();
        RetrofitManager.getInstance().createService(context, ApiService.class).cancelSmsToken()
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<BaseResult<String>>() {
                    @Override
                    public void onFailure(ApiException e) {
                        if ((context != null) && (!isDetached())) {
                            ToastUtil.show("验证码发送失败", false);
                        }
                    }

                    @Override
                    public void onSuccess(BaseResult<String> baseResult) {
                        if ((context != null) && (!isDetached())) {
                            if (baseResult != null) {
                                if (baseResult.getCode() == 0) {
                                    String item = baseResult.getItem();
                                    if (!StringUtil.isEmpty(item)) {
                                        token = item;
                                        ToastUtil.show("验证码发送成功", true);
                                    } else {
                                        ToastUtil.show(baseResult.getMessage(), false);
                                    }
                                } else {
                                    ToastUtil.show(baseResult.getMessage(), false);
                                }
                            } else {
                                ToastUtil.show("验证码发送失败", false);
                            }
                        }
                    }
                });
    }

    /**
     * Runs for 60000 ms with 1000 ms ticks. onTick shows whole seconds by integer division: 59872
     * ms left gives 59872 / 1000 = 59, shown as "59s后可重新获取". The button is disabled before start
     * and enabled only in onFinish, so taps during the countdown are ignored.
     */
    public void startCountDown() {
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                regainVerifyCodeTv.setText((millisUntilFinished / 1000) + "s后可重新获取");
                regainVerifyCodeTv.setTextColor(getResources().getColor(R.color.color_333333));
                regainVerifyCodeTv.setAlpha(0.5f);
            }

            @Override
            public void onFinish() {
                counting = false;
                regainVerifyCodeTv.setEnabled(true);
                regainVerifyCodeTv.setText("重新获取");
                regainVerifyCodeTv.setTextColor(getActivity().getResources().getColor(R.color.color_FB942D));
                regainVerifyCodeTv.setAlpha(1f);
            }
        };
        regainVerifyCodeTv.setEnabled(false);
        countDownTimer.start();
    }

    /**
     * Clears the error text and the input's error styling on the first edit after a failed
     * attempt. INVISIBLE keeps the line's space, so the layout does not shift.
     */
    @Override
    public void onInputChanged() {
        if ((verifyErrorInfoTv.getVisibility() == View.VISIBLE)) {
            verifyErrorInfoTv.setVisibility(View.INVISIBLE);
            inputVerifyCodeEt.setInputError(false);
        }
    }

    /**
     * Called by the custom input once a code is entered; each pageType maps to exactly one action,
     * and a type with no case does nothing.
     */
    @Override
    public void onConfirm() {
        switch (pageType) {
            case 0:
                loginBySms();
                break;
            case 2:
                loginByWxCode();
                break;
            // Page types 3 and 1 do not check the code here; the entered code and the token are
            // both handed to SetPwdFragment.
            case 3:
                FragmentUtils.replace(R.id.container, getHostFragmentManager(), SetPwdFragment.newInstanceWithToken(pageType, phoneNo, inputVerifyCodeEt.getInputStr(), token), true);
                break;
            case 1:
                FragmentUtils.replace(R.id.container, getHostFragmentManager(), SetPwdFragment.newInstanceWithToken(pageType, phoneNo, inputVerifyCodeEt.getInputStr(), token), true);
                break;
            case 4:
                changePhone();
                break;
            // Submission goes through the host activity, so the code is dropped when the host is
            // anything other than AddCustomActivity.
            case 5:
                if (context != null && context instanceof AddCustomActivity) {
                    ((AddCustomActivity) context).submitCode(phoneNo, inputVerifyCodeEt.getInputStr());
                }
                break;
            // The keyboard is hidden before the loading dialog appears.
            case 6://验证手机号
                inputVerifyCodeEt.hideKeyboard();
                verifyAuthCode();
                break;
            // Passes the entered code and the token from resendCode to the host; nothing happens
            // for any other host type.
            case 7://注销账号 验证手机号
                if (context != null && context instanceof CancellationAccountActivity) {
                    ((CancellationAccountActivity) context).cancelAccount(inputVerifyCodeEt.getInputStr(), token);
                }
                break;
        }
    }

    @Override
    public void onEmpty() {

    }

    /**
     * The timer is cancelled before the view goes away, so later ticks cannot write to the unbound
     * resend view or call getActivity on a detached fragment.
     */
    @Override
    public void onDestroyView() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroyView();
    }

    //----------------------粘贴弹框
    private void initPastePopup() {
        popupWindow = new PopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView pasteTv = new TextView(context);
        pasteTv.setText("粘贴");
        pasteTv.setTextSize(14);
        pasteTv.setTextColor(Color.BLACK);
        pasteTv.setBackgroundResource(R.drawable.vciv_paste_bg);
        pasteTv.setPadding(30, 10, 30, 10);
        pasteTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clipboard is read again at click time, so the text pasted is whatever the
                // clipboard holds then, not what it held when the popup opened.
                inputVerifyCodeEt.setCode(readClipboard());
                popupWindow.dismiss();
            }
        });
        popupWindow.setContentView(pasteTv);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Shows the popup 20 px below the input, but only when the clipboard currently holds non-empty
     * text; otherwise the long press does nothing.
     */
    private void showPastePopup() {
        String content = readClipboard();
        if (!TextUtils.isEmpty(content)) {
            if (popupWindow == null) {
                initPastePopup();
            }
            popupWindow.showAsDropDown(inputVerifyCodeEt, 0, 20);
        }
    }

    /**
     * Returns the first clip item's text only when the primary clip advertises plain text; returns
     * null when there is no clipboard service, no clip, another MIME type, or empty text.
     */
    private String readClipboard() {
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (manager != null && manager.hasPrimaryClip() && manager.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            ClipData.Item item = manager.getPrimaryClip().getItemAt(0);
            if (item != null) {
                if (!TextUtils.isEmpty(item.getText())) {
                    return item.getText().toString();
                }
            }
        }
        return null;
    }

    /**
     * JSON body for the SMS login: the entered code, phoneNo, a fixed service value and the
     * current token. token is "" unless a send response or the arguments supplied one. A
     * JSONException is only printed, and the body is still built from whatever keys were added.
     */
    private RequestBody buildCasLoginBody(String sms) {
        JSONObject param = new JSONObject();
        try {
            param.put("code", sms);
            param.put("mobile", phoneNo);
            param.put("service", "https://portal.example/api/v2/user/cas/login/pwd");
            param.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), param.toString());
    }

    /**
     * JSON body for the phone change: account is phoneNo, the number being switched to, code is
     * the entered code, and oldAccount is the number read at initData.
     */
    private RequestBody buildModifyBody() {
        JSONObject param = new JSONObject();
        try {
            param.put("account", phoneNo);
            param.put("code", inputVerifyCodeEt.getInputStr());
            param.put("oldAccount", ownMobile);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), param.toString());
    }

    /**
     * 使用短信登录
     */
    private void loginBySms() {
        String sms = inputVerifyCodeEt.getInputStr();
        if (AssetReader.isBlank(sms)) {
            ToastUtil.showRes(R.string.write_code);
            return;
        }
        DialogUtil.showLoading(context);
        RetrofitManager.getInstance().createService(context, ApiService.class).loginCa("/api/v2/user/cas/login/sms", buildCasLoginBody(sms))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<LoginCAData>() {
                    @Override
                    public void onFailure(ApiException e) {
                        DialogUtil.dismissLoading();
                        ToastUtil.show(e.msg, false);
                    }

                    @Override
                    public void onSuccess(LoginCAData baseResult) {
                        // Proceeds only when the code is 0 and an item is present; either missing
                        // condition ends the chain here with the server message.
                        if ((baseResult.getCode() == 0) && (baseResult.getItem() != null)) {
                            String st = baseResult.getItem().getSt();
                            String cat = baseResult.getItem().getCat();
                            loginWithCa(st, cat);
                        } else {
                            DialogUtil.dismissLoading();
                            ToastUtil.show(baseResult.getMessage(), false);
                        }
                    }
                });
    }

    /**
     * 校验验证码，成功后进入设置密码页面
     */
    private void verifyAuthCode() {
        String sms = inputVerifyCodeEt.getInputStr();
        if (AssetReader.isBlank(sms)) {
            ToastUtil.showRes(R.string.write_code);
            return;
        }
        DialogUtil.showLoading(context);
        RetrofitManager.getInstance().createService(context, ApiService.class).verifyMot("api/v2/user/auth/code/verify", sms)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<BaseResult<Boolean>>() {
                    @Override
                    public void onFailure(ApiException e) {
                        if ((context != null) && (!isDetached())) {
                            DialogUtil.dismissLoading();
                            ToastUtil.show(e.msg, false);
                        }
                    }

                    @Override
                    public void onSuccess(BaseResult<Boolean> baseResult) {
                        if ((context != null) && (!isDetached())) {
                            DialogUtil.dismissLoading();
                            if (baseResult != null) {
                                if (baseResult.getCode() == 0 && baseResult.getItem()) {
                                    FragmentUtils.replace(R.id.container, getHostFragmentManager(), SetHealthPwdFragment
                                            .newInstance(sms, phoneNo, 2), false);
                                } else {
                                    ToastUtil.show(baseResult.getMessage(), false);
                                }
                            } else {
                                ToastUtil.show("验证失败", false);
                            }
                        }
                    }
                });
    }

    /**
     * 使用token登录
     *
     * @param token token
     */
    private void loginWithToken(String token) {
        DialogUtil.showLoading(context);
        RetrofitManager.getInstance().createService(context, ApiService.class).loginBySsoToken(token)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<LoginBean>() {
                    @Override
                    public void onFailure(ApiException e) {
                        if ((context != null) && (!isDetached())) {
                            DialogUtil.dismissLoading();
                            ToastUtil.show(e.msg, false);
                        }
                    }

                    @Override
                    public void onSuccess(LoginBean baseResult) {
                        if ((context != null) && (!isDetached())) {
                            DialogUtil.dismissLoading();
                            if (baseResult != null) {
                                boolean loginSuccess = baseResult.getCode() == 0;
                                if (loginSuccess) {
                                    ToastUtil.show("登录成功", true);
                                    LoginUtil.saveLoginInfo(baseResult, context);
                                    EventBus.getDefault().post(new EventMessage<>(1));
                                    boolean realAuth = (Boolean) KeyValueLogger.get("isrealauth", Boolean.FALSE);
                                    if (realAuth) {
                                        finishFaceLogin();
                                    } else {
                                        FragmentUtils.replace(R.id.container, getHostFragmentManager(), new RealAuthFragment(), false);
                                    }
                                } else {
                                    ToastUtil.show(baseResult.getMessage(), false);
                                    // Any refused or empty reply also clears saved login info, so
                                    // a failed attempt leaves no partial login behind.
                                    LoginUtil.clearLoginInfo();
                                }
                            } else {
                                ToastUtil.show("验证失败", false);
                                LoginUtil.clearLoginInfo();
                            }
                        }
                    }
                });
    }

    /**
     * 登录并根据结果跳转
     */
    private void loginAndRoute() {
        RetrofitManager.getInstance().createService(context, ApiService.class).authToken()
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<LoginBean>() {
                    @Override
                    public void onFailure(ApiException e) {
                        if ((context != null) && (!isDetached())) {
                            DialogUtil.dismissLoading();
                            ToastUtil.show(e.msg, false);
                            LoginUtil.clearLoginInfo();
                        }
                    }

                    @Override
                    public void onSuccess(LoginBean baseResult) {
                        if ((context != null) && (!isDetached())) {
                            // The dialog from loginBySms is dismissed once here, before branching,
                            // so every outcome below runs without it.
                            DialogUtil.dismissLoading();
                            if (baseResult != null) {
                                String msg = baseResult.getMessage();
                                boolean loginSuccess = baseResult.getCode() == 0;
                                if (loginSuccess) {
                                    ToastUtil.show(StringUtil.isEmpty(msg) ? "登录成功" : msg, true);
                                    LoginUtil.saveLoginInfo(baseResult, context);
                                    KeyValueLogger.put("last_login_type", 1);
                                    EventBus.getDefault().post(new EventMessage<>(1));
                                    boolean realAuth = (Boolean) KeyValueLogger.get("isrealauth", Boolean.FALSE);
                                    if (realAuth) {
                                        finishFaceLogin();
                                    } else {
                                        FragmentUtils.replace(R.id.container, getHostFragmentManager(), new RealAuthFragment(), false);
                                    }
                                } else if (baseResult.getCode() == 103) {//需要设置密码
                                    FragmentUtils.replace(R.id.container, getHostFragmentManager(), SetPwdFragment
                                            .newInstance(pageType, phoneNo, inputVerifyCodeEt.getInputStr()), true);
                                } else {
                                    ToastUtil.show(StringUtil.isEmpty(msg) ? "验证失败" : msg, false);
                                    LoginUtil.clearLoginInfo();
                                }
                            } else {
                                ToastUtil.show("验证失败", false);
                                LoginUtil.clearLoginInfo();
                            }
                        }
                    }
                });
    }

    /**
     * 人脸登录完成
     */
    private void finishFaceLogin() {
        if (context != null && context instanceof FacePhoneLoginActivity) {
            ((FacePhoneLoginActivity) context).finishLogin();
        }
    }

    /**
     * 使用微信验证码登录
     */
    private void loginByWxCode() {
        String verifyCode = inputVerifyCodeEt.getInputStr();
        if (AssetReader.isBlank(verifyCode)) {
            ToastUtil.showRes(R.string.write_code);
            return;
        }
        DialogUtil.showLoading(context);
        RetrofitManager.getInstance().createService(context, ApiService.class).registerWechat(phoneNo, inputVerifyCodeEt.getInputStr(), wxCode)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<BaseResult<String>>() {
                    @Override
                    public void onFailure(ApiException e) {
                        if ((context != null) && (!isDetached())) {
                            DialogUtil.dismissLoading();
                            ToastUtil.show(e.msg, false);
                        }
                    }

                    @Override
                    public void onSuccess(BaseResult<String> baseResult) {
                        if ((context != null) && (!isDetached())) {
                            DialogUtil.dismissLoading();
                            if (baseResult != null) {
                                if (baseResult.getCode() == 0) {
                                    String token = baseResult.getItem();
                                    if (!StringUtil.isEmpty(token)) {
                                        loginWithToken(token);
                                    } else {
                                        ToastUtil.show("登录失败", false);
                                    }
                                } else {
                                    ToastUtil.show("登录失败", false);
                                    LoginUtil.clearLoginInfo();
                                }
                            } else {
                                ToastUtil.show("验证失败", false);
                                LoginUtil.clearLoginInfo();
                            }
                        }
                    }
                });
    }

    /**
     * Exchanges st and cat for a value stored under "h_token", then runs loginAndRoute; a refused
     * exchange stores nothing and ends the loading dialog from loginBySms, still showing on entry.
     */
    void loginWithCa(String st, String cat) {
        RetrofitManager.getInstance().createService(context, ApiService.class).queryService("/api/v2/user/bn/login",
                "https://portal.example//api/v2/user/bn/login", st, cat)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<BaseResult<String>>() {
                    @Override
                    public void onFailure(ApiException e) {
                        if ((context != null) && (!isDetached())) {
                            DialogUtil.dismissLoading();
                            ToastUtil.show(e.msg, false);
                        }
                    }

                    @Override
                    public void onSuccess(BaseResult<String> baseResult) {
                        if (baseResult != null && baseResult.getCode() == 0) {
                            KeyValueLogger.put("h_token", baseResult.getItem());
                            // The loading dialog is left up here; loginAndRoute dismisses it in
                            // both of its callbacks once its context check passes.
                            loginAndRoute();
                        } else {
                            DialogUtil.dismissLoading();
                            ToastUtil.show(baseResult != null ? baseResult.getMessage() : "验证失败", false);
                        }
                    }
                });
    }

    /**
     * 变更手机号
     */
    private void changePhone() {
        DialogUtil.showLoading(context);
        RetrofitManager.getInstance().createService(context, ApiService.class)
                .changePhone("user_service/api/v1/account/mobile/modify", buildModifyBody())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<ChangePhoneBean>() {
                    @Override
                    public void onFailure(ApiException e) {
                        if ((context != null) && (!isDetached())) {
                            DialogUtil.dismissLoading();
                        }
                    }

                    @Override
                    public void onSuccess(ChangePhoneBean baseResult) {
                        if ((context != null) && (!isDetached())) {
                            DialogUtil.dismissLoading();
                            if (baseResult != null) {
                                if (baseResult.getCode() == 0) {
                                    ChangePhoneBean.ItemBean item = baseResult.getItem();
                                    if (item != null) {
                                        String phone = item.getAccount();
                                        if (!StringUtil.isEmpty(phone)) {
                                            ToastUtil.show(baseResult.getMessage(), true);
                                            onPhoneChanged(phone);
                                        } else {
                                            ToastUtil.show(baseResult.getMessage(), false);
                                        }
                                    } else {
                                        ToastUtil.show(baseResult.getMessage(), false);
                                    }
                                } else {
                                    ToastUtil.show(baseResult.getMessage(), false);
                                }
                            } else {
                                ToastUtil.show("修改失败", false);
                            }
                        }
                    }
                });
    }

    /**
     * Updates stored numbers after a phone change. If "userphone" equals "ownusermobile" both keys
     * take the new number: with both at A and new number B, both become B. Otherwise only
     * "ownusermobile" changes: with userphone C, own A and new B, userphone stays C and own
     * becomes B. It then posts EventMessage 10 with the number and finishes a BindPhoneActivity
     * host.
     */
    private void onPhoneChanged(String phone) {
        String old = (String) KeyValueLogger.get("userphone", "");
        String own = (String) KeyValueLogger.get("ownusermobile", "");
        if (old.equals(own)) {
            KeyValueLogger.put("userphone", phone);
            KeyValueLogger.put("ownusermobile", phone);
        } else {
            KeyValueLogger.put("ownusermobile", phone);
        }
        KeyValueLogger.put("useraccount ", phone);
        EventBus.getDefault().post(new EventMessage<>(10, phone));
        if (context != null && context instanceof BindPhoneActivity) {
            ((BindPhoneActivity) context).finish();
        }
    }
}
