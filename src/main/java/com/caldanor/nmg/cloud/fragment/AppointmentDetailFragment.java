/*
 * Shows one appointment record fetched by its register id and lets the user act on it according to
 * the record's status. initView reads the id from the arguments set by newInstance.
 * loadRegistrationRecord then posts the id as a JSON body and, on a 200 code, stores the returned
 * record and fills the views through showRegistrationRecord. The stored record is shared state:
 * onClick reads its status to choose between opening or returning to a payment or doctor-filter
 * screen and cancelling. A successful cancel replaces the record, redraws it, and hands it to the
 * registration-record fragment in the host back stack.
 */
package com.caldanor.nmg.cloud.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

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

public class AppointmentDetailFragment extends BaseFragment {

    /**
     * Last record received from the server; null until a load or cancel succeeds with a 200 code.
     * While it is null, showRegistrationRecord draws nothing and onClick ignores the operation
     * button.
     */
    private RegistrationRecordBean registrationRecord;
    /**
     * Id read from the arguments; stays null when there are no arguments and is an empty string
     * when the key is missing. Both the load and the cancel request send this value, not the id
     * held inside the record.
     */
    private String registerId;

    @BindView(R.id.root_layout)
    ConstraintLayout rootLayout;

    @BindView(R.id.tv_left_title)
    public TextView tvTitle;

    @BindView(R.id.tv_status_name)
    TextView tvStatusName;

    @BindView(R.id.tv_status_tips)
    TextView tvStatusTip;

    @BindView(R.id.tv_fee)
    TextView tvFee;

    @BindView(R.id.tv_patient)
    TextView tvPatient;

    @BindView(R.id.tv_doctor)
    TextView tvDoctor;

    @BindView(R.id.tv_date)
    TextView tvDate;

    @BindView(R.id.tv_time)
    TextView tvTime;

    @BindView(R.id.tv_department)
    TextView tvDepartment;

    @BindView(R.id.tv_hospital)
    TextView tvHospital;

    /**
     * Background behind the operation button; it is hidden together with the button when the
     * status has no action text.
     */
    @BindView(R.id.bottom_bg)
    View tvBottomBg;

    @BindView(R.id.tv_operation)
    TextView tvOperation;


    /**
     * Stores the id under the "registerId" key, which initView reads back; the two keys must stay
     * equal.
     */
    public static AppointmentDetailFragment newInstance(String registerId) {
        AppointmentDetailFragment fragment = new AppointmentDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString("registerId", registerId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_appointment_detail;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // Pushes the content below the status bar by padding the root view by the bar's height.
        rootLayout.setPadding(0, ImmersionBar.getStatusBarHeight(this), 0, 0);
        tvTitle.setText("预约详情");
        Bundle bundle = getArguments();
        if (bundle != null) {
            registerId = bundle.getString("registerId", "");
        }
        // The request starts only after registerId is set, so the body carries the argument value.
        loadRegistrationRecord();
    }

    /**
     * Shows the loading dialog before subscribing, and each callback dismisses it unless the
     * early-return guard fires. The call runs on the io scheduler and results arrive on the main
     * thread, so the callbacks can touch views.
     */
    private void loadRegistrationRecord() {
        DialogUtil.showLoading(activity);
        RetrofitManager.getInstance().create(activity, ApiService.class).createRegistration(buildLoadRequestBody(registerId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<BaseCloudBean<RegistrationRecordBean>>() {
                    @Override
                    public void onFailure(ApiException e) {
                        // Skips all UI work only when the activity is null and the fragment is
                        // detached at the same time; in that case the loading dialog is left
                        // showing.
                        if (null == activity && isDetached()) {
                            return;
                        }
                        DialogUtil.dismissLoading();
                        // Falls back to a fixed failure text when the exception carries no
                        // message.
                        ToastUtil.show(StringUtil.isEmpty(e.msg) ? "加载失败" : e.msg, false);
                    }

                    @Override
                    public void onSuccess(BaseCloudBean<RegistrationRecordBean> registrationRecordBaseCloudBean) {
                        if (null == activity && isDetached()) {
                            return;
                        }
                        DialogUtil.dismissLoading();
                        String msg = registrationRecordBaseCloudBean.getMsg();
                        // Only code 200 counts as success; any other code keeps the previous
                        // record and shows the server message or the fallback text.
                        if (registrationRecordBaseCloudBean.getCode() == 200) {
                            registrationRecord = registrationRecordBaseCloudBean.getData();
                            showRegistrationRecord();
                        } else {
                            ToastUtil.show(StringUtil.isEmpty(msg) ? "加载失败" : msg, false);
                        }
                    }
                });
    }

    /**
     * Fills every detail view from the record and changes nothing when it is null. Missing strings
     * become empty through nullToEmpty. The patient line joins name and id card with one space, so
     * "A" and "123" give "A 123".
     */
    private void showRegistrationRecord() {
        if (null != registrationRecord) {
            tvStatusName.setText(StatusText.appointmentStatusText(registrationRecord.getStatus()));
            tvStatusTip.setText(StatusText.appointmentTipText(registrationRecord.getStatus()));
            // The fee gets the yuan sign as a prefix through withPrefix; the value 13 is passed to
            // it as given.
            tvFee.setText(StringUtil.withPrefix(StringUtil.nullToEmpty(registrationRecord.getFee()), "￥", 13));
            tvPatient.setText(StringUtil.nullToEmpty(registrationRecord.getRealName()) + " " + StringUtil.nullToEmpty(registrationRecord.getIdCard()));
            tvDoctor.setText(StringUtil.nullToEmpty(registrationRecord.getEmployeeName()));
            tvDate.setText(StringUtil.nullToEmpty(registrationRecord.getClinicDate()));
            tvTime.setText(StringUtil.nullToEmpty(registrationRecord.getClinicTime()));
            tvDepartment.setText(StringUtil.nullToEmpty(registrationRecord.getDepartmentName()));
            tvHospital.setText(StringUtil.nullToEmpty(registrationRecord.getOrgName()));
            // Statuses without action text hide both the button and its background. Nothing in
            // this class makes them visible again once they are hidden.
            String actionText = StatusText.payActionText(registrationRecord.getStatus());
            if (!StringUtil.isEmpty(actionText)) {
                tvOperation.setText(actionText);
            } else {
                tvBottomBg.setVisibility(View.GONE);
                tvOperation.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds a body of the form {"registerId": id}. A null id removes the key, so the body becomes
     * {}. The catch only logs the exception.
     */
    public RequestBody buildLoadRequestBody(String registerId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("registerId", registerId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
    }

    /**
     * Builds the same {"registerId": id} body as buildLoadRequestBody; cancelRegistration uses it
     * for the cancel call.
     */
    public RequestBody buildCancelRequestBody(String registerId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("registerId", registerId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
    }

    /**
     * The back id comes from com.caldanor.baotou.R and the operation id from com.caldanor.nmg.R. Both
     * must resolve to ids in this layout.
     */
    @OnClick({com.caldanor.baotou.R.id.back, R.id.tv_operation})
    public void onClick(View v) {
        switch (v.getId()) {
            case com.caldanor.baotou.R.id.back:
                FragmentUtils.popBackStack(getHostFragmentManager());
                break;
            case R.id.tv_operation:
                // The operation button does nothing until a record has loaded.
                if (null == registrationRecord) {
                    break;
                }
                String status = registrationRecord.getStatus();
                if (!StringUtil.isEmpty(status)) {
                    switch (status) {
                        // Status "1": if a payment fragment is already registered in the host
                        // manager, pop back to it (flag 0 keeps that entry on the stack).
                        // Otherwise add a new one for this record's id to the back stack.
                        case "1":
                            if (getHostFragmentManager().findFragmentByTag(PaymentDetailFragment.class.getSimpleName()) instanceof PaymentDetailFragment) {
                                getHostFragmentManager().popBackStack(PaymentDetailFragment.class.getSimpleName(), 0);
                            } else {
                                FragmentUtils.addFragment(R.id.container, getHostFragmentManager(), PaymentDetailFragment.newInstance(registrationRecord.getRegisterId()), PaymentDetailFragment.class.getSimpleName(), true);
                            }
                            break;
                        // Statuses "2" and "13" both cancel, using the argument id.
                        case "2":
                            cancelRegistration(registerId);
                            break;
                        // These five statuses open the doctor-filter screen for the record's
                        // consult org id. An existing one is reused by popping back to it.
                        case "11":
                        case "12":
                        case "14":
                        case "15":
                        case "16":
                            if (getHostFragmentManager().findFragmentByTag(CloudOfficeDoctorFilterFragment.class.getSimpleName()) instanceof CloudOfficeDoctorFilterFragment) {
                                getHostFragmentManager().popBackStack(CloudOfficeDoctorFilterFragment.class.getSimpleName(), 0);
                            } else {
                                FragmentUtils.addFragment(R.id.container, getHostFragmentManager(), CloudOfficeDoctorFilterFragment.newInstance(registrationRecord.getConsultOrgId()), CloudOfficeDoctorFilterFragment.class.getSimpleName(), true);
                            }
                            break;
                        case "13":
                            cancelRegistration(registerId);
                            break;
                        // Any other status, like an empty one, leaves the screen unchanged.
                        default:
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Follows the same loading-dialog and guard pattern as loadRegistrationRecord, but calls the
     * cancel endpoint. On a 200 code it shows a success toast, replaces the stored record with the
     * returned one and redraws. It then passes the new record to the fragment found under
     * CloudOfficeRegistrationRecordFragment's simple name, and the cast assumes that tag belongs
     * to that class.
     */
    private void cancelRegistration(final String registerId) {
        DialogUtil.showLoading(activity);
        RetrofitManager.getInstance().create(activity, ApiService.class).cancelRegistration(buildCancelRequestBody(registerId)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<BaseCloudBean<RegistrationRecordBean>>() {
                    @Override
                    public void onFailure(ApiException e) {
                        if (null == activity && isDetached()) {
                            return;
                        }
                        DialogUtil.dismissLoading();
                        ToastUtil.show(StringUtil.isEmpty(e.msg) ? "取消异常" : e.msg, false);
                    }

                    @Override
                    public void onSuccess(BaseCloudBean<RegistrationRecordBean> registrationRecordBaseCloudBean) {
                        if (null == activity && isDetached()) {
                            return;
                        }
                        DialogUtil.dismissLoading();
                        String msg = registrationRecordBaseCloudBean.getMsg();
                        if (registrationRecordBaseCloudBean.getCode() == 200) {
                            ToastUtil.show(StringUtil.isEmpty(msg) ? "取消成功" : msg, true);

                            registrationRecord = registrationRecordBaseCloudBean.getData();
                            showRegistrationRecord();

                            CloudOfficeRegistrationRecordFragment fragment = (CloudOfficeRegistrationRecordFragment) getHostFragmentManager().findFragmentByTag(CloudOfficeRegistrationRecordFragment.class.getSimpleName());
                            fragment.updateRecord(registrationRecord);
                        } else {
                            ToastUtil.show(StringUtil.isEmpty(msg) ? "取消失败" : msg, false);
                        }
                    }
                });
    }
}
