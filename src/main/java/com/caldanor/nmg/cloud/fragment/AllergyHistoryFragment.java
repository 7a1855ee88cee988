/*
 * Collects the illness form for one registration and posts it, then moves on to payment.
 * newInstance stores registerId in the arguments, and initView reads it back after the views are
 * bound. The submit click runs saveIllness, which builds a JSON body from one radio button and two
 * text fields and posts it. On a 200 reply it either returns to a PaymentDetailFragment already on
 * the host back stack or adds a new one for the same registerId.
 */
package com.caldanor.nmg.cloud.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.OnClick;

import com.gyf.immersionbar.ImmersionBar;
import com.caldanor.core.base.BaseObserver;
import com.caldanor.core.network.retrofit.RetrofitManager;
import com.caldanor.core.network.retrofit.exeception.ApiException;
import com.caldanor.core.util.FragmentUtils;
import com.caldanor.core.util.StringUtil;
import com.caldanor.core.util.ToastUtil;
import com.caldanor.nmg.R;
import com.caldanor.nmg.api.ApiService;
import com.caldanor.nmg.base.BaseFragment;
import com.caldanor.nmg.cloud.bean.BaseCloudBean;
import com.caldanor.nmg.util.DialogUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The illness form of one registration (registerId): allergy history and a description of the
 * illness. Once saved, payment of the registration follows (PaymentDetailFragment).
 */
public class AllergyHistoryFragment extends BaseFragment {

    @BindView(R.id.root_layout)
    ConstraintLayout rootLayout;

    @BindView(R.id.tv_left_title)
    TextView tvTitle;

    /**
     * Only this button is read. When it is unchecked the form counts as no allergy, whatever the
     * other choice shows.
     */
    @BindView(R.id.rb_allergy_yes)
    RadioButton rbAllergyYes;

    /**
     * Read only while rbAllergyYes is checked; otherwise its text is ignored.
     */
    @BindView(R.id.et_allergy)
    EditText etAllergy;

    @BindView(R.id.et_illness)
    EditText etIllness;

    /**
     * Filled from the arguments in initView. If it were null, saveIllness would send no registerId
     * key at all, since JSONObject.put removes a key whose value is null.
     */
    private String registerId;

    /**
     * The id travels in the arguments Bundle rather than a field, so it is still there when the
     * system recreates the fragment.
     */
    public static AllergyHistoryFragment newInstance(String registerId) {
        AllergyHistoryFragment fragment = new AllergyHistoryFragment();
        Bundle bundle = new Bundle();
        bundle.putString("registerId", registerId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_allergy_history;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // Pads the top by the status bar height so the title row is not drawn under the status
        // bar.
        rootLayout.setPadding(0, ImmersionBar.getStatusBarHeight(this), 0, 0);
        tvTitle.setText("病情描述");
        Bundle bundle = getArguments();
        if (bundle != null) {
            // getString falls back to "" when the key is missing.
            registerId = bundle.getString("registerId", "");
        }
    }

    @OnClick({R.id.back, R.id.tv_submit})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                FragmentUtils.popBackStack(getHostFragmentManager());
                break;
            case R.id.tv_submit:
                saveIllness();
                break;
            default:
                break;
        }
    }

    /**
     * Sends {"registerId", "allergy": true/false, "allergyHistory", "illnessDesc"}.
     */
    @SuppressLint("CheckResult")
    private void saveIllness() {
        JSONObject json = new JSONObject();
        try {
            json.put("registerId", registerId);
            json.put("allergy", rbAllergyYes.isChecked());
            // Example: with yes checked and " penicillin " typed, the body has allergy true and
            // allergyHistory "penicillin". With yes unchecked, it has allergy false and
            // allergyHistory "", even if the field still holds text.
            json.put("allergyHistory", rbAllergyYes.isChecked() ? etAllergy.getText().toString().trim() : "");
            json.put("illnessDesc", etIllness.getText().toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Shown before the request; each callback dismisses it first, so it closes even when the
        // activity has gone.
        DialogUtil.showLoading(activity);
        RetrofitManager.getInstance().create(activity, ApiService.class)
                .saveIllness(RequestBody.create(MediaType.parse("application/json"), json.toString()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<BaseCloudBean>() {
                    @Override
                    public void onFailure(ApiException e) {
                        DialogUtil.dismissLoading();
                        if (null == activity) {
                            return;
                        }
                        ToastUtil.show(StringUtil.isEmpty(e.msg) ? "提交失败" : e.msg, false);
                    }

                    @Override
                    public void onSuccess(BaseCloudBean model) {
                        DialogUtil.dismissLoading();
                        if (null == activity) {
                            return;
                        }
                        // A reply can arrive through onSuccess and still carry a failing code;
                        // only 200 moves on to payment.
                        if (model.getCode() == 200) {
                            // Looks for the payment page under the simple-name tag that the add
                            // below also uses.
                            Fragment fc = getHostFragmentManager().findFragmentByTag(PaymentDetailFragment.class.getSimpleName());
                            if (fc instanceof PaymentDetailFragment) {
                                // Flag 0 is not inclusive, so entries above the one named
                                // PaymentDetailFragment are popped and that entry stays. The
                                // existing payment page shows again instead of a second copy.
                                getHostFragmentManager().popBackStack(PaymentDetailFragment.class.getSimpleName(), 0);
                            } else {
                                FragmentUtils.addFragment(R.id.container, getHostFragmentManager(), PaymentDetailFragment.newInstance(registerId), PaymentDetailFragment.class.getSimpleName(), true);
                            }
                        } else {
                            ToastUtil.show(StringUtil.isEmpty(model.getMsg()) ? "提交失败" : model.getMsg(), false);
                        }
                    }
                });
    }
}
