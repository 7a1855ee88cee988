/*
 * Books a doctor's visit in a bottom dialog through requests that run one after another. After the
 * views are built, loadTabs fetches the doctor's clinic dates and picks one. selectTab then marks
 * it and calls loadDuty, and showTimes puts that day's schedule into the time grid. A tap on a
 * time sets selectedTime, and confirm needs both a tab and a time before saveRegister posts the
 * booking. The lists tabs and times are shared with the two adapters and only changed in place
 * before a notify, while duty holds the last loaded schedule.
 */
package com.caldanor.nmg.cloud.dialog;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import com.caldanor.core.base.BaseObserver;
import com.caldanor.core.dialog.dialogfragment.BaseDialogFragment;
import com.caldanor.core.network.retrofit.RetrofitManager;
import com.caldanor.core.network.retrofit.exeception.ApiException;
import com.caldanor.core.util.StringUtil;
import com.caldanor.core.util.ToastUtil;
import com.caldanor.nmg.R;
import com.caldanor.nmg.api.ApiService;
import com.caldanor.nmg.cloud.adapter.AppointmentTimeAdapter;
import com.caldanor.nmg.cloud.adapter.CloudOfficeTabAdapter;
import com.caldanor.nmg.cloud.bean.BaseCloudBean;
import com.caldanor.nmg.cloud.bean.CloudOrderInfo;
import com.caldanor.nmg.cloud.bean.DoctorDutyBean;
import com.caldanor.nmg.cloud.bean.DoctorDutyTimeBean;
import com.caldanor.nmg.cloud.bean.TabBean;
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
 * Bottom dialog to book a doctor: the doctor's clinic dates as tabs and the day's times (a full
 * time is disabled). 确定预约 creates the registration for the chosen time and hands its order
 * info to the OnSelectListener. Built through {@link #newBuilder(String)}.
 */
public class CloudOfficeDateFilterFragment extends BaseDialogFragment {

    /**
     * Called once per successful booking, after the dialog is dismissed, with the order info the
     * server returned. It never gets null, since a response without data counts as a failure.
     */
    public interface OnSelectListener {
        void onSelect(CloudOrderInfo info);
    }

    /**
     * Collects the doctor, the consult kind and the listener for one dialog.
     */
    public static class DateFilter {
        private final String consultEmployeeId;
        /**
         * False unless setVideoConsult(true) is called; it decides the registerType sent when
         * booking.
         */
        private boolean videoConsult;
        private OnSelectListener onSelectListener;

        /**
         * Package-private, so callers outside the package get a builder only through newBuilder.
         */
        DateFilter(String consultEmployeeId) {
            this.consultEmployeeId = consultEmployeeId;
        }

        public DateFilter setVideoConsult(boolean videoConsult) {
            this.videoConsult = videoConsult;
            return this;
        }

        public DateFilter setOnSelectListener(OnSelectListener onSelectListener) {
            this.onSelectListener = onSelectListener;
            return this;
        }

        /**
         * The id and flag go into the arguments Bundle, which onViewCreated reads back; the
         * listener is assigned straight to the new fragment's field.
         */
        public CloudOfficeDateFilterFragment build() {
            CloudOfficeDateFilterFragment fragment = new CloudOfficeDateFilterFragment();
            Bundle bundle = new Bundle();
            bundle.putString("consultEmployeeId", consultEmployeeId);
            bundle.putBoolean("videoConsult", videoConsult);
            fragment.setArguments(bundle);
            fragment.onSelectListener = onSelectListener;
            return fragment;
        }
    }

    /**
     * A null id is passed on as is and leaves the key out of every request body, since
     * JSONObject.put drops a null value.
     */
    public static DateFilter newBuilder(String consultEmployeeId) {
        return new DateFilter(consultEmployeeId);
    }

    @BindView(R.id.rv_tab)
    RecyclerView rvTab;

    @BindView(R.id.rv_time)
    RecyclerView rvTime;

    /**
     * Shown when the chosen day has no times, and also when the doctor has no dates at all.
     */
    @BindView(R.id.tv_empty)
    TextView tvEmpty;

    private String consultEmployeeId;
    private boolean videoConsult;
    private OnSelectListener onSelectListener;
    /**
     * Backing lists for the adapters. They are never reassigned, only cleared and refilled, and
     * each change is followed by notifyDataSetChanged.
     */
    private final List<TabBean> tabs = new ArrayList<>();
    private final List<DoctorDutyTimeBean> times = new ArrayList<>();
    private CloudOfficeTabAdapter tabAdapter;
    private AppointmentTimeAdapter timeAdapter;
    /**
     * selectedTab and selectedTime together gate the confirm button; selectedTime is reset
     * whenever the day changes or a booking fails.
     */
    private TabBean selectedTab;
    /**
     * The last schedule passed to showTimes, or null; its scheduleDateId is sent with the booking.
     */
    private DoctorDutyBean duty;
    private DoctorDutyTimeBean selectedTime;

    @Override
    public int getLayoutId() {
        return R.layout.dialog_cloud_office_date_filter;
    }

    @Override
    public int getDialogGravity() {
        return Gravity.BOTTOM;
    }

    /**
     * Uses the class's simple name as the tag, so the dialog can be looked up by that tag in the
     * activity's fragment manager.
     */
    public void showDialog(FragmentActivity activity) {
        show(activity.getSupportFragmentManager(), CloudOfficeDateFilterFragment.class.getSimpleName());
    }

    /**
     * Reads the arguments, then builds both adapters, then calls loadTabs; in that order the
     * load's callback can notify the adapters and call selectTab. Without arguments,
     * consultEmployeeId stays null and videoConsult false.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            consultEmployeeId = bundle.getString("consultEmployeeId");
            videoConsult = bundle.getBoolean("videoConsult");
        }
        tabAdapter = new CloudOfficeTabAdapter(tabs);
        rvTab.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        rvTab.setAdapter(tabAdapter);
        tabAdapter.setOnTabClickListener(position -> {
            // Ignores a position outside the current list, such as a tap that arrives after tabs
            // has been refilled.
            if (position >= 0 && position < tabs.size()) {
                selectTab(tabs.get(position));
            }
        });
        timeAdapter = new AppointmentTimeAdapter(times);
        // Three times per row, so seven times fill rows of 3, 3 and 1.
        rvTime.setLayoutManager(new GridLayoutManager(context, 3));
        rvTime.setAdapter(timeAdapter);
        timeAdapter.setOnTimeSelectedListener(item -> {
            // The reference comparison marks only the tapped bean: with times A, B and C and B
            // tapped, only B ends up selected.
            for (DoctorDutyTimeBean t : times) {
                t.setSelected(t == item);
            }
            selectedTime = item;
            timeAdapter.notifyDataSetChanged();
        });
        loadTabs();
    }

    /**
     * Selects a date tab and loads that day's times.
     */
    private void selectTab(TabBean tab) {
        // Marks one tab by reference, the same way the time grid marks one time.
        for (TabBean t : tabs) {
            t.setSelected(t == tab);
        }
        selectedTab = tab;
        tabAdapter.notifyDataSetChanged();
        // Cleared before the new day loads, so confirm cannot book a time picked on the previous
        // day.
        selectedTime = null;
        // The previous day's times stay in the grid until loadDuty answers and showTimes replaces
        // them.
        loadDuty(tab.getDay());
    }

    @SuppressLint("CheckResult")
    private void loadTabs() {
        // Sends only consultEmployeeId; the result is observed on the main thread, where the lists
        // and views are touched.
        RetrofitManager.getInstance().create(context, ApiService.class)
                .getEmployeeClinicDates(buildBody("consultEmployeeId", consultEmployeeId, null, null))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<BaseCloudBean<List<TabBean>>>() {
                    @Override
                    public void onError(ApiException e) {
                        // Drops a response that arrives when there is no context or no bound
                        // rvTab; an empty server message falls back to 加载失败.
                        if (context == null || rvTab == null) {
                            return;
                        }
                        ToastUtil.show(StringUtil.isEmpty(e.msg) ? "加载失败" : e.msg, false);
                    }

                    @Override
                    public void onSuccess(BaseCloudBean<List<TabBean>> model) {
                        if (context == null || rvTab == null) {
                            return;
                        }
                        // A non-200 code leaves the earlier tabs and times as they were.
                        if (model.getCode() != 200) {
                            ToastUtil.show(StringUtil.isEmpty(model.getMsg()) ? "加载失败" : model.getMsg(), false);
                            return;
                        }
                        // Replaces the whole list, and a null data is treated as an empty one.
                        tabs.clear();
                        if (model.getData() != null) {
                            tabs.addAll(model.getData());
                        }
                        // With no dates, the tab row empties and showTimes(null) clears the grid
                        // and shows tvEmpty; no tab gets selected.
                        if (tabs.isEmpty()) {
                            tabAdapter.notifyDataSetChanged();
                            showTimes(null);
                            return;
                        }
                        // The first date with free times, else the first date.
                        TabBean first = tabs.get(0);
                        // For tabs [d1 appointment=false, d2 true, d3 true], d2 is picked; if no
                        // tab is true, d1 stays the choice.
                        for (TabBean t : tabs) {
                            if (t.isAppointment()) {
                                first = t;
                                break;
                            }
                        }
                        selectTab(first);
                    }
                });
    }

    @SuppressLint("CheckResult")
    private void loadDuty(String clinicDate) {
        // Sends consultEmployeeId together with clinicDate, the tab's day string.
        RetrofitManager.getInstance().create(context, ApiService.class)
                .getDoctorDuty(buildBody("consultEmployeeId", consultEmployeeId, "clinicDate", clinicDate))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<BaseCloudBean<DoctorDutyBean>>() {
                    @Override
                    public void onError(ApiException e) {
                        if (context == null || rvTime == null) {
                            return;
                        }
                        ToastUtil.show(StringUtil.isEmpty(e.msg) ? "加载失败" : e.msg, false);
                    }

                    @Override
                    public void onSuccess(BaseCloudBean<DoctorDutyBean> model) {
                        if (context == null || rvTime == null) {
                            return;
                        }
                        // Only code 200 reaches showTimes, so on any other code the earlier times
                        // stay on screen.
                        if (model.getCode() == 200) {
                            showTimes(model.getData());
                        } else {
                            ToastUtil.show(StringUtil.isEmpty(model.getMsg()) ? "加载失败" : model.getMsg(), false);
                        }
                    }
                });
    }

    private void showTimes(DoctorDutyBean dutyBean) {
        // duty is stored even when null, so a day without a schedule books with no scheduleDateId.
        duty = dutyBean;
        times.clear();
        if (dutyBean != null && dutyBean.getTimeList() != null) {
            times.addAll(dutyBean.getTimeList());
        }
        timeAdapter.notifyDataSetChanged();
        tvEmpty.setVisibility(times.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @OnClick({R.id.tv_cancel, R.id.tv_confirm})
    public void onClick(View v) {
        // Cancel closes the dialog without booking and never calls the listener.
        if (v.getId() == R.id.tv_cancel) {
            dismissAllowingStateLoss();
        } else if (v.getId() == R.id.tv_confirm) {
            // Both are needed, and selectedTime is null after every day change until a time is
            // tapped.
            if (null == selectedTab || null == selectedTime) {
                ToastUtil.show("请选择就诊时间", false);
                return;
            }
            saveRegister();
        }
    }

    /**
     * Books the chosen time: a video consult is registration type 3 (在线续方问诊), any other
     * consult type 1.
     */
    @SuppressLint("CheckResult")
    private void saveRegister() {
        // selectedTab and selectedTime are non-null here, as onClick checked. A null
        // scheduleDateId, when no duty was loaded, removes that key because JSONObject.put drops
        // null values.
        JSONObject json = new JSONObject();
        try {
            json.put("consultEmployeeId", consultEmployeeId);
            json.put("scheduleDateId", duty == null ? null : duty.getScheduleDateId());
            json.put("clinicDate", selectedTab.getDay());
            json.put("clinicTime", selectedTime.getClinicTime());
            json.put("registerType", videoConsult ? 3 : 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The loading dialog opens before the request and is closed first in both callbacks, ahead
        // of the context check, so it closes even when the response is dropped.
        DialogUtil.showLoading(context);
        RetrofitManager.getInstance().create(context, ApiService.class)
                .saveRegister(RequestBody.create(MediaType.parse("application/json"), json.toString()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<BaseCloudBean<CloudOrderInfo>>() {
                    @Override
                    public void onError(ApiException e) {
                        DialogUtil.dismissLoading();
                        if (context == null) {
                            return;
                        }
                        ToastUtil.show(StringUtil.isEmpty(e.msg) ? "预约失败" : e.msg, false);
                    }

                    @Override
                    public void onSuccess(BaseCloudBean<CloudOrderInfo> model) {
                        DialogUtil.dismissLoading();
                        if (context == null) {
                            return;
                        }
                        // Success needs both code 200 and non-null data; a 200 without data is
                        // handled as a failure and reloads the day.
                        if (model.getCode() == 200 && model.getData() != null) {
                            ToastUtil.show(StringUtil.isEmpty(model.getMsg()) ? "预约成功" : model.getMsg(), true);
                            // The dialog is dismissed before the listener runs, so the listener
                            // sees it already closing.
                            dismissAllowingStateLoss();
                            if (null != onSelectListener) {
                                onSelectListener.onSelect(model.getData());
                            }
                        } else {
                            ToastUtil.show(StringUtil.isEmpty(model.getMsg()) ? "预约失败" : model.getMsg(), false);
                            // The time may have been taken meanwhile: show the day's times again.
                            if (selectedTab != null) {
                                // The failed time is forgotten, so the user has to pick again from
                                // the reloaded list.
                                selectedTime = null;
                                loadDuty(selectedTab.getDay());
                            }
                        }
                    }
                });
    }

    /**
     * Builds a JSON body with one or two keys: buildBody("consultEmployeeId", "e1", null, null)
     * gives {"consultEmployeeId":"e1"}, and a null value drops its key.
     */
    private RequestBody buildBody(String key1, String value1, String key2, String value2) {
        JSONObject json = new JSONObject();
        try {
            json.put(key1, value1);
            if (key2 != null) {
                json.put(key2, value2);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), json.toString());
    }
}
