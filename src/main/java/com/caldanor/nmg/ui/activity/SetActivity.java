/*
 * Account settings screen that shows a masked phone number, cache size, app version, WeChat
 * binding state and a face-login switch, and sends each settings row to another screen or an
 * action. Stored state comes from KeyValueLogger: some is read once in initView and the rest is
 * reloaded in onResume, while results from other screens arrive through onEventComing. Disabling
 * face login, logging out, binding WeChat and refreshing the bind state each show a loading
 * dialog, call ApiService on the io scheduler and handle the reply on the main thread, skipping UI
 * work once the activity is finishing. A WeChat bind runs bindWechat first and then
 * refreshBindState.
 */
package com.caldanor.nmg.ui.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.jpush.android.api.JPushInterface;

import com.caldanor.core.base.BaseObserver;
import com.caldanor.core.event.EventMessage;
import com.caldanor.core.network.retrofit.RetrofitManager;
import com.caldanor.core.network.retrofit.exeception.ApiException;
import com.caldanor.core.util.CacheStore;
import com.caldanor.core.util.FragmentUtils;
import com.caldanor.core.util.CaldanorNetUtil;
import com.caldanor.core.util.KeyValueLogger;
import com.caldanor.core.util.StringUtil;
import com.caldanor.core.util.ToastUtil;
import com.caldanor.healthsharesdk.ShareHelper;
import com.caldanor.nmg.R;
import com.caldanor.nmg.api.ApiService;
import com.caldanor.nmg.baiduface.FaceLivenessExpActivity;
import com.caldanor.nmg.base.BaseActivity;
import com.caldanor.nmg.bean.BaseBean;
import com.caldanor.nmg.bean.BaseResult;
import com.caldanor.nmg.bean.LoginBean;
import com.caldanor.nmg.ui.dialogfragment.CommonDialogFragment;
import com.caldanor.nmg.util.AppInfoUtil;
import com.caldanor.nmg.util.AssetReader;
import com.caldanor.nmg.util.CacheUtils;
import com.caldanor.nmg.util.DialogUtil;
import com.suke.widget.SwitchButton;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMManager;
import com.tencent.qcloud.uikit.TUIKit;

import org.greenrobot.eventbus.EventBus;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class SetActivity extends BaseActivity implements SwitchButton.OnCheckedChangeListener {
    @BindView(R.id.cacheSize)
    TextView cacheSize;
    /**
     * Guards the switch: while true, a checked event does not open the liveness screen. It is set
     * true only when the user cancels the disable dialog, and set false after the server confirms
     * disabling.
     */
    private Boolean faceSwitchOn = false;
    @BindView(R.id.tv_set_phone)
    TextView tv_set_phone;

    @BindView(R.id.ll_address)
    LinearLayout llAddress;
    @BindView(R.id.sb_open_face)
    SwitchButton sbOpenFace;
    @BindView(R.id.ll_setsecurity_password)
    LinearLayout llSetsecurityPassword;
    @BindView(R.id.tv_setsecurity_password)
    TextView tvSetsecurityPassword;
    @BindView(R.id.tv_version_name)
    TextView tvVersionName;

    @BindView(R.id.tv_wechat_state)
    TextView tvWechatState;

    /**
     * Face-login flag loaded in onResume from ifFaceUser. The disable dialog appears only when it
     * is true, so unchecking the switch while it is false sends nothing to the server.
     */
    private Boolean faceUser;
    /**
     * Raw phone number. Only its masked form is shown, and it is passed unmasked to the password
     * and phone-binding screens.
     */
    private String phone;
    /**
     * Read once in initView and appended to the face-off request path.
     */
    private String userId;

    /**
     * Decides both the WeChat label and whether the WeChat row opens the unbind screen or starts
     * authorization.
     */
    private boolean wechatBound;
    /**
     * Used by startWechatBind to check that WeChat is installed and to request authorization.
     */
    private ShareHelper wechatApi;

    @Override
    protected boolean isSwipeBackEnabled() {
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_set;
    }

    /**
     * Type 3 closes the screen, type 10 carries a new phone number and type 22 carries a WeChat
     * authorization code. Other types do nothing here beyond the base class handling.
     */
    @Override
    protected void onEventComing(EventMessage eventMessage) {
        super.onEventComing(eventMessage);
        if (eventMessage == null) return;
        int type = eventMessage.getType();
        switch (type) {
            case 3:
                finish();
                break;
            case 10:
                Object data = eventMessage.getData();
                // A payload that is not a String is ignored, and the number already shown stays.
                if (eventMessage.getData() instanceof String) {
                    phone = (String) data;
                    updatePhoneDisplay();
                }
                break;
            case 22:
                // bindWechat shows a loading dialog, so it is posted to the UI thread in case the
                // event arrives on another thread.
                String wxCode = (String) eventMessage.getData();
                runOnUiThread(() -> bindWechat(wxCode));
                break;
        }
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setTitle("账号设置");
        wechatApi = ShareHelper.getInstance(this);

        tvVersionName.setText(AppInfoUtil.getVersionName(this));
        // A failure while computing the cache size is only logged, and the label keeps its layout
        // text.
        try {
            cacheSize.setText(CacheUtils.getTotalCacheSize(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Defaults to an empty string when no id is stored; the face-off path would then end right
        // after "off/".
        userId = (String) KeyValueLogger.get("ownuserid", "");
        // The listener is attached here, before onResume sets the switch from the stored flag.
        sbOpenFace.setOnCheckedChangeListener(this);
        // The label offers a reset when a health passcode is already recorded, otherwise
        // first-time setup.
        boolean isPassWord = (boolean) KeyValueLogger.get("isHealthPwd", false);
        if (isPassWord) {
            tvSetsecurityPassword.setText("重置安全认证口令");
        } else {
            tvSetsecurityPassword.setText("设置安全认证口令");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Phone, WeChat and face state are reloaded on every resume, so values stored while
        // another screen was in front are shown when the user returns.
        phone = KeyValueLogger.get("useraccount ", "").toString();
        updatePhoneDisplay();
        wechatBound = (Boolean) KeyValueLogger.get("userifwechat", false);
        updateWechatState();
        faceUser = (Boolean) KeyValueLogger.get("ifFaceUser", false);
        if (faceUser) {
            sbOpenFace.setChecked(true);
        } else {
            sbOpenFace.setChecked(false);
        }


    }


    /**
     * Handles every settings row, but AssetReader.isValidClick(0) can reject the tap before
     * anything runs. One Bundle is created per tap, and only the cases that pass extras fill it.
     */
    @OnClick({R.id.tv_exit, R.id.ll_set_password, R.id.ll_bind_wx, R.id.ll_set_clear, R.id.ll_server_protocol,
            R.id.ll_about_us, R.id.ll_address, R.id.ll_setsecurity_password, R.id.ll_cancellation_account,
            R.id.ll_set_phone})
    void onViewClicked(View view) {
        if (!AssetReader.isValidClick(0)) {
            return;
        }
        Bundle bundle = new Bundle();
        switch (view.getId()) {
            case R.id.ll_set_password:
                bundle.putString("phone", phone);
                openActivity(RetPasswordActivity.class, bundle);
                break;
            case R.id.ll_set_phone:
                bundle.putString("phone", phone);
                openActivity(BindPhoneActivity.class, bundle);
                break;
            case R.id.ll_address:
                // The address list page opens with enableTitle false, so the browser screen gets
                // no title from this caller.
                bundle.putString("url", "https://www.health-portal.example/ebm/#/address/list?from=ihealth");
                bundle.putBoolean("enableTitle", false);
                openActivity(WebBrowserActivity.class, bundle);
                break;
            case R.id.ll_setsecurity_password:
                openActivity(SetPasswordActivity.class);
                break;
            case R.id.ll_set_clear:
                // Clearing the cache and logging out both ask for confirmation first; only the
                // positive button runs the action.
                CommonDialogFragment.Builder clearCacheBuilder = CommonDialogFragment.newBuilder();
                clearCacheBuilder.setMessage("确认清除缓存吗");
                clearCacheBuilder.setMessageSize(16);
                clearCacheBuilder.setMessageGravity(Gravity.CENTER);
                clearCacheBuilder.setMessagePadding(0, 20);
                clearCacheBuilder.setNegativeText("取消");
                clearCacheBuilder.setPositiveText("确认");
                clearCacheBuilder.setOnPositiveClick(() -> {
                    clearCache();
                });
                clearCacheBuilder.build().showDialog(this);
                break;
            case R.id.ll_server_protocol:
                bundle.putString("url", "https://protocol.health-service.example/http_agree/app/listagre.html");
                openActivity(WebViewActivity.class, bundle);
                break;
            case R.id.ll_about_us:
                openActivity(AboutActivity.class);
                break;
            case R.id.ll_cancellation_account:
                openActivity(CancellationAccountActivity.class);
                break;
            // A bound account goes to the unbind screen. Otherwise WeChat authorization starts,
            // and bindWechat handles a code delivered as event type 22.
            case R.id.ll_bind_wx: {
                if (wechatBound) {
                    openActivity(UnBindWechatActivity.class);
                } else {
                    startWechatBind();
                }
            }
            break;
            case R.id.tv_exit:
                CommonDialogFragment.Builder builder = CommonDialogFragment.newBuilder();
                builder.setMessage("确定退出登录吗？");
                builder.setMessageSize(16);
                builder.setMessageGravity(Gravity.CENTER);
                builder.setMessagePadding(0, 20);
                builder.setNegativeText("取消");
                builder.setPositiveText("确认");
                builder.setOnPositiveClick(() -> {
                    logout();
                });
                builder.build().showDialog(this);
                break;
        }
    }


    /**
     * 清除缓存
     */
    private void clearCache() {
        // Two stores are cleared: the CacheStore disk cache through FragmentUtils.execute and the
        // app caches through CacheUtils. The label is then recomputed; if that throws, the success
        // toast is skipped too.
        FragmentUtils.execute(() -> CacheStore.clearDiskCache());
        CacheUtils.clearAllCache(this);
        try {
            cacheSize.setText(CacheUtils.getTotalCacheSize(this));
            ToastUtil.show("清除成功");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checking the switch opens the liveness screen with resource "1" unless faceSwitchOn is set.
     * Unchecking asks for confirmation only for a face user: confirm calls disableFaceLogin, and
     * cancel turns the switch back on and sets faceSwitchOn. If that re-check reaches this method,
     * it then does not open the liveness screen.
     */
    @Override
    public void onCheckedChanged(SwitchButton view, boolean isChecked) {
        switch (view.getId()) {
            case R.id.sb_open_face:
                if (isChecked) {  // 点击开启开关
                    if (!faceSwitchOn) {  // 点击前开关是关闭状态，所以打开人脸识别登录页面
                        Bundle bundle = new Bundle();
                        bundle.putString("resource", "1");
                        openActivity(FaceLivenessExpActivity.class, bundle);
                    }
                } else {// 点击关闭开关
                    if (faceUser) {
                        CommonDialogFragment.Builder builder = CommonDialogFragment.newBuilder();
                        builder.setMessage("关闭人脸识别登录");
                        builder.setMessageSize(16);
                        builder.setMessageGravity(Gravity.CENTER);
                        builder.setMessagePadding(0, 20);
                        builder.setNegativeText("取消");
                        builder.setPositiveText("确认");
                        builder.setOnPositiveClick(() -> {
                            disableFaceLogin();
                        });
                        builder.setOnNegativeClick(() -> {
                            sbOpenFace.setChecked(true);
                            faceSwitchOn = true;
                        });
                        builder.build().showDialog(this);
                    }
                }
                break;
        }
    }

    /**
     * @desc 设置关闭人脸识别登录
     */
    private void disableFaceLogin() {
        // Sends the face-off request through ApiService.login with the stored userId in the path.
        // On error only the loading dialog closes, and the switch stays off.
        DialogUtil.showLoading(this);
        RetrofitManager.getInstance().create(this, ApiService.class).login("user_service/api/v1/real/auth/face/off/" + userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<LoginBean>() {

                    @Override
                    public void onError(ApiException e) {
                        if (isFinishing()) {
                            return;
                        }

                        DialogUtil.dismissLoading();
                    }

                    @Override
                    public void onSuccess(LoginBean result) {
                        if (isFinishing()) {
                            return;
                        }
                        DialogUtil.dismissLoading();
                        if (result != null) {
                            if (result.getCode() == 0) {
                                ToastUtil.show(result.getMessage());
                                // Code 0 stores ifFaceUser false, so the next onResume leaves the
                                // switch off. Other codes only show the server message.
                                KeyValueLogger.put("ifFaceUser", false);
                                faceSwitchOn = false;
                            } else {
                                ToastUtil.show(result.getMessage());
                            }
                        } else {
                            ToastUtil.show("关闭失败");
                        }
                    }
                });
    }

    /**
     * @desc 退出登录  1.清除缓存  2.发送事件通知  3.退出页面
     */
    private void logout() {
        // The local session is wiped only when the server returns code 0. On error or any other
        // code the dialog closes and the user stays logged in.
        DialogUtil.showLoading(this);
        RetrofitManager.getInstance().create(this, ApiService.class).logOut("https://www.health-portal.example/api/v2/user/logout")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<BaseBean>() {

                    @Override
                    public void onError(ApiException e) {
                        if (isFinishing()) {
                            return;
                        }

                        DialogUtil.dismissLoading();
                    }

                    @Override
                    public void onSuccess(BaseBean result) {

                        if (isFinishing()) {
                            return;
                        }

                        DialogUtil.dismissLoading();
                        if (result.getCode() == 0) {
                            // Order: the key-value store and caches are cleared, event type 2 is
                            // posted on the default EventBus, and the push alias is removed. The
                            // IM logout is then requested before the screen finishes.
                            KeyValueLogger.clearAll();
                            CacheUtils.clearAllCache(SetActivity.this);
                            EventBus.getDefault().post(new EventMessage<>(2));
                            JPushInterface.deleteAlias(getApplicationContext(), 0);
                            JPushInterface.setAlias(getApplicationContext(), 0, null);

                            TIMManager.getInstance().logout(new TIMCallBack() {
                                @Override
                                public void onError(int i, String s) {

                                }

                                @Override
                                public void onSuccess() {
                                    // TUIKit is uninitialized only after a successful IM logout;
                                    // IM errors are ignored.
                                    TUIKit.unInit();
                                }
                            });

                            finish();
                        }
                    }
                });
    }

    /**
     * Called after a successful bind to re-fetch the user detail and read its WeChat flag. The
     * token is the path's last segment, after "refresh/".
     */
    private void refreshBindState() {
        DialogUtil.showLoading(this);
        String token = (String) KeyValueLogger.get("h_token", "");
        RetrofitManager.getInstance().create(this, ApiService.class).login("api/v2/user/auth/refresh/" + token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<LoginBean>() {

                    @Override
                    public void onError(ApiException e) {
                        if (isFinishing()) {
                            return;
                        }
                        DialogUtil.dismissLoading();
                    }

                    @Override
                    public void onSuccess(LoginBean loginBean) {
                        if (isFinishing()) {
                            return;
                        }
                        DialogUtil.dismissLoading();
                        // A missing response, item or detail, or a nonzero code, each show the
                        // same failure toast and leave the bound flag unchanged.
                        if (loginBean != null) {
                            if (loginBean.getCode() == 0) {
                                LoginBean.ItemBean item = loginBean.getItem();
                                if (item != null) {
                                    LoginBean.ItemBean.DetailBean detail = item.getDetail();
                                    if (detail != null) {
                                        ToastUtil.showResult("绑定成功", true);
                                        // The flag comes from the server's detail, so a successful
                                        // call can still show unbound if detail reports false. The
                                        // flag is persisted so onResume shows the same state.
                                        wechatBound = detail.isIfWechat();
                                        updateWechatState();
                                        KeyValueLogger.put("userifwechat", wechatBound);
                                    } else {
                                        ToastUtil.showResult("绑定失败", false);
                                    }

                                } else {
                                    ToastUtil.showResult("绑定失败", false);
                                }
                            } else {
                                ToastUtil.showResult("绑定失败", false);
                            }
                        } else {
                            ToastUtil.showResult("绑定失败", false);
                        }
                    }
                });
    }

    /**
     * The label follows wechatBound and has to be called after every change to it.
     */
    private void updateWechatState() {
        if (wechatBound) {
            tvWechatState.setText("已绑定");
        } else {
            tvWechatState.setText("未绑定");
        }
    }

    /**
     * Masks the middle four digits of an 11-character number, e.g. 12345678901 becomes 123****8901
     * from substring(0, 3) plus substring(7). Empty values or other lengths leave the label
     * untouched.
     */
    private void updatePhoneDisplay() {
        if (!StringUtil.isEmpty(phone) && phone.length() == 11) {
            String head = phone.substring(0, 3);
            String tail = phone.substring(7);
            tv_set_phone.setText(head + "****" + tail);
        }
    }

    /**
     * Exchanges the WeChat code with the server. On code 0 the bind state is fetched again by
     * refreshBindState, which opens its own loading dialog after this one closes; other codes show
     * the server message.
     */
    private void bindWechat(String wxCallBackCode) {
        DialogUtil.showLoading(this);
        RetrofitManager.getInstance().create(this, ApiService.class).bindWechat(wxCallBackCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<BaseResult>() {
                    @Override
                    public void onError(ApiException e) {
                        if (isFinishing()) {
                            return;
                        }
                        DialogUtil.dismissLoading();
                    }

                    @Override
                    public void onSuccess(BaseResult baseResult) {
                        if (isFinishing()) {
                            return;
                        }
                        DialogUtil.dismissLoading();
                        if (baseResult != null) {
                            if (baseResult.getCode() == 0) {
                                refreshBindState();
                            } else {
                                ToastUtil.show(baseResult.getMessage());
                            }
                        } else {
                            ToastUtil.showResult("绑定失败", false);
                        }
                    }
                });
    }

    /**
     * Checks connectivity first and then that WeChat is installed. Each failure shows a toast and
     * stops before requestWechatAuth.
     */
    private void startWechatBind() {
        if (!CaldanorNetUtil.isNetworkAvailable(this)) {
            ToastUtil.showResult("设备当前未联网，请检查网络设置", false);
            return;
        }
        if (!wechatApi.isWechatInstalled()) {
            ToastUtil.showResult(getString(R.string.not_install_wechat_str), false);
            return;
        }
        wechatApi.requestWechatAuth();
    }
}
