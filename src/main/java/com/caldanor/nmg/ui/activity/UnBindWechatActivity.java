/*
 * Unbinds the user's WeChat account. initView first shows the label with an empty name, then
 * requestWechatBindInfo fills in the bound name. The button calls unbindWechat, and only a code-0
 * reply leads to refreshTokenAndUnbind. That method calls the token refresh endpoint and, when the
 * reply carries detail data, stores its WeChat flag under "userifwechat" and closes the screen.
 * Each call runs on the io scheduler and reports on the main thread, and every callback does
 * nothing once the activity is finishing.
 */
package com.caldanor.nmg.ui.activity;

import android.os.Bundle;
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
import com.caldanor.nmg.bean.BaseResult;
import com.caldanor.nmg.bean.LoginBean;
import com.caldanor.nmg.bean.WechatBindInfoBean;
import com.caldanor.nmg.util.DialogUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class UnBindWechatActivity extends BaseActivity {


    @BindView(R.id.tv_unbind_info)
    TextView tvUnbindInfo;
    @BindView(R.id.tv_unbind_wechat)
    TextView tvUnbindWechat;

    /**
     * Starts empty so that the first showWechatName call can fill the label before any reply
     * arrives.
     */
    private String wechatName = "";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_unbind_wechat;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setTitle("解绑微信");

        // Called before the request, so the label shows its format text with an empty name while
        // the reply is pending.
        showWechatName();

        requestWechatBindInfo();
    }

    /**
     * 请求绑定微信信息
     * */
    private void requestWechatBindInfo() {

        RetrofitManager.getInstance().createService(this, ApiService.class)
                .getWechatBindInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<BaseResult<WechatBindInfoBean>>() {
                    @Override
                    public void onFailure(ApiException e) {
                        if (isFinishing()) {
                            return;
                        }
                        ToastUtil.showToast("获取绑定信息失败", false);
                    }

                    @Override
                    public void onResult(BaseResult<WechatBindInfoBean> baseModelBean) {
                        if (isFinishing()) {
                            return;
                        }
                        // The name is updated only for code 0 with an item. A code-0 reply without
                        // an item, or a non-zero code, toasts the server message; a null reply
                        // toasts the fixed failure text.
                        if (baseModelBean != null) {
                            if (baseModelBean.getCode() == 0) {
                                WechatBindInfoBean infoBean = baseModelBean.getItem();
                                if (infoBean != null) {
                                    wechatName = infoBean.getNam();
                                    showWechatName();
                                } else {
                                    ToastUtil.showToast(baseModelBean.getMessage(), false);
                                }
                            } else {
                                ToastUtil.showToast(baseModelBean.getMessage(), false);
                            }
                        } else {
                            ToastUtil.showToast("获取绑定信息失败", false);
                        }
                    }
                });
    }

    /**
     * 显示微信名称
     * */
    private void showWechatName() {
        // Anything StringUtil.isEmpty reports as empty, such as a missing nam from the server, is
        // replaced with "" before it is formatted into un_bind_wechat_str.
        if (StringUtil.isEmpty(wechatName)) {
            wechatName = "";
        }
        tvUnbindInfo.setText(getString(R.string.un_bind_wechat_str, wechatName));
    }

    @OnClick(R.id.tv_unbind_wechat)
    public void onViewClicked() {
        // No confirmation or loading dialog appears before the unbind request.
        unbindWechat();
    }

    /**
     * 微信解绑
     * */
    private void unbindWechat() {
        RetrofitManager.getInstance().createService(this, ApiService.class)
                .unbindWechat()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<BaseResult>() {
                    @Override
                    public void onFailure(ApiException e) {
                        if (isFinishing()) {
                            return;
                        }
                        ToastUtil.showToast("微信解绑失败", false);
                    }

                    @Override
                    public void onResult(BaseResult baseModelBean) {
                        if (isFinishing()) {
                            return;
                        }
                        if (baseModelBean != null) {
                            // No success toast is shown here; it waits for the refresh result, and
                            // the screen stays open until the refresh succeeds.
                            if (baseModelBean.getCode() == 0) {
                                refreshTokenAndUnbind();
                            } else {
                                ToastUtil.showToast(baseModelBean.getMessage(), false);
                            }
                        } else {
                            ToastUtil.showToast("微信解绑失败", false);
                        }
                    }
                });
    }

    /**
     * 刷新token 和 解绑操作
     * */
    private void refreshTokenAndUnbind() {
        // The loading dialog covers only the refresh call, not the earlier unbind or bind-info
        // requests.
        DialogUtil.showLoading(UnBindWechatActivity.this);
        // Reads the token from "h_token", using "" if it is absent, and appends it to the path as
        // its last segment.
        String token = (String)KeyValueLogger.get("h_token", "");
        RetrofitManager.getInstance().createService(this, ApiService.class)
                .login("api/v2/user/auth/refresh/" + token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<LoginBean>() {
                    @Override
                    public void onFailure(ApiException e) {
                        if (isFinishing()) {
                            return;
                        }
                        // A failed refresh only hides the loading dialog: no toast appears, the
                        // screen stays open and "userifwechat" is unchanged.
                        DialogUtil.dismissLoading();
                    }

                    @Override
                    public void onResult(LoginBean loginBean) {
                        if (isFinishing()) {
                            return;
                        }
                        DialogUtil.dismissLoading();
                        // Success needs code 0, a non-null item and a non-null detail; each
                        // missing level toasts 解绑失败 and keeps the screen open.
                        if (loginBean != null) {
                            if (loginBean.getCode() == 0) {
                                LoginBean.ItemBean item = loginBean.getItem();
                                if (item != null) {
                                    LoginBean.ItemBean.DetailBean detailBean = item.getDetail();
                                    if (detailBean != null) {
                                        ToastUtil.showToast("解绑成功", true);
                                        KeyValueLogger.put("userifwechat", detailBean.isIfWechat());   // 是否已绑定微信
                                        // The screen closes only after the new flag is stored.
                                        finish();
                                    } else {
                                        ToastUtil.showToast("解绑失败", false);
                                    }
                                } else {
                                    ToastUtil.showToast("解绑失败", false);
                                }
                            } else {
                                ToastUtil.showToast("解绑失败", false);
                            }
                        } else {
                            ToastUtil.showToast("解绑失败", false);
                        }
                    }
                });
    }
}
