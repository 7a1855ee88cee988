/*
 * Shows a paged, pull-to-refresh list of the user's registration records or online prescription
 * consultation records, chosen by the pageType argument. initView sets the title and row layout
 * from pageType, wires the adapter and listeners, and starts the first load. onRefresh and
 * onLoadMore set pageNum and isRefreshing and then call loadRecords, whose response goes to
 * showRecords or showLoadError. Those two read isRefreshing and isFirstLoad to decide whether rows
 * are replaced or appended, whether load-more stays on, and which state the load container shows.
 * Row taps and row actions start network calls to cancel a registration, check illness info or
 * open a prescription page, and then navigate by adding or popping fragments in the host
 * container.
 */
package com.caldanor.nmg.cloud.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnLoadMoreListener;
import com.gyf.immersionbar.ImmersionBar;
import com.caldanor.core.base.BaseObserver;
import com.caldanor.core.network.retrofit.RetrofitManager;
import com.caldanor.core.network.retrofit.exeception.ApiException;
import com.caldanor.core.util.FragmentUtils;
import com.caldanor.core.util.CaldanorNetUtil;
import com.caldanor.core.util.KeyValueLogger;
import com.caldanor.core.util.StringUtil;
import com.caldanor.core.util.ToastUtil;
import com.caldanor.nmg.R;
import com.caldanor.nmg.api.ApiService;
import com.caldanor.nmg.base.BaseFragment;
import com.caldanor.nmg.cloud.adapter.CloudRegistrationRecordListAdapter;
import com.caldanor.nmg.cloud.bean.BaseCloudBean;
import com.caldanor.nmg.cloud.bean.IllnessInfoBean;
import com.caldanor.nmg.cloud.bean.RegistrationRecordBean;
import com.caldanor.nmg.ui.activity.WebBrowserActivity;
import com.caldanor.nmg.util.DialogUtil;
import com.caldanor.nmg.view.HealthCodeLoadContainer;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @desc   : 问诊挂号历史、问诊处方历史记录
 */
public class CloudOfficeRegistrationRecordFragment  extends BaseFragment implements OnRefreshListener, OnLoadMoreListener {

    /**
     * The bound view fields are filled from the inflated layout by the generated binding class and
     * set back to null when it unbinds.
     */
    @BindView(R.id.root_layout)
    ConstraintLayout rootLayout;
    @BindView(R.id.tv_left_title)
    public TextView tvTitle;
    @BindView(R.id.rv_list)
    public RecyclerView rvList;
    @BindView(R.id.swipe_refresh)
    public SmartRefreshLayout swipeRefresh;
    @BindView(com.caldanor.baotou.R.id.back)
    public ImageView back;
    @BindView(com.caldanor.baotou.R.id.health_code_load_container)
    HealthCodeLoadContainer loadContainer;
    private CloudRegistrationRecordListAdapter recordAdapter;
    /**
     * One-based page index sent to the server. Refresh resets it to 1, and each next-page request
     * increments it before loading; a failed one takes it back.
     */
    private int pageNum = 1;
    /**
     * Rows requested per page. showRecords compares each page against the literal 10, so a page
     * with fewer than 10 rows is treated as the last one.
     */
    private int pageSize = 10;
    /**
     * Stays true until the first response arrives. While it is true, a failure puts the whole
     * container into its failed state instead of only showing a toast.
     */
    private boolean isFirstLoad = true;
    /**
     * Starts as true, so the first load in initView goes through the refresh path: rows are
     * replaced rather than appended.
     */
    private boolean isRefreshing = true;
    //记录类型，1-挂号记录，2、3-在线续方问诊记录

    private int pageType = 1;
    /**
     * Row layout passed to the adapter. initView replaces it for pageType 2 or 3, and any other
     * value keeps this default.
     */
    private int itemLayoutId = R.layout.cloud_office_registration_record_item_view;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_cloud_office_registration_record;
    }

    /**
     * The value is stored under the "pageType" key, which initView reads back. A fragment created
     * without arguments keeps pageType 1.
     */
    public static CloudOfficeRegistrationRecordFragment newInstance(int pageType){
        CloudOfficeRegistrationRecordFragment fragment = new CloudOfficeRegistrationRecordFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("pageType", pageType);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Used after a successful cancel to hand the record returned by the server to the adapter. A
     * null record is ignored.
     */
    public void updateRecord(RegistrationRecordBean recordBean){
        if (recordBean != null) {
            recordAdapter.refreshItem(recordBean);
        }
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            pageType = bundle.getInt("pageType");
        }
        // Top padding equal to the status bar height keeps the content below the status bar.
        rootLayout.setPadding(0, ImmersionBar.getStatusBarHeight(this), 0, 0);
        // Both 2 and 3 share one title and one row layout. buildRecordsRequestBody also sends the
        // same registerType for both.
        switch (pageType){
            case 1:
                tvTitle.setText("挂号记录");
                itemLayoutId = R.layout.cloud_office_registration_record_item_view;
                break;
            case 2:
            case 3:
                tvTitle.setText("在线续方问诊记录");
                itemLayoutId = R.layout.cloud_office_disgnose_or_prescription_record_item_view;
                break;

        }
        loadContainer.setNoDataText("暂无记录");
        // The container starts in its content state, and the loading dialog shown before
        // loadRecords covers the first fetch.
        loadContainer.setStatus(HealthCodeLoadContainer.STATUS_CONTENT);
        recordAdapter = new CloudRegistrationRecordListAdapter(itemLayoutId, pageType);
        rvList.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        rvList.setAdapter(recordAdapter);
        swipeRefresh.setOnRefreshListener(this);
        // Load-more stays off until a refresh returns a full page. Because it is also not enabled
        // for a list shorter than the screen, a short first page can't trigger it on its own.
        recordAdapter.getLoadMoreModule().setEnableLoadMore(false);
        recordAdapter.getLoadMoreModule().setOnLoadMoreListener(this);
        recordAdapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(false);
        recordAdapter.setOnItemClickListener((adapter, view, position) -> {
            // The adapter holds RegistrationRecordBean rows, so the cast matches whatever
            // setNewInstance and addData were given.
            RegistrationRecordBean item = (RegistrationRecordBean) adapter.getData().get(position);
            if (item != null) {
                //挂号记录
                if(pageType == 1) {
                    String registerId = item.getRegisterId();
                    // An empty registerId stops navigation and only shows a toast.
                    if (!StringUtil.isEmpty(registerId)) {
                        //预约详情
                        FragmentUtils.addFragment(R.id.container, getHostFragmentManager(), AppointmentDetailFragment.newInstance(registerId), AppointmentDetailFragment.class.getSimpleName(), true);
                    } else {
                        ToastUtil.showToast("挂号id不能为空", false);
                    }
                }else {
                    //在线续方处方记录
                    openPrescription(item.getRegisterId(), item.getRegisterNo());
                }

            }
        });
        // These callbacks are raised by the adapter from buttons inside a row, separate from the
        // whole-row click above.
        recordAdapter.setOnRecordActionListener(new CloudRegistrationRecordListAdapter.OnRecordActionListener() {
            @Override
            public void onPrimaryAction(RegistrationRecordBean record) {
                openIllnessInfo(record.getRegisterId());
            }

            @Override
            public void onSecondaryAction(RegistrationRecordBean record) {
                cancelRegistration(record.getRegisterId());
            }

            @Override
            public void onTertiaryAction(RegistrationRecordBean record) {
                // If a doctor filter fragment is already in the host manager, the stack is popped
                // back to it by tag. Otherwise a new one is added for the record's consultOrgId,
                // so tapping again does not stack duplicates.
                Fragment fc = getHostFragmentManager().findFragmentByTag(CloudOfficeDoctorFilterFragment.class.getSimpleName());
                if (fc instanceof CloudOfficeDoctorFilterFragment) {
                    getHostFragmentManager().popBackStack(CloudOfficeDoctorFilterFragment.class.getSimpleName(), 0);
                } else {
                    FragmentUtils.addFragment(R.id.container, getHostFragmentManager(), CloudOfficeDoctorFilterFragment.newInstance(record.getConsultOrgId()), CloudOfficeDoctorFilterFragment.class.getSimpleName(), true);
                }
            }

            @Override
            public void onCallService() {
                //拨打客服电话
                Intent intent = new Intent(Intent.ACTION_DIAL);
                // ACTION_DIAL only opens the dialer with the number filled in, so no call
                // permission is needed.
                Uri data = Uri.parse("tel:400-000-0000");
                intent.setData(data);
                startActivity(intent);
            }
        });
        DialogUtil.showLoading(mContext);
        loadRecords();
    }

    @SuppressLint("CheckResult")
    private void cancelRegistration(String registerId){
        DialogUtil.showLoading(mContext);
        RequestBody body = buildCancelRequestBody(registerId);
        RetrofitManager.getInstance().createService(mContext, ApiService.class)
                .cancelRegistration(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<BaseCloudBean<RegistrationRecordBean>>() {
                    @Override
                    public void onError(ApiException exception) {
                        // Skips the UI work only when the fragment has no context and is also
                        // detached.
                        if (mContext == null && isDetached()) {
                            return;
                        }
                        DialogUtil.dismissLoading();
                        if (!StringUtil.isEmpty(exception.msg)) {
                            ToastUtil.show(exception.msg);
                        } else {
                            ToastUtil.show("取消预约异常");
                        }
                    }

                    @Override
                    public void onSuccess(BaseCloudBean<RegistrationRecordBean> model) {
                        if (mContext == null && isDetached()) {
                            return;
                        }
                        DialogUtil.dismissLoading();
                        String msg = model.getMsg();
                        // Success is decided by the code field in the body, not by the transport.
                        // Only code 200 passes the returned record to updateRecord.
                        if (model.getCode() == 200) {
                            ToastUtil.showMessage(StringUtil.isEmpty(msg) ? "取消成功" : msg, true);
                            updateRecord(model.getData());
                        } else {
                            ToastUtil.showMessage(StringUtil.isEmpty(msg) ? "取消失败" : msg, false);
                        }
                    }
                });
    }

    public RequestBody buildCancelRequestBody(String registerId) {
        JSONObject json = new JSONObject();
        try {
            json.put("registerId", registerId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The body is a JSON object with one registerId key, for example {"registerId":"R1"}. With
        // org.json, a null registerId removes the key, so the body becomes {}.
        return RequestBody.create(MediaType.parse("application/json"), json.toString());
    }

    @SuppressLint("CheckResult")
    private void openIllnessInfo(String registerId) {
        DialogUtil.showLoading(mContext);
        RequestBody body = buildIllnessRequestBody(registerId);
        RetrofitManager.getInstance().createService(mContext, ApiService.class)
                .getIllnessList(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<BaseCloudBean<IllnessInfoBean>>() {
                    @Override
                    public void onError(ApiException exception) {
                        if (mContext == null && isDetached()) {
                            return;
                        }
                        DialogUtil.dismissLoading();
                        ToastUtil.showMessage(StringUtil.isEmpty(exception.msg) ? "加载失败" : exception.msg, false);
                    }

                    @Override
                    public void onSuccess(BaseCloudBean<IllnessInfoBean> model) {
                        if (mContext == null && isDetached()) {
                            return;
                        }
                        DialogUtil.dismissLoading();
                        String msg = model.getMsg();
                        int resultCode = model.getCode();
                        // The body code decides where the user goes. Code 200 opens
                        // PaymentDetailFragment, 500 opens AllergyHistoryFragment, and any other
                        // code shows the message. Each target is popped back to if it already
                        // exists, or added otherwise.
                        if (resultCode ==200) {
                            Fragment fc = getHostFragmentManager().findFragmentByTag(PaymentDetailFragment.class.getSimpleName());
                            if (fc instanceof PaymentDetailFragment) {
                                getHostFragmentManager().popBackStack(PaymentDetailFragment.class.getSimpleName(), 0);
                            } else {
                                FragmentUtils.addFragment(R.id.container,getHostFragmentManager(), PaymentDetailFragment.newInstance(registerId), PaymentDetailFragment.class.getSimpleName(), true);
                            }

                        }else if(resultCode == 500){
                            Fragment fc = getHostFragmentManager().findFragmentByTag(AllergyHistoryFragment.class.getSimpleName());
                            if (fc instanceof AllergyHistoryFragment) {
                                getHostFragmentManager().popBackStack(AllergyHistoryFragment.class.getSimpleName(), 0);
                            } else {
                                FragmentUtils.addFragment(R.id.container,getHostFragmentManager(), AllergyHistoryFragment.newInstance(registerId), AllergyHistoryFragment.class.getSimpleName(), true);
                            }
                        } else {
                            ToastUtil.showMessage(StringUtil.isEmpty(msg) ? "加载失败" : msg, false);
                        }
                    }
                });
    }

    public RequestBody buildIllnessRequestBody(String registerId) {
        JSONObject json = new JSONObject();
        try {
            json.put("registerId", registerId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), json.toString());
    }

    /**
     * 获取处方页地址参数后打开处方网页
     */
    @SuppressLint("CheckResult")
    private void openPrescription(String registerId, String registerNo) {
        DialogUtil.showLoading(mContext);
        RetrofitManager.getInstance().createService(mContext, ApiService.class)
                .getClientToken((String) KeyValueLogger.get("cloudrid", ""))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<BaseCloudBean<String>>() {
                    @Override
                    public void onError(ApiException exception) {
                        // Here the dialog is dismissed before the detach guard, unlike the success
                        // path, so the spinner is closed even when the fragment is gone.
                        DialogUtil.dismissLoading();
                        if (mContext == null && isDetached()) {
                            return;
                        }
                        if (!StringUtil.isEmpty(exception.msg)) {
                            ToastUtil.show(exception.msg);
                        } else {
                            ToastUtil.show("加载失败");
                        }
                    }

                    @Override
                    public void onSuccess(BaseCloudBean<String> model) {
                        if (mContext == null && isDetached()) {
                            return;
                        }
                        DialogUtil.dismissLoading();
                        if (model.getCode() == 200) {
                            // The page address is built from the returned string, with spaces
                            // turned into %20, followed by a slash and registerId.
                            String url = "https://clinic.example/patient/#/home/" + model.getData().replace(" ", "%20")
                                    + "/" + registerId;
                            Intent intent = new Intent(mContext, WebBrowserActivity.class);
                            // CLEAR_TOP makes an instance of WebBrowserActivity already in the
                            // task come forward, and the activities above it are closed, instead
                            // of a second copy stacking on top.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("url", url);
                            intent.putExtra("title", "");
                            intent.putExtra("appCode", "ypwl");
                            startActivity(intent);
                        } else if (model.getCode() == 201) {
                            FragmentUtils.addFragmentWithoutTag(R.id.container, getHostFragmentManager(),
                                    BlankFragment.newInstance("您暂无处方记录"), true);
                        } else if (!StringUtil.isEmpty(model.getMsg())) {
                            ToastUtil.show(model.getMsg());
                        } else {
                            ToastUtil.show("加载失败");
                        }
                    }
                });
    }

    /**
     * 设置加载失败态
     */
    private void showLoadError(String errorMsg) {
        ToastUtil.showMessage(StringUtil.isEmpty(errorMsg) ? "加载失败" : errorMsg, false);
        // On the first load, any failure switches the container to its failed state. After that, a
        // failed refresh only shows the toast and leaves the existing rows.
        if (isFirstLoad) {
            isFirstLoad = false;
            loadContainer.setStatus(HealthCodeLoadContainer.STATUS_LOAD_FAILED);
            swipeRefresh.setBackgroundResource(0);
        } else {
            if (!isRefreshing) {
                //加载更多失败
                pageNum--;
                recordAdapter.getLoadMoreModule().loadMoreFail();
            }
        }
    }
    /**
     * A null result is treated as an empty page. For example, a refresh with 10 rows enables
     * load-more. If the next page then returns 4 rows, they are appended and loadMoreEnd marks the
     * end of the list.
     */
    private void showRecords(ArrayList<RegistrationRecordBean> result) {
        if (isFirstLoad) {
            isFirstLoad = false;
        }
        if (result == null) {
            result = new ArrayList<>();
        }
        int size = result.size();
        if (isRefreshing) {
            // A refresh replaces the whole list. An empty result switches the container to its
            // no-record state, and 1 to 9 rows show the content with load-more off.
            recordAdapter.setNewInstance(result);
            if(size == 0){
                recordAdapter.getLoadMoreModule().setEnableLoadMore(false);
                loadContainer.setStatus(HealthCodeLoadContainer.STATUS_NO_RECORD);
                swipeRefresh.setBackgroundResource(0);
            } else if (size < 10) {
                //关闭加载更多功能
                recordAdapter.getLoadMoreModule().setEnableLoadMore(false);
                loadContainer.setStatus(HealthCodeLoadContainer.STATUS_CONTENT);
                swipeRefresh.setBackgroundResource(R.color.color_FFF5F5F5);
            }else {
                //开启加载更多功能
                recordAdapter.getLoadMoreModule().setEnableLoadMore(true);
                loadContainer.setStatus(HealthCodeLoadContainer.STATUS_CONTENT);
                swipeRefresh.setBackgroundResource(R.color.color_FFF5F5F5);
            }
            // This resets the load-more footer state after each refresh, whichever branch above
            // was taken.
            recordAdapter.getLoadMoreModule().loadMoreComplete();
        } else {
            recordAdapter.addData(result);
            if (size < 10) {
                //关闭加载更多功能
                recordAdapter.getLoadMoreModule().loadMoreEnd();
            }else {
                //开启加载更多功能
                recordAdapter.getLoadMoreModule().loadMoreComplete();
            }
        }
    }

    @SuppressLint("CheckResult")
    private void loadRecords(){
        // The body uses the current pageNum, so callers must set pageNum and isRefreshing before
        // calling this method.
        RequestBody body= buildRecordsRequestBody(pageNum, pageSize);

        RetrofitManager.getInstance().createService(mContext, ApiService.class)
                .getUserRegistrationDates(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<BaseCloudBean<ArrayList<RegistrationRecordBean>>>() {
                    @Override
                    public void onError(ApiException exception) {
                        // A response that arrives after the view is destroyed is dropped. The
                        // loading dialog and list are then left as they were.
                        if (getView() == null) {
                            return;
                        }
                        if (swipeRefresh != null) {
                            // Ends the pull-to-refresh animation whichever call started the load,
                            // including the first load and load-more.
                            swipeRefresh.finishRefresh();
                        }
                        DialogUtil.dismissLoading();
                        showLoadError(exception.msg);
                    }

                    @Override
                    public void onSuccess(BaseCloudBean<ArrayList<RegistrationRecordBean>> baseCloudBean) {
                        if (getView() == null) {
                            return;
                        }
                        if (swipeRefresh != null) {
                            swipeRefresh.finishRefresh();
                        }
                        DialogUtil.dismissLoading();
                        String msg = baseCloudBean.getMsg();
                        int code = baseCloudBean.getCode();
                        // Only code 200 is shown as data. Any other code goes through the same
                        // error path as a network failure, with the server message.
                        if (code == 200) {
                            showRecords(baseCloudBean.getRows());
                        } else {
                            showLoadError(msg);
                        }

                    }
                });
    }

    @OnClick({R.id.tv_right_2_view, com.caldanor.baotou.R.id.back})
    public void onClick(View view) {
        // Only the back view is handled. tv_right_2_view is bound to this method but falls to
        // default and does nothing.
        switch (view.getId()) {
            case com.caldanor.baotou.R.id.back:
                // The activity finishes only when this is the last fragment in the host manager.
                // Otherwise the click has no effect here.
                if(FragmentUtils.isLastFragment(getHostFragmentManager())){
                getActivity().finish();}
                break;
                default:
                    break;

        }
    }

    @Override
    public void onRefresh(@NonNull RefreshLayout refreshLayout) {
        // When offline, the pull animation is closed and pageNum and isRefreshing stay as they
        // were.
        if (!CaldanorNetUtil.isNetworkAvailable(mContext)) {
            ToastUtil.showToastRes(R.string.network_error, false);
            swipeRefresh.finishRefresh();
            return;
        }
        isRefreshing = true;
        pageNum = 1;
        loadRecords();
    }

    @Override
    public void onLoadMore() {
        // Offline, the footer is put into its failed state without changing pageNum, so a retry
        // asks for the same page.
        if (CaldanorNetUtil.isNetworkAvailable(mContext)) {
            isRefreshing = false;
            pageNum++;
            loadRecords();
        } else {
            recordAdapter.getLoadMoreModule().loadMoreFail();
        }
    }

    /**
     * For pageType 3 on page 2, for example, the body is
     * {"pageNum":2,"pageSize":10,"registerType":3,"relationshipId":"…"}. The relationshipId key is
     * added only when the stored "cloudrid" value is not empty.
     */
    public RequestBody buildRecordsRequestBody(int pageNum, int pageSize) {
        JSONObject json = new JSONObject();
        try {
            json.put("pageNum", pageNum);
            json.put("pageSize", pageSize);
            if(pageType == 2 || pageType == 3){
                json.put("registerType", 3);
            }
            String relationshipId = (String) KeyValueLogger.get("cloudrid", "");
            if (!StringUtil.isEmpty(relationshipId)) {
                json.put("relationshipId", relationshipId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), json.toString());
    }
}
