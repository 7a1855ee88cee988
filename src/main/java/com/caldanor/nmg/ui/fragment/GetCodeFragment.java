/*
 * Collects a phone number and asks the server to send an SMS verification code, with the behaviour
 * chosen by the pageType argument read in initView: it sets the title, the pre-checks in viewClick
 * and which of three request paths runs. The get-code button is enabled only while the typed text
 * passes AssetReader.isMobileNumber. Each request shows the loading GIF and disables the button
 * until hideLoading runs in a callback. A successful reply adds VerifyCodeFragment to
 * R.id.container, passing pageType, the phone and either wxCode or a token taken from the reply.
 * Focus changes swap the underline drawable and show or hide the error text.
 */
package com.caldanor.nmg.ui.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.caldanor.core.base.BaseObserver;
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
import com.caldanor.nmg.util.AssetReader;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;

public class GetCodeFragment extends BaseFragment {
    @BindView(R.id.ll_get_code)
    public LinearLayout getCodeLayout;
    @BindView(R.id.iv_loading_gif)
    public ImageView loginLoadingGifIv;
    @BindView(R.id.tv_title_name)
    public TextView titleTv;
    @BindView(R.id.tv_title_content)
    public TextView contentTv;
    @BindView(R.id.et_phone)
    public CustomClearEditText phoneEt;
    @BindView(R.id.tv_phone_error_msg)
    public TextView phoneErrorMsg;

    /**
     * Created once by initLoadingGif, then stopped and recycled in onDestroy; stays null if
     * decoding the resource throws.
     */
    private GifDrawable loadingGif = null;
    /**
     * Read from the arguments in initView and defaults to 0 when there are none. No switch here
     * names 0, so the title stays as laid out and a click goes to requestSmsCode.
     */
    private int pageType; // 页面类型
    /**
     * Snapshot of the stored own mobile, taken in initView and used by the pageType 4 and 6 checks
     * in viewClick; checkAndSendChangeCode reads the store again instead.
     */
    private String ownMobile; // 当前已保存的个人手机号
    /**
     * Filled only when pageType is 2; for other types it stays null, and that null is what
     * requestVerifyCode hands to VerifyCodeFragment.
     */
    private String wxCode; // 微信code

    /**
     * Factory for page types that need no wxCode; pageType is stored under the same key that
     * initView reads.
     */
    public static GetCodeFragment newInstance(int pageType) {
        GetCodeFragment fragment = new GetCodeFragment();
        Bundle args = new Bundle();
        args.putInt("pageType", pageType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Also stores wxCode, but initView picks it up only when pageType is 2, so passing it with any
     * other type has no effect.
     */
    public static GetCodeFragment newWxInstance(int pageType, String wxCode) {
        GetCodeFragment fragment = new GetCodeFragment();
        Bundle args = new Bundle();
        args.putInt("pageType", pageType);
        args.putString("wxCode", wxCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_get_code;
    }

    @OnClick({R.id.iv_back, R.id.ll_get_code})
    public void viewClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                // Only a true result from FragmentUtils.handleBackPressed goes on to finish the
                // host activity; a false result ends the click here.
                if (!FragmentUtils.handleBackPressed(getHostFragmentManager())) {
                    return;
                }
                getActivity().finish();
                break;
            case R.id.ll_get_code:
                // Trimmed so surrounding spaces do not defeat the equality checks below; each
                // request method trims the text again itself.
                String phone = phoneEt.getText().toString().trim();
                // pageType 4 rejects the number already stored as the user's own, while pageType 6
                // below accepts only that number. Both checks stop before any request or loading
                // UI.
                if (pageType == 4 && ownMobile.equals(phone)) {
                    ToastUtil.showToast("输入手机号与当前已绑定手机号相同，请重新输入", false);
                    return;
                }
                // 验证页面不一致提醒
                if (pageType == 6 && !ownMobile.equals(phone)) {
                    ToastUtil.showToast("输入手机号与当前登录账号不匹配", false);
                    return;
                }
                // 如果当前页面是变更，那就判断是否是当前使用的手机
                if (pageType == 3) {
                    checkAndSendChangeCode(phoneEt.getText().toString().trim());
                } else if (pageType == 1) {
                    sendNoAuthSmsCode(phoneEt.getText().toString().trim());
                } else {
                    requestSmsCode(phoneEt.getText().toString().trim());
                }
                break;
        }
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        ownMobile = (String) KeyValueLogger.get("ownusermobile", "");
        // Starts disabled because the field starts empty; only the TextWatcher below enables it.
        getCodeLayout.setEnabled(false);
        initLoadingGif();

        Bundle bundle = getArguments();
        if (bundle != null) {
            pageType = bundle.getInt("pageType");
            if (pageType == 2) {
                wxCode = bundle.getString("wxCode", "");
            }
        }
        // pageType 3 has no case here, so its title is whatever the layout sets; only 6 also shows
        // the content text.
        switch (pageType) {
            case 1:
                titleTv.setText("忘记密码");
                break;
            case 2:
                titleTv.setText("绑定手机号");
                break;
            case 4:
                titleTv.setText("绑定新手机号");
                break;
            case 5:
                titleTv.setText("验证家人手机号");
                break;
            case 6:
                titleTv.setText("验证手机号");
                contentTv.setVisibility(View.VISIBLE);
                contentTv.setText("请输入当前账号对应手机号进行验证");
                break;
        }

        //监听输入状态
        phoneEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Button state follows each edit: empty text, or text failing isMobileNumber,
                // disables it, and a valid number enables it. For example, typing the digit that
                // completes a valid number enables it at once, and deleting one digit disables it
                // again.
                if (s != null && !s.equals("") && s.toString().length() > 0) {
                    if (AssetReader.isMobileNumber(s.toString())) {
                        getCodeLayout.setEnabled(true);
                    } else {
                        getCodeLayout.setEnabled(false);
                    }
                } else {
                    getCodeLayout.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        //注册焦点监听
        phoneEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                onPhoneFocusChanged(hasFocus);
            }
        });
    }

    public void initLoadingGif() {
        try {
            // The null check keeps a second call from decoding the GIF again. An IOException is
            // only printed, and loadingGif then stays null, so the block below is skipped and the
            // ImageView gets no animation.
            if (loadingGif == null) {
                loadingGif = new GifDrawable(getResources(), R.drawable.login_loading);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (loadingGif != null) {
            // Caps the animation at 10 loops instead of repeating it endlessly.
            loadingGif.setLoopCount(10);
            loginLoadingGifIv.setImageDrawable(loadingGif);
        }
    }

    /**
     * Ends the loading state for every request path. It re-enables the button without rechecking
     * the current text, and its null checks let it run when the views are absent.
     */
    public void hideLoading() {
        if (loginLoadingGifIv != null) {
            loginLoadingGifIv.setVisibility(View.GONE);
        }
        if (getCodeLayout != null) {
            getCodeLayout.setEnabled(true);
        }
    }

    /**
     * Maps pageType to a relative url: 2 puts the mobile and wxCode in the query, 4 and 5 append
     * the mobile to the path, and 6 sends no mobile in the url. Any other type leaves url empty.
     * Example: pageType 5 with mobile M gives user_service/api/v2/user/relation/sms/mobile/M.
     */
    public void requestSmsCode(String mobile) {
        String url = "";
        switch (pageType) {
            case 2:// 绑定微信手机号
                url = "api/v2/user/wx/mobile?mobile=" + mobile + "&code=" + wxCode;
                break;
            case 5:// 验证家人手机号
                url = "user_service/api/v2/user/relation/sms/mobile/" + mobile;
                break;
            case 4:// 绑定新手机号
                url = "user_service/api/v2/account/reset/sms/mobile/" + mobile;
                break;
            case 6:// 验证手机号
                url = "api/v2/user/auth/code/sms";
                break;
        }
        // The loading UI is set before the request so a second tap cannot start another one;
        // hideLoading undoes it in either callback.
        loginLoadingGifIv.setVisibility(View.VISIBLE);
        getCodeLayout.setEnabled(false);
        requestVerifyCode(url, mobile);
    }

    private void requestVerifyCode(String url, String mobile) {
        // Runs a GET through ApiService.getResult on the io scheduler, with callbacks on the main
        // thread. Code 0 means the SMS was sent and opens VerifyCodeFragment with wxCode as its
        // third argument; any other code, or a null reply, only shows a toast.
        RetrofitManager.getInstance().createService(context, ApiService.class)
                .getResult(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<BaseResult>() {
                    @Override
                    public void onFailure(ApiException e) {
                        // Returns before touching views when the fragment has no context or is
                        // detached; in that case hideLoading is not called either.
                        if (context == null || isDetached()) return;
                        ToastUtil.showToast(e.msg, false);
                        hideLoading();
                    }

                    @Override
                    public void onSuccess(BaseResult baseResult) {
                        if (context == null || isDetached()) return;
                        hideLoading();
                        if (baseResult != null) {
                            if (baseResult.getCode() == 0) {
                                String msg = baseResult.getMessage();
                                // Falls back to a fixed success text when the server sends an
                                // empty message.
                                if (StringUtil.isEmpty(msg)) {
                                    msg = "验证码发送成功";
                                }
                                ToastUtil.showToast(msg, true);
                                FragmentUtils.addFragment(R.id.container, getHostFragmentManager(), VerifyCodeFragment.newInstanceWithWx(pageType, mobile, wxCode), true);
                            } else {
                                ToastUtil.showToast(baseResult.getMessage(), false);
                            }
                        } else {
                            ToastUtil.showToast("验证码发送失败", false);
                        }
                    }
                });
    }

    /**
     * The typed phone is compared with the mobile re-read from KeyValueLogger, so a change to the
     * stored value since initView is seen here.
     */
    public void checkAndSendChangeCode(String phone) {
        // A mismatch stops here, before the loading UI is shown; the url below does not include
        // the phone at all.
        if (!phone.equals(KeyValueLogger.get("ownusermobile", ""))) {
            ToastUtil.showToast("输入手机号与当前登录账号不匹配，请重新输入", false);
            return;
        }
        loginLoadingGifIv.setVisibility(View.VISIBLE);
        getCodeLayout.setEnabled(false);

        // The request carries no mobile; the phone is only passed on to VerifyCodeFragment after
        // success.
        RetrofitManager.getInstance().createService(context, ApiService.class)
                .getResult("api/v2/user/sms/token/change")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<BaseResult>() {
                    @Override
                    public void onFailure(ApiException e) {
                        if (context == null || isDetached()) return;
                        ToastUtil.showToast(e.msg, false);
                        hideLoading();
                    }

                    @Override
                    public void onSuccess(BaseResult baseResult) {
                        if (context == null || isDetached()) return;
                        hideLoading();
                        if (baseResult != null) {
                            if (baseResult.getCode() == 0) {
                                String msg = baseResult.getMessage();
                                // On success the item is taken as a token string and passed in the
                                // third argument of VerifyCodeFragment.newInstanceWithWx, the slot
                                // that requestVerifyCode fills with wxCode.
                                String newToken = (String) baseResult.getItem();
                                if (StringUtil.isEmpty(msg)) {
                                    msg = "验证码发送成功";
                                }
                                ToastUtil.showToast(msg, true);
                                FragmentUtils.addFragment(R.id.container, getHostFragmentManager(), VerifyCodeFragment.newInstanceWithWx(pageType, phone, newToken), true);
                            } else {
                                ToastUtil.showToast(baseResult.getMessage(), false);
                            }
                        } else {
                            ToastUtil.showToast("验证码发送失败", false);
                        }
                    }
                });
    }

    public void sendNoAuthSmsCode(String mobile) {
        loginLoadingGifIv.setVisibility(View.VISIBLE);
        getCodeLayout.setEnabled(false);
        // Calls ApiService.getByMobile with the mobile and the fixed value CHANGE_PASSWORD. The
        // reply is handled as in checkAndSendChangeCode, with its item used as the token.
        RetrofitManager.getInstance().createService(context, ApiService.class)
                .getByMobile("api/v2/user/sms/token/noAuth", mobile, "CHANGE_PASSWORD")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<BaseResult>() {
                    @Override
                    public void onFailure(ApiException e) {
                        if (context == null || isDetached()) return;
                        ToastUtil.showToast(e.msg, false);
                        hideLoading();
                    }

                    @Override
                    public void onSuccess(BaseResult baseResult) {
                        if (context == null || isDetached()) return;
                        hideLoading();
                        if (baseResult != null) {
                            if (baseResult.getCode() == 0) {
                                String msg = baseResult.getMessage();
                                String newToken = (String) baseResult.getItem();
                                if (StringUtil.isEmpty(msg)) {
                                    msg = "验证码发送成功";
                                }
                                ToastUtil.showToast(msg, true);
                                FragmentUtils.addFragment(R.id.container, getHostFragmentManager(), VerifyCodeFragment.newInstanceWithWx(pageType, mobile, newToken), true);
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
        phoneErrorMsg.setVisibility(View.VISIBLE);
        // The red underline marks an invalid number; setPhoneLineStyle hides the message and
        // replaces this drawable.
        phoneEt.setBackground(getResources().getDrawable(R.drawable.bottom_red_line));
    }

    @Override
    public void onDestroy() {
        // Stops the GIF and, unless it is already recycled, recycles it to release its frame
        // memory before the fragment's own teardown.
        if (loadingGif != null) {
            loadingGif.stop();
            if (!loadingGif.isRecycled()) {
                loadingGif.recycle();
            }
        }
        super.onDestroy();
    }

    /**
     * On gaining focus the field gets the yellow line and the error hides. On losing focus, an
     * empty field or a valid number gets the gray line; anything else, such as 123, shows the red
     * line and the error text.
     */
    public void onPhoneFocusChanged(boolean hasFocus) {
        String phone = phoneEt.getText().toString().trim();
        if (hasFocus) {
            setPhoneLineStyle(true);
        } else {
            if (StringUtil.isEmpty(phone) || AssetReader.isMobileNumber(phone)) {
                //隐藏错误提示信息
                setPhoneLineStyle(false);
            } else {
                showPhoneError();
            }
        }
    }

    /**
     * Always hides the error message first, so any style change clears an earlier showPhoneError.
     */
    public void setPhoneLineStyle(boolean isSelected) {
        phoneErrorMsg.setVisibility(View.GONE);
        if (isSelected) {
            phoneEt.setBackground(getResources().getDrawable(R.drawable.bottom_yellow_line));
        } else {
            phoneEt.setBackground(getResources().getDrawable(R.drawable.bottom_gray_line));
        }
    }
}
