/*
 * Shows the user's real-name identity with the ID card masked, a customer-service number that
 * opens the dialer, and a link to revoke authentication. Identity values come from intent extras.
 * For "SELF", which is the default when no relation type is given, they are replaced by the
 * persisted values. When both persisted values are empty, they are fetched from the server, cached
 * and shown again. Revoking asks for confirmation, checks the network and calls offRealUser. On
 * success it clears the persisted identity keys, posts EventMessage 16 and finishes.
 */
package com.caldanor.nmg.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import butterknife.BindView;

import com.caldanor.core.base.BaseObserver;
import com.caldanor.core.network.retrofit.RetrofitManager;
import com.caldanor.core.event.EventMessage;
import com.caldanor.core.network.retrofit.exeception.ApiException;
import com.caldanor.core.util.CaldanorNetUtil;
import com.caldanor.core.util.KeyValueLogger;
import com.caldanor.core.util.SpanUtil;
import com.caldanor.core.util.StringUtil;
import com.caldanor.core.util.ToastUtil;
import com.caldanor.nmg.R;
import com.caldanor.nmg.api.ApiService;
import com.caldanor.nmg.base.BaseActivity;
import com.caldanor.nmg.bean.BaseResult;
import com.caldanor.nmg.bean.UserAuthInfoBean;
import com.caldanor.nmg.ui.dialogfragment.CommonDialogFragment;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;

public class AuthPassActivity extends BaseActivity {
    @BindView(R.id.tv_real_name)
    TextView tvRealName;
    @BindView(R.id.tv_id_card)
    TextView tvIdCard;
    @BindView(R.id.tv_tel)
    TextView tvTel;
    @BindView(R.id.tv_revoke_real_auth)
    TextView tvRevokeRealAuth;

    private String realName;
    private String idCard;
    /**
     * Relation type from the intent; empty or missing becomes "SELF".
     */
    private String relationType;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_auth_pass;
    }

    @Override
    protected void initView(Bundle bundle) {
        //取出准备实名认证的身份信息
        Intent intent = getIntent();
        if (intent != null) {
            realName = intent.getStringExtra("realName");
            idCard = intent.getStringExtra("idCard");
            relationType = intent.getStringExtra("relationType");
        }
        //若无实名认证身份类别，则默认是实名认证本人
        if (StringUtil.isEmpty(relationType)) relationType = "SELF";
        //如果是实名认证本人
        if (relationType.equals("SELF")) {
            // For "SELF", any name and ID card passed in the intent are discarded in favour of the
            // stored values.
            realName = (String) KeyValueLogger.get("ownusername", "");
            idCard = (String) KeyValueLogger.get("ownusercardid", "");
            // The fetch runs only when both values are empty; if just one is missing, the page
            // shows the other as it is.
            if (StringUtil.isEmpty(realName) && StringUtil.isEmpty(idCard)) {
                loadUserAuthInfo();
            }
        }
        setTitle("实名认证");

        // Runs at once with whatever is known; a fetch started above calls it again when its
        // result arrives.
        showUserInfo();

        String tel = "400-000-0000";
        String mTitle = "用户实名认证后将不能修改，如有问题请联系客服\n客服电话:" + tel;
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call
        // itself.
        SpanUtil.setClickableText(tvTel, mTitle, new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                Uri data = Uri.parse("tel:" + tel);
                intent.setData(data);
                startActivity(intent);
            }
        }, getResources().getColor(R.color.color_F18110), "4", "7");

        String revokeTitle = getString(R.string.revoke_real_auth_str);
        String revokeDesc = getString(R.string.revoke_real_auth_desc);
        String highLightRevoke = getString(R.string.revoke_real_auth_desc_high_light_str);
        // The whole revoke title is the clickable text. Confirming in the dialog is the only path
        // to revokeRealAuth.
        SpanUtil.setClickableSpan(tvRevokeRealAuth, revokeTitle, revokeTitle, true, new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                CommonDialogFragment.Builder builder = CommonDialogFragment.newBuilder();
                builder.setHighlightContent(true, revokeDesc, highLightRevoke);
                builder.setShowCancel(true);
                builder.setContentGravity(Gravity.LEFT);
                builder.setTitle(getString(R.string.revoke_real_auth_str) + "?");
                builder.setConfirmText(getString(R.string.confirm_revoke_str));
                builder.setCancelText(getString(R.string.i_think_str));
                builder.setOnConfirmListener(() -> revokeRealAuth());
                CommonDialogFragment dialog = builder.build();
                dialog.showDialog(AuthPassActivity.this);
            }
        }, getResources().getColor(R.color.color_666666));
    }

    private void loadUserAuthInfo() {
        String userId = (String) KeyValueLogger.get("ownuserid", "");
        // The user id only gates the request; getUserAuthInfo is called without it.
        if (StringUtil.isEmpty(userId)) return;
        RetrofitManager.getInstance().createService(this, ApiService.class)
                .getUserAuthInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<BaseResult<UserAuthInfoBean>>() {
                    @Override
                    public void onFailure(ApiException e) {
                        if (isFinishing()) return;
                    }

                    @Override
                    public void onSuccess(BaseResult<UserAuthInfoBean> result) {
                        // Results arriving after the activity starts finishing are dropped, so no
                        // views of a closing page are updated.
                        if (isFinishing()) return;
                        if (result.getCode() == 0) {
                            UserAuthInfoBean item = result.getItem();
                            if (item != null) {
                                idCard = item.getIdCard();
                                realName = item.getRealName();
                                // Values are cached only when both are present; a partial answer
                                // is still shown but not stored.
                                if (!StringUtil.isEmpty(idCard) && !StringUtil.isEmpty(realName)) {
                                    KeyValueLogger.put("ownusercardid", idCard);
                                    KeyValueLogger.put("ownusername", realName);
                                }
                                showUserInfo();
                            }
                        }
                    }
                });
    }

    /**
     * Masks the ID card to its first and last two characters around twelve asterisks. For example,
     * "110101199001011234" becomes "11************34". This needs at least two characters. Empty
     * values leave the current text untouched.
     */
    public void showUserInfo() {
        if (!StringUtil.isEmpty(idCard)) {
            String start = idCard.substring(0, 2);
            String end = idCard.substring(idCard.length() - 2);
            tvIdCard.setText(start + "************" + end);
        }
        if (!StringUtil.isEmpty(realName)) {
            tvRealName.setText(realName);
        }
    }

    private void revokeRealAuth() {
        // With no network, the user gets a toast and no request is sent.
        if (!CaldanorNetUtil.isNetworkAvailable(this)) {
            ToastUtil.showText(R.string.network_error);
            return;
        }
        RetrofitManager.getInstance().createService(this, ApiService.class)
                .offRealUser()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<BaseResult<Boolean>>() {
                    @Override
                    public void onFailure(ApiException e) {
                        if (isFinishing()) return;
                    }

                    @Override
                    public void onSuccess(BaseResult<Boolean> result) {
                        if (isFinishing()) return;
                        if (result.getCode() == 0) {
                            boolean logOutResult = result.getItem();
                            // The fallback message is used only when the item is false.
                            String message = result.getMessage();
                            if (StringUtil.isEmpty(message)) {
                                message = "撤销实名认证失败";
                            }
                            // Clearing "isrealauth" makes AuthHealthInfoActivity show its state-0
                            // prompt on the next visit.
                            if (logOutResult) {
                                KeyValueLogger.put("ownusercardid", "");
                                KeyValueLogger.put("ownusername", "");
                                KeyValueLogger.put("user_name", "");
                                KeyValueLogger.put("usercardid", "");
                                KeyValueLogger.put("isrealauth", false);
                                KeyValueLogger.put("isHealthPwd", false);
                                ToastUtil.showMessage("撤销实名认证成功", true);
                                // Subscribers learn of the revoke through code 16 before this page
                                // closes.
                                EventBus.getDefault().post(new EventMessage<>(16));
                                finish();
                            } else {
                                ToastUtil.showMessage(message, false);
                            }
                        }
                    }
                });

    }

    @Override
    protected boolean isRegisterEventBus() {
        // This page only posts to EventBus and never subscribes.
        return false;
    }
}
