/*
 * Shows a doctor's profile, loaded for a given doctor and schedule date, and starts a
 * video-consult booking from it. initView takes both ids from the arguments, sets fixed price
 * texts and calls loadDoctor. On a 200 code, loadDoctor stores the doctor and fills the views.
 * onClick depends on that stored doctor: the video button opens a date-filter dialog for the
 * doctor, and choosing a slot adds the allergy-history screen for the returned register id.
 */
package com.caldanor.nmg.cloud.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.gyf.immersionbar.ImmersionBar;
import com.caldanor.baotou.R;
import com.caldanor.core.base.BaseObserver;
import com.caldanor.core.network.retrofit.RetrofitManager;
import com.caldanor.core.glide.ImageLoader;
import com.caldanor.core.network.retrofit.exeception.ApiException;
import com.caldanor.core.util.FragmentUtils;
import com.caldanor.core.util.StringUtil;
import com.caldanor.core.util.ToastUtil;
import com.caldanor.nmg.api.ApiService;
import com.caldanor.nmg.base.BaseFragment;
import com.caldanor.nmg.cloud.bean.BaseCloudBean;
import com.caldanor.nmg.cloud.bean.CloudOrderInfo;
import com.caldanor.nmg.cloud.bean.DoctorBean;
import com.caldanor.nmg.cloud.dialog.CloudOfficeDateFilterFragment;
import com.caldanor.nmg.util.CircleImageView;
import com.caldanor.nmg.util.DialogUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class CloudOfficeDoctorDetailFragment extends BaseFragment {

    /**
     * Bound from com.caldanor.baotou.R, the same id the onClick switch tests.
     */
    @BindView(R.id.back)
    ImageView back;

    @BindView(com.caldanor.nmg.R.id.iv_header)
    CircleImageView ivHeader;

    @BindView(com.caldanor.nmg.R.id.tv_doctor_name)
    TextView tvDoctorName;

    @BindView(com.caldanor.nmg.R.id.tv_professional_title)
    TextView tvProfessionalTitle;

    @BindView(com.caldanor.nmg.R.id.tv_department_name)
    TextView tvDepartmentName;

    @BindView(com.caldanor.nmg.R.id.tv_alias_name)
    TextView tvAliasName;

    @BindView(com.caldanor.nmg.R.id.tv_hospital_name)
    TextView tvHospitalName;

    @BindView(com.caldanor.nmg.R.id.tv_hospital_level)
    TextView tvHospitalLevel;

    @BindView(com.caldanor.nmg.R.id.tv_special_skill)
    TextView tvSpecialSkill;

    @BindView(com.caldanor.nmg.R.id.tv_desc)
    TextView tvDesc;

    @BindView(com.caldanor.nmg.R.id.tv_video_price)
    TextView tvVideoPrice;

    @BindView(com.caldanor.nmg.R.id.tv_pic_price)
    TextView tvPicPrice;

    @BindView(com.caldanor.nmg.R.id.to_video_consult)
    TextView toVideoConsult;

    @BindView(com.caldanor.nmg.R.id.to_pic_consult)
    TextView toPicConsult;

    /**
     * 医生编号
     */
    private String consultEmployeeId;
    /**
     * Schedule date id sent with the doctor id in the detail request; null when the arguments lack
     * it.
     */
    private String scheduleDateId;

    /**
     * Doctor from the last successful load; null until then, and the video button is ignored while
     * it is null.
     */
    private DoctorBean doctor;

    /**
     * Stored under the key spelled "schedueDateId", and initView reads it with the same spelling,
     * so both places must change together.
     */
    public static CloudOfficeDoctorDetailFragment newInstance(String consultEmployeeId, String scheduleDateId) {
        CloudOfficeDoctorDetailFragment fragment = new CloudOfficeDoctorDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString("consultEmployeeId", consultEmployeeId);
        bundle.putString("schedueDateId", scheduleDateId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return com.caldanor.nmg.R.layout.fragment_cloud_office_doctor_detail;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {

        // Moves the back button below the status bar by setting its top margin to the bar's
        // height, changing the existing layout params object in place.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) back.getLayoutParams();
        params.topMargin = ImmersionBar.getStatusBarHeight(this);


        Bundle data = getArguments();
        if (data != null) {
            consultEmployeeId = data.getString("consultEmployeeId");
            scheduleDateId = data.getString("schedueDateId");
        }

        // Prices are fixed strings here and do not come from the loaded doctor.
        tvPicPrice.setText("￥1.0元/次");
        tvVideoPrice.setText("￥10元/15分钟");


        loadDoctor();
    }

    /**
     * Shows the loading dialog, requests the doctor on the io scheduler and handles the reply on
     * the main thread. Each callback dismisses the dialog unless the activity is null and the
     * fragment detached. Failures and codes other than 200 show the server message or a fixed
     * fallback text.
     */
    private void loadDoctor() {
        DialogUtil.showLoading(activity);
        RetrofitManager.getInstance().create(activity, ApiService.class).getDoctorDetail(consultEmployeeId, scheduleDateId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<BaseCloudBean<DoctorBean>>() {
                    @Override
                    public void onFailure(ApiException e) {
                        if (null == activity && isDetached()) {
                            return;
                        }
                        DialogUtil.dismissLoading();
                        ToastUtil.show(StringUtil.isEmpty(e.msg) ? "加载失败" : e.msg, false);
                    }

                    @Override
                    public void onSuccess(BaseCloudBean<DoctorBean> doctorBaseCloudBean) {
                        if (null == activity && isDetached()) {
                            return;
                        }
                        DialogUtil.dismissLoading();
                        String msg = doctorBaseCloudBean.getMsg();
                        if (doctorBaseCloudBean.getCode() == 200) {
                            // Only a 200 code replaces the stored doctor; on other codes the
                            // previous value stays.
                            doctor = doctorBaseCloudBean.getData();
                            showDoctor();
                        } else {
                            ToastUtil.show(StringUtil.isEmpty(msg) ? "加载失败" : msg, false);
                        }
                    }
                });
    }

    /**
     * Missing strings become empty. The alias is wrapped in brackets even when it is empty, which
     * leaves just the two bracket characters. ImageLoader gets the default doctor icon together
     * with the picture.
     */
    private void showDoctor() {
        if (null != doctor) {
            ImageLoader.load(activity, doctor.getPicture(), com.caldanor.nmg.R.drawable.cloud_doctor_default_icon, ivHeader);
            tvDoctorName.setText(StringUtil.nullToEmpty(doctor.getEmployeeName()));
            tvProfessionalTitle.setText(StringUtil.nullToEmpty(doctor.getTitleName()));
            tvDepartmentName.setText(StringUtil.nullToEmpty(doctor.getDepartmentName()));
            tvAliasName.setText("【" + StringUtil.nullToEmpty(doctor.getConsultDeptName()) + "】");
            tvHospitalName.setText(StringUtil.nullToEmpty(doctor.getOrgName()));
            tvHospitalLevel.setText(StringUtil.nullToEmpty(doctor.getOrgGradeLevel()));
            tvDesc.setText(StringUtil.nullToEmpty(doctor.getIntroduction()));
            tvSpecialSkill.setText(StringUtil.nullToEmpty(doctor.getSpecialSkill()));
        }
    }

    @OnClick({R.id.back, com.caldanor.nmg.R.id.to_video_consult, com.caldanor.nmg.R.id.to_pic_consult})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                FragmentUtils.popBackStack(getHostFragmentManager());
                break;
            case com.caldanor.nmg.R.id.to_video_consult:
                if (null == doctor) {
                    break;
                }
                // The builder is keyed by the consult employee id from the loaded doctor, not by
                // the argument id.
                CloudOfficeDateFilterFragment.DateFilter dateFilter = CloudOfficeDateFilterFragment.newBuilder(doctor.getConsultEmployeeId());
                dateFilter.setVideoConsult(true);
                // When a slot is chosen, the allergy-history fragment for the chosen order's
                // register id is added to the container and to the back stack.
                dateFilter.setOnSelectListener((CloudOrderInfo info) -> FragmentUtils.addFragment(com.caldanor.nmg.R.id.container, getHostFragmentManager(), AllergyHistoryFragment.newInstance(info.getRegisterId()), AllergyHistoryFragment.class.getSimpleName(), true));
                // The listener is set before build, so the built dialog carries it when shown.
                dateFilter.build().showDialog(activity);
                break;
        }
    }
}
