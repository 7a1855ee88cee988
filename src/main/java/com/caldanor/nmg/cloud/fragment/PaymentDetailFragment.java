/*
 * Loads one registration by the id in the arguments, fills the detail views from it, and offers
 * payment only while its status is "1". initView reads registerId before the first load because
 * buildBody sends it in both requests. Paying calls pay(), and its result, success or not,
 * triggers a reload. A reload that follows a successful payment also pushes the fresh record into
 * the open CloudOfficeRegistrationRecordFragment, found by its simple class name as tag.
 * registrationRecord is the state shared by loading, showing and the pay click.
 */
package com.caldanor.nmg.cloud.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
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
import com.caldanor.nmg.cloud.bean.RegistrationRecordBean;
import com.caldanor.nmg.cloud.status.StatusText;
import com.caldanor.nmg.util.DialogUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pays one registration (registerId): shows what is paid for and the fee, and 立即支付 pays it
 * through the consult pay endpoint (no payment service is attached: the server marks the
 * registration paid). The registration records, when open, show the new status.
 */
public class PaymentDetailFragment extends BaseFragment {

    @BindView(R.id.root_layout)
    ConstraintLayout rootLayout;

    @BindView(R.id.tv_left_title)
    TextView tvTitle;

    @BindView(R.id.tv_status_tips)
    TextView tvStatusTip;

    @BindView(R.id.tv_hospital)
    TextView tvHospital;

    @BindView(R.id.tv_department)
    TextView tvDepartment;

    @BindView(R.id.tv_doctor)
    TextView tvDoctor;

    @BindView(R.id.tv_patient)
    TextView tvPatient;

    @BindView(R.id.tv_clinic_time)
    TextView tvClinicTime;

    @BindView(R.id.tv_fee)
    TextView tvFee;

    @BindView(R.id.tv_pay)
    TextView tvPay;

    /**
     * Set from the arguments in initView; it stays null if the fragment has no arguments, and then
     * buildBody sends a body without the key, because JSONObject.put drops a null value.
     */
    private String registerId;
    /**
     * Latest record from the server; it is null until the first load succeeds, and while null the
     * pay click does nothing.
     */
    private RegistrationRecordBean registrationRecord;

    /**
     * Puts registerId into the arguments under the same key that initView reads, so the id comes
     * back when the fragment is recreated from its arguments.
     */
    public static PaymentDetailFragment newInstance(String registerId) {
        PaymentDetailFragment fragment = new PaymentDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString("registerId", registerId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_payment_detail;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // Top padding equal to the status bar height keeps the layout from starting under the
        // status bar.
        rootLayout.setPadding(0, ImmersionBar.getStatusBarHeight(this), 0, 0);
        tvTitle.setText("支付详情");
        Bundle bundle = getArguments();
        if (bundle != null) {
            registerId = bundle.getString("registerId", "");
        }
        loadRegistrationRecord(false);
    }

    /**
     * Loads the registration; after a payment (paid true) the records page gets the new state.
     */
    @SuppressLint("CheckResult")
    private void loadRegistrationRecord(boolean paid) {
        // Both callbacks dismiss the loading dialog before their null checks, so the dialog is
        // dismissed even when the views are gone.
        DialogUtil.showLoading(activity);
        RetrofitManager.getInstance().create(activity, ApiService.class)
                .createRegistration(buildBody(registerId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<BaseCloudBean<RegistrationRecordBean>>() {
                    @Override
                    public void onFailure(ApiException e) {
                        DialogUtil.dismissLoading();
                        // Returns without touching any view when activity or tvPay is already
                        // null.
                        if (null == activity || tvPay == null) {
                            return;
                        }
                        ToastUtil.show(StringUtil.isEmpty(e.msg) ? "加载失败" : e.msg, false);
                    }

                    @Override
                    public void onSuccess(BaseCloudBean<RegistrationRecordBean> model) {
                        DialogUtil.dismissLoading();
                        if (null == activity || tvPay == null) {
                            return;
                        }
                        // A response counts only with code 200 and data present; any other code,
                        // or 200 with no data, shows the server message or 加载失败.
                        if (model.getCode() == 200 && model.getData() != null) {
                            registrationRecord = model.getData();
                            showRegistrationRecord();
                            if (paid) {
                                // The records page is looked up by its simple class name as tag;
                                // when it is not in the host fragment manager, nothing is updated.
                                Fragment fragment = getHostFragmentManager().findFragmentByTag(CloudOfficeRegistrationRecordFragment.class.getSimpleName());
                                if (fragment instanceof CloudOfficeRegistrationRecordFragment) {
                                    ((CloudOfficeRegistrationRecordFragment) fragment).updateRecord(registrationRecord);
                                }
                            }
                        } else {
                            ToastUtil.show(StringUtil.isEmpty(model.getMsg()) ? "加载失败" : model.getMsg(), false);
                        }
                    }
                });
    }

    private void showRegistrationRecord() {
        tvStatusTip.setText(StatusText.appointmentTipText(registrationRecord.getStatus()));
        tvHospital.setText(StringUtil.nullToEmpty(registrationRecord.getOrgName()));
        tvDepartment.setText(StringUtil.nullToEmpty(registrationRecord.getDepartmentName()));
        tvDoctor.setText(StringUtil.nullToEmpty(registrationRecord.getEmployeeName()));
        tvPatient.setText(StringUtil.nullToEmpty(registrationRecord.getRealName()));
        // Date and time are joined by a space; when both are null the view shows a single space.
        tvClinicTime.setText(StringUtil.nullToEmpty(registrationRecord.getClinicDate()) + " "
                + StringUtil.nullToEmpty(registrationRecord.getClinicTime()));
        // The fee is shown as returned after the ￥ sign: a fee of "25.00" gives ￥25.00, and a null
        // fee gives just ￥.
        tvFee.setText("￥" + StringUtil.nullToEmpty(registrationRecord.getFee()));
        // Only a registration waiting for payment (status 1) can be paid.
        if ("1".equals(registrationRecord.getStatus())) {
            tvPay.setVisibility(View.VISIBLE);
            tvPay.setText("立即支付");
        } else {
            // GONE rather than INVISIBLE, so the button takes no space for any status other than
            // "1".
            tvPay.setVisibility(View.GONE);
        }
    }

    @OnClick({R.id.back, R.id.tv_pay})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                FragmentUtils.popBackStack(getHostFragmentManager());
                break;
            case R.id.tv_pay:
                // Rechecks the status, since registrationRecord may be null before the first load
                // or may have changed after a reload.
                if (null != registrationRecord && "1".equals(registrationRecord.getStatus())) {
                    pay();
                }
                break;
            default:
                break;
        }
    }

    @SuppressLint("CheckResult")
    private void pay() {
        DialogUtil.showLoading(activity);
        // createH5Pay takes the same registerId body as the load; only the code and message of its
        // result are read, not the String data.
        RetrofitManager.getInstance().create(activity, ApiService.class)
                .createH5Pay(buildBody(registerId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<BaseCloudBean<String>>() {
                    @Override
                    public void onFailure(ApiException e) {
                        DialogUtil.dismissLoading();
                        if (null == activity) {
                            return;
                        }
                        ToastUtil.show(StringUtil.isEmpty(e.msg) ? "支付失败" : e.msg, false);
                    }

                    @Override
                    public void onSuccess(BaseCloudBean<String> model) {
                        DialogUtil.dismissLoading();
                        if (null == activity || tvPay == null) {
                            return;
                        }
                        // Code 200 alone counts as paid, and it is also what tells the reload to
                        // update the records page.
                        if (model.getCode() == 200) {
                            ToastUtil.show(StringUtil.isEmpty(model.getMsg()) ? "支付成功" : model.getMsg(), true);
                        } else {
                            ToastUtil.show(StringUtil.isEmpty(model.getMsg()) ? "支付失败" : model.getMsg(), false);
                        }
                        // Either way the registration's status is shown as the server now has it.
                        loadRegistrationRecord(model.getCode() == 200);
                    }
                });
    }

    /**
     * Builds the {"registerId": ...} JSON body that both requests post; the catch only prints the
     * stack trace, and the body then holds whatever the object already has.
     */
    private RequestBody buildBody(String registerId) {
        JSONObject json = new JSONObject();
        try {
            json.put("registerId", registerId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), json.toString());
    }
}
