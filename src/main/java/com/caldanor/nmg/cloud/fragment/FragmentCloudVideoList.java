/*
 * Shows two independent lists and fetches both each time the page shows: hospitals that take video
 * bookings and the user's booked video consults. Tapping a hospital starts booking in
 * CloudOfficeAppointActivity. Each consult row routes its child buttons to four actions: entering
 * the room, cancelling, the prescription and the diagnosis. The last two reuse the static helpers
 * of FragmentCloudVideo, and a successful cancel reloads only the consult list. Requests are built
 * by jsonBody as one-key JSON objects.
 */
package com.caldanor.nmg.cloud.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.caldanor.core.base.BaseObserver;
import com.caldanor.core.network.retrofit.RetrofitManager;
import com.caldanor.core.network.retrofit.exeception.ApiException;
import com.caldanor.core.util.StringUtil;
import com.caldanor.core.util.ToastUtil;
import com.caldanor.nmg.R;
import com.caldanor.nmg.api.ApiService;
import com.caldanor.nmg.base.BaseFragment;
import com.caldanor.nmg.cloud.activity.CloudOfficeAppointActivity;
import com.caldanor.nmg.cloud.adapter.CloudHospitalListAdapter;
import com.caldanor.nmg.cloud.adapter.CloudVideoListAdapter;
import com.caldanor.nmg.cloud.bean.BaseCloudBean;
import com.caldanor.nmg.cloud.bean.CloudHospitalBean;
import com.caldanor.nmg.cloud.bean.CloudVideListBean;
import com.caldanor.nmg.cloud.bean.CloudVideoSign;
import com.caldanor.nmg.cloud.bean.RegistrationRecordBean;
import com.caldanor.nmg.util.DialogUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频问诊 page: the hospitals a video consult can be booked at (tap → their doctors in
 * CloudOfficeAppointActivity) and the user's booked video consults with their actions (enter the
 * video room, cancel, prescription, diagnosis). Both lists load each time the page shows.
 */
public class FragmentCloudVideoList extends BaseFragment {

    @BindView(R.id.rv_hospital)
    RecyclerView rvHospital;

    @BindView(R.id.rv_video)
    RecyclerView rvVideo;

    @BindView(R.id.tv_video_empty)
    TextView tvVideoEmpty;

    /**
     * Both adapters are created in initView and refilled with setNewInstance; neither list keeps
     * rows from an earlier load.
     */
    private CloudHospitalListAdapter hospitalAdapter;
    private CloudVideoListAdapter videoAdapter;

    public static FragmentCloudVideoList newInstance() {
        return new FragmentCloudVideoList();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_cloud_video_list;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        hospitalAdapter = new CloudHospitalListAdapter(R.layout.cloud_hospital_item_view);
        rvHospital.setLayoutManager(new LinearLayoutManager(mContext));
        // Nested scrolling is turned off for both lists.
        rvHospital.setNestedScrollingEnabled(false);
        rvHospital.setAdapter(hospitalAdapter);
        hospitalAdapter.setOnItemClickListener((adapter, view, position) -> {
            CloudHospitalBean hospital = hospitalAdapter.getItem(position);
            // A hospital without a consultOrgId does nothing on tap, because the booking screen
            // needs that id.
            if (!StringUtil.isEmpty(hospital.getConsultOrgId())) {
                CloudOfficeAppointActivity.startBooking(mContext, hospital.getConsultOrgId());
            }
        });

        // Starts with an empty list, so the empty text stays as laid out until loadVideos answers.
        videoAdapter = new CloudVideoListAdapter(R.layout.cloud_video_item_view, new ArrayList<>());
        rvVideo.setLayoutManager(new LinearLayoutManager(mContext));
        rvVideo.setNestedScrollingEnabled(false);
        rvVideo.setAdapter(videoAdapter);
        videoAdapter.setOnItemChildClickListener((adapter, view, position) -> {
            CloudVideListBean item = videoAdapter.getItem(position);
            switch (view.getId()) {
                case R.id.tv_enter_video:
                    enterVideo(item);
                    break;
                case R.id.tv_cancel_appoint:
                    // Cancels straight away, with no confirmation step in between.
                    cancelRegistration(item.getRegisterId());
                    break;
                case R.id.tv_cloud_chufang:
                    // This fragment is passed as host, so a 201 reply adds the blank page into
                    // this fragment's host container.
                    FragmentCloudVideo.openPrescription(this, item.getRegisterId());
                    break;
                case R.id.tv_cloud_zhenduan:
                    FragmentCloudVideo.showDiagnosis(mContext, item.getDiagnosis());
                    break;
                default:
                    break;
            }
        });
    }

    @Override
    protected void onVisible() {
        super.onVisible();
        // The two requests run side by side; either one can fail and show its toast while the
        // other still fills its list.
        loadHospitals();
        loadVideos();
    }

    @SuppressLint("CheckResult")
    private void loadHospitals() {
        // Sends org_type as "", the same one-key body shape as the other requests.
        RetrofitManager.getInstance().create(mContext, ApiService.class)
                .getHospitalList(jsonBody("org_type", ""))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<BaseCloudBean<ArrayList<CloudHospitalBean>>>() {
                    @Override
                    public void onError(ApiException e) {
                        // Callbacks may land after the view is gone, so the bound list is checked
                        // before any toast or update.
                        if (mContext == null || rvHospital == null) {
                            return;
                        }
                        ToastUtil.show(StringUtil.isEmpty(e.msg) ? "加载失败" : e.msg, false);
                    }

                    @Override
                    public void onSuccess(BaseCloudBean<ArrayList<CloudHospitalBean>> model) {
                        if (mContext == null || rvHospital == null) {
                            return;
                        }
                        if (model.getCode() == 200) {
                            // Null data becomes an empty list. On a failing code the previous
                            // hospitals stay on screen.
                            hospitalAdapter.setNewInstance(model.getData() == null ? new ArrayList<>() : model.getData());
                        } else {
                            ToastUtil.show(StringUtil.isEmpty(model.getMsg()) ? "加载失败" : model.getMsg(), false);
                        }
                    }
                });
    }

    /**
     * All the user's video consults (an empty time means every date).
     */
    @SuppressLint("CheckResult")
    private void loadVideos() {
        RetrofitManager.getInstance().create(mContext, ApiService.class)
                .getVideoList(jsonBody("time", ""))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<BaseCloudBean<List<CloudVideListBean>>>() {
                    @Override
                    public void onError(ApiException e) {
                        if (mContext == null || rvVideo == null) {
                            return;
                        }
                        ToastUtil.show(StringUtil.isEmpty(e.msg) ? "加载失败" : e.msg, false);
                    }

                    @Override
                    public void onSuccess(BaseCloudBean<List<CloudVideListBean>> model) {
                        if (mContext == null || rvVideo == null) {
                            return;
                        }
                        if (model.getCode() == 200) {
                            List<CloudVideListBean> list = model.getData() == null ? new ArrayList<>() : model.getData();
                            videoAdapter.setNewInstance(list);
                            // The empty text is toggled only on a 200 reply; an error leaves both
                            // the list and the text as they were.
                            tvVideoEmpty.setVisibility(list.isEmpty() ? TextView.VISIBLE : TextView.GONE);
                        } else {
                            ToastUtil.show(StringUtil.isEmpty(model.getMsg()) ? "加载失败" : model.getMsg(), false);
                        }
                    }
                });
    }

    /**
     * Asks for the video room's signature; the app carries no video-call service, so a granted
     * room only tells the user that the call cannot be connected.
     */
    @SuppressLint("CheckResult")
    private void enterVideo(CloudVideListBean item) {
        DialogUtil.showLoading(mContext);
        RetrofitManager.getInstance().create(mContext, ApiService.class)
                .getVideoSign(item.getRegisterId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<BaseCloudBean<CloudVideoSign>>() {
                    @Override
                    public void onError(ApiException e) {
                        DialogUtil.dismissLoading();
                        // The dialog is closed before the context check, so it never stays open
                        // after the page leaves.
                        if (mContext == null) {
                            return;
                        }
                        ToastUtil.show(StringUtil.isEmpty(e.msg) ? "进入视频失败" : e.msg, false);
                    }

                    @Override
                    public void onSuccess(BaseCloudBean<CloudVideoSign> model) {
                        DialogUtil.dismissLoading();
                        if (mContext == null) {
                            return;
                        }
                        // Any 200 reply opens the same notice dialog; the signature returned in
                        // the data is not read.
                        if (model.getCode() == 200) {
                            new AlertDialog.Builder(mContext)
                                    .setTitle("视频问诊")
                                    .setMessage("无法连接视频服务：本应用未接入视频通话服务，请稍后再试。")
                                    .setPositiveButton("知道了", null)
                                    .show();
                        } else {
                            ToastUtil.show(StringUtil.isEmpty(model.getMsg()) ? "进入视频失败" : model.getMsg(), false);
                        }
                    }
                });
    }

    @SuppressLint("CheckResult")
    private void cancelRegistration(String registerId) {
        DialogUtil.showLoading(mContext);
        RetrofitManager.getInstance().create(mContext, ApiService.class)
                .cancelRegistration(jsonBody("registerId", registerId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<BaseCloudBean<RegistrationRecordBean>>() {
                    @Override
                    public void onError(ApiException e) {
                        DialogUtil.dismissLoading();
                        if (mContext == null) {
                            return;
                        }
                        ToastUtil.show(StringUtil.isEmpty(e.msg) ? "取消预约异常" : e.msg, false);
                    }

                    @Override
                    public void onSuccess(BaseCloudBean<RegistrationRecordBean> model) {
                        DialogUtil.dismissLoading();
                        if (mContext == null) {
                            return;
                        }
                        if (model.getCode() == 200) {
                            ToastUtil.show(StringUtil.isEmpty(model.getMsg()) ? "取消成功" : model.getMsg(), true);
                            // On success only the consult list is fetched again, so the cancelled
                            // booking drops out or shows its new state; the hospital list is left
                            // alone.
                            loadVideos();
                        } else {
                            ToastUtil.show(StringUtil.isEmpty(model.getMsg()) ? "取消失败" : model.getMsg(), false);
                        }
                    }
                });
    }

    /**
     * Builds a body with a single key; for example, jsonBody("registerId", "12") sends
     * {"registerId":"12"}, and a null value gives {}.
     */
    private RequestBody jsonBody(String key, String value) {
        JSONObject json = new JSONObject();
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), json.toString());
    }
}
