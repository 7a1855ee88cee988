package com.caldanor.nmg.ui.activity;

import android.os.Bundle;
import android.view.View;

import butterknife.OnClick;

import com.caldanor.core.base.BaseObserver;
import com.caldanor.core.event.EventMessage;
import com.caldanor.core.network.retrofit.RetrofitManager;
import com.caldanor.core.network.retrofit.exeception.ApiException;
import com.caldanor.core.util.FragmentUtils;
import com.caldanor.core.util.KeyValueLogger;
import com.caldanor.core.util.StringUtil;
import com.caldanor.core.util.ToastUtil;
import com.caldanor.nmg.R;
import com.caldanor.nmg.api.ApiService;
import com.caldanor.nmg.base.BaseActivity;
import com.caldanor.nmg.bean.BaseResult;
import com.caldanor.nmg.ui.fragment.VerifyCodeFragment;
import com.caldanor.nmg.util.DialogUtil;

import org.greenrobot.eventbus.EventBus;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 注销账号. Shows what cancelling means; 申请注销 opens VerifyCodeFragment type 7, which sends a code
 * to the signed-in phone and hands the typed code and its token back through cancelAccount.
 */
public class CancellationAccountActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_cancellation_account;
    }

    @Override
    protected boolean isRegisterEventBus() {
        return false;
    }

    @OnClick({R.id.iv_back, R.id.tv_apply_cancel})
    void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_apply_cancel:
                // Back on the code step pops it and returns to this notice.
                FragmentUtils.addFragment(R.id.container, getSupportFragmentManager(),
                        VerifyCodeFragment.newInstance(7, KeyValueLogger.get("ownusermobile", "").toString()), true);
                break;
        }
    }

    /**
     * Cancels the account with the code the user typed and the token of the code sent. On success
     * everything stored is cleared, event 2 (signed out) and event 3 (closes the settings screen)
     * are posted, and this screen closes.
     */
    public void cancelAccount(String code, String token) {
        DialogUtil.showLoading(this);
        RetrofitManager.getInstance().createService(this, ApiService.class)
                .cancelUser(code, token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<BaseResult<Boolean>>() {
                    @Override
                    public void onFailure(ApiException e) {
                        if (isFinishing()) {
                            return;
                        }
                        DialogUtil.dismissLoading();
                        ToastUtil.show(e.msg);
                    }

                    @Override
                    public void onSuccess(BaseResult<Boolean> result) {
                        if (isFinishing()) {
                            return;
                        }
                        DialogUtil.dismissLoading();
                        if (result != null && result.getCode() == 0 && Boolean.TRUE.equals(result.getItem())) {
                            ToastUtil.show("账号已注销");
                            KeyValueLogger.clearAll();
                            EventBus.getDefault().post(new EventMessage<>(2));
                            EventBus.getDefault().post(new EventMessage<>(3));
                            finish();
                        } else {
                            String message = result == null ? null : result.getMessage();
                            ToastUtil.show(StringUtil.isEmpty(message) ? "注销失败" : message);
                        }
                    }
                });
    }
}
