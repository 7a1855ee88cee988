/*
 * Lets the user pick a doctor of one hospital by date and department. Start-up runs a fixed chain:
 * loadTabs fetches the dates and selects the first, then loadDepartments fetches the departments
 * and selects the first, then loadDoctors fetches the matching doctors. Later taps on a tab or a
 * department change selectedTab or selectedDepartment and call loadDoctors again. The tabs and
 * departments lists are shared with their adapters and refilled in place. The loading dialog shown
 * in initView is closed by whichever step of the chain ends it.
 */
package com.caldanor.nmg.cloud.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.gyf.immersionbar.ImmersionBar;
import com.caldanor.core.base.BaseObserver;
import com.caldanor.core.glide.ImageLoader;
import com.caldanor.core.network.retrofit.RetrofitManager;
import com.caldanor.core.network.retrofit.exeception.ApiException;
import com.caldanor.core.util.FragmentUtils;
import com.caldanor.core.util.StringUtil;
import com.caldanor.core.util.ToastUtil;
import com.caldanor.nmg.R;
import com.caldanor.nmg.api.ApiService;
import com.caldanor.nmg.base.BaseFragment;
import com.caldanor.nmg.cloud.adapter.CloudOfficeTabAdapter;
import com.caldanor.nmg.cloud.adapter.DepartmentAdapter;
import com.caldanor.nmg.cloud.bean.BaseCloudBean;
import com.caldanor.nmg.cloud.bean.DepartmentBean;
import com.caldanor.nmg.cloud.bean.DoctorBean;
import com.caldanor.nmg.cloud.bean.TabBean;
import com.caldanor.nmg.util.DialogUtil;
import com.caldanor.nmg.view.HealthCodeLoadContainer;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds a doctor of one hospital (consultOrgId): the hospital's clinic dates as tabs, its
 * departments on the left, and the doctors with a schedule for the chosen date and department
 * on the right; a doctor opens CloudOfficeDoctorDetailFragment for that schedule date.
 */
public class CloudOfficeDoctorFilterFragment extends BaseFragment {

    @BindView(R.id.root_layout)
    ConstraintLayout rootLayout;

    @BindView(R.id.tv_left_title)
    TextView tvTitle;

    @BindView(R.id.rv_tab)
    RecyclerView rvTab;

    @BindView(R.id.rv_department)
    RecyclerView rvDepartment;

    @BindView(R.id.rv_doctor)
    RecyclerView rvDoctor;

    @BindView(R.id.health_code_load_container)
    HealthCodeLoadContainer loadContainer;

    private String consultOrgId;
    /**
     * Refilled with clear and addAll rather than replaced, because the adapter was built on this
     * very list instance.
     */
    private final List<TabBean> tabs = new ArrayList<>();
    private final List<DepartmentBean> departments = new ArrayList<>();
    private CloudOfficeTabAdapter tabAdapter;
    private DepartmentAdapter departmentAdapter;
    private DoctorAdapter doctorAdapter;
    /**
     * Null until the first non-empty list arrives; loadDoctors reads both selections and handles
     * null for each.
     */
    private TabBean selectedTab;
    private DepartmentBean selectedDepartment;

    public static CloudOfficeDoctorFilterFragment newInstance(String consultOrgId) {
        CloudOfficeDoctorFilterFragment fragment = new CloudOfficeDoctorFilterFragment();
        Bundle bundle = new Bundle();
        bundle.putString("consultOrgId", consultOrgId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_cloud_office_doctor_filter;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        rootLayout.setPadding(0, ImmersionBar.getStatusBarHeight(this), 0, 0);
        tvTitle.setText("选择医生");
        Bundle bundle = getArguments();
        if (bundle != null) {
            consultOrgId = bundle.getString("consultOrgId", "");
        }

        tabAdapter = new CloudOfficeTabAdapter(tabs);
        rvTab.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
        rvTab.setAdapter(tabAdapter);
        // The bounds check drops a position that no longer matches the list, for example a tap
        // arriving while the tabs are being refilled.
        tabAdapter.setOnTabClickListener(position -> {
            if (position >= 0 && position < tabs.size()) {
                selectTab(tabs.get(position));
                loadDoctors();
            }
        });

        departmentAdapter = new DepartmentAdapter(departments);
        rvDepartment.setLayoutManager(new LinearLayoutManager(mContext));
        rvDepartment.setAdapter(departmentAdapter);
        // Both this and the tab click reuse the other current selection, so changing the
        // department keeps the chosen date.
        departmentAdapter.setOnDepartmentClickListener((recyclerView, item) -> {
            selectDepartment(item);
            loadDoctors();
        });

        doctorAdapter = new DoctorAdapter();
        rvDoctor.setLayoutManager(new LinearLayoutManager(mContext));
        rvDoctor.setAdapter(doctorAdapter);
        // Passes the doctor's employee id together with that row's schedule date id, so the detail
        // page opens on the schedule this list was filtered by.
        doctorAdapter.setOnItemClickListener((adapter, view, position) -> {
            DoctorBean doctor = doctorAdapter.getItem(position);
            FragmentUtils.addFragment(R.id.container, getHostFragmentManager(),
                    CloudOfficeDoctorDetailFragment.newInstance(doctor.getConsultEmployeeId(), doctor.getScheduleDateId()),
                    CloudOfficeDoctorDetailFragment.class.getSimpleName(), true);
        });
        loadContainer.setNoDataText("暂无可预约的医生");
        // A refresh reloads only the doctors, using the current date and department; tabs and
        // departments are not fetched again.
        loadContainer.setOnRefreshListener(this::loadDoctors);

        // Shown once for the whole start-up chain. It is dismissed on an error or a non-200 reply
        // in loadTabs or loadDepartments, or in any loadDoctors callback.
        DialogUtil.showLoading(mContext);
        loadTabs();
    }

    /**
     * Marks selection by reference equality, so only the exact instance passed in becomes selected
     * and every other tab is cleared.
     */
    private void selectTab(TabBean tab) {
        for (TabBean t : tabs) {
            t.setSelected(t == tab);
        }
        selectedTab = tab;
        // The whole list is refreshed because both the old and the new selected rows change.
        tabAdapter.notifyDataSetChanged();
    }

    private void selectDepartment(DepartmentBean department) {
        for (DepartmentBean d : departments) {
            d.setSelected(d == department);
        }
        selectedDepartment = department;
        departmentAdapter.notifyDataSetChanged();
    }

    /**
     * Clinic dates first, then the departments, then the doctors for the first of each.
     */
    @SuppressLint("CheckResult")
    private void loadTabs() {
        RetrofitManager.getInstance().create(mContext, ApiService.class)
                .getOrgClinicDates(buildBody("orgId", consultOrgId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<BaseCloudBean<List<TabBean>>>() {
                    @Override
                    public void onError(ApiException e) {
                        if (activity == null || rvTab == null) {
                            return;
                        }
                        DialogUtil.dismissLoading();
                        ToastUtil.show(StringUtil.isEmpty(e.msg) ? "加载失败" : e.msg, false);
                        loadContainer.setStatus(HealthCodeLoadContainer.STATUS_ERROR);
                    }

                    @Override
                    public void onSuccess(BaseCloudBean<List<TabBean>> model) {
                        if (activity == null || rvTab == null) {
                            return;
                        }
                        if (model.getCode() == 200) {
                            // Clearing first makes a reload replace the dates rather than append
                            // to them.
                            tabs.clear();
                            if (model.getData() != null) {
                                tabs.addAll(model.getData());
                            }
                            // The first date becomes the default. When the list is empty, only the
                            // adapter is refreshed and selectedTab is left as it was.
                            if (!tabs.isEmpty()) {
                                selectTab(tabs.get(0));
                            } else {
                                tabAdapter.notifyDataSetChanged();
                            }
                            // Departments are fetched even when there are no dates, so the chain
                            // still reaches loadDoctors.
                            loadDepartments();
                        } else {
                            // A non-200 code ends the chain here: the dialog closes and neither
                            // departments nor doctors are requested.
                            DialogUtil.dismissLoading();
                            ToastUtil.show(StringUtil.isEmpty(model.getMsg()) ? "加载失败" : model.getMsg(), false);
                            loadContainer.setStatus(HealthCodeLoadContainer.STATUS_ERROR);
                        }
                    }
                });
    }

    @SuppressLint("CheckResult")
    private void loadDepartments() {
        RetrofitManager.getInstance().create(mContext, ApiService.class)
                .getDepartmentList(buildBody("orgId", consultOrgId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<BaseCloudBean<List<DepartmentBean>>>() {
                    @Override
                    public void onError(ApiException e) {
                        if (activity == null || rvDepartment == null) {
                            return;
                        }
                        DialogUtil.dismissLoading();
                        ToastUtil.show(StringUtil.isEmpty(e.msg) ? "加载失败" : e.msg, false);
                        loadContainer.setStatus(HealthCodeLoadContainer.STATUS_ERROR);
                    }

                    @Override
                    public void onSuccess(BaseCloudBean<List<DepartmentBean>> model) {
                        if (activity == null || rvDepartment == null) {
                            return;
                        }
                        if (model.getCode() == 200) {
                            departments.clear();
                            if (model.getData() != null) {
                                departments.addAll(model.getData());
                            }
                            if (!departments.isEmpty()) {
                                // The first department becomes the default, which makes
                                // loadDoctors use the department endpoint.
                                selectDepartment(departments.get(0));
                            } else {
                                departmentAdapter.notifyDataSetChanged();
                            }
                            loadDoctors();
                        } else {
                            // As in loadTabs, a non-200 code stops the chain before any doctors
                            // are requested.
                            DialogUtil.dismissLoading();
                            ToastUtil.show(StringUtil.isEmpty(model.getMsg()) ? "加载失败" : model.getMsg(), false);
                            loadContainer.setStatus(HealthCodeLoadContainer.STATUS_ERROR);
                        }
                    }
                });
    }

    /**
     * The doctors of the chosen department (of the whole hospital when it has none) on the
     * chosen date; the "any time" tab sends an empty time.
     */
    @SuppressLint("CheckResult")
    private void loadDoctors() {
        // A dated tab sends its getDay() value. Before any tab exists, or on the any-time tab,
        // time is "". With no department either, the body is just orgId and an empty time, sent to
        // the whole-hospital endpoint.
        String time = (selectedTab == null || selectedTab.isAnyTime()) ? "" : selectedTab.getDay();
        JSONObject json = new JSONObject();
        try {
            json.put("orgId", consultOrgId);
            json.put("time", time);
            // The same selectedDepartment check picks the endpoint below, so deptId is present
            // exactly when the department endpoint is called.
            if (selectedDepartment != null) {
                json.put("deptId", selectedDepartment.getConsultDeptId());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), json.toString());
        // Chooses between two endpoints that take the same body; only the Observable differs, so
        // one subscriber serves both.
        ApiService service = RetrofitManager.getInstance().create(mContext, ApiService.class);
        (selectedDepartment != null ? service.getDoctorsByDeptAndDate(body) : service.getDoctorsByOrgAndDate(body))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<BaseCloudBean<List<DoctorBean>>>() {
                    @Override
                    public void onError(ApiException e) {
                        // Unlike the two earlier steps, this step dismisses the dialog before the
                        // view check, so the dialog also closes after the page is gone.
                        DialogUtil.dismissLoading();
                        if (activity == null || rvDoctor == null) {
                            return;
                        }
                        ToastUtil.show(StringUtil.isEmpty(e.msg) ? "加载失败" : e.msg, false);
                        loadContainer.setStatus(HealthCodeLoadContainer.STATUS_ERROR);
                    }

                    @Override
                    public void onSuccess(BaseCloudBean<List<DoctorBean>> model) {
                        DialogUtil.dismissLoading();
                        if (activity == null || rvDoctor == null) {
                            return;
                        }
                        if (model.getCode() == 200) {
                            // Null data becomes an empty list, so the container shows the
                            // no-record state rather than stale rows.
                            List<DoctorBean> doctors = model.getData() == null ? new ArrayList<>() : model.getData();
                            doctorAdapter.setNewInstance(doctors);
                            loadContainer.setStatus(doctors.isEmpty() ? HealthCodeLoadContainer.STATUS_NO_RECORD : HealthCodeLoadContainer.STATUS_CONTENT);
                        } else {
                            ToastUtil.show(StringUtil.isEmpty(model.getMsg()) ? "加载失败" : model.getMsg(), false);
                            loadContainer.setStatus(HealthCodeLoadContainer.STATUS_ERROR);
                        }
                    }
                });
    }

    /**
     * Wraps one key and value as a JSON body; for example, buildBody("orgId", "7") sends
     * {"orgId":"7"}. A null value gives {}.
     */
    private RequestBody buildBody(String key, String value) {
        JSONObject json = new JSONObject();
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), json.toString());
    }

    @OnClick(R.id.back)
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            // When FragmentUtils.isLastFragment reports true, the host activity is finished;
            // otherwise one back-stack entry is popped.
            if (FragmentUtils.isLastFragment(getHostFragmentManager())) {
                getActivity().finish();
            } else {
                FragmentUtils.popBackStack(getHostFragmentManager());
            }
        }
    }

    /**
     * One doctor per row: portrait, name, title, department and speciality.
     */
    static class DoctorAdapter extends BaseQuickAdapter<DoctorBean, BaseViewHolder> {

        DoctorAdapter() {
            super(R.layout.cloud_office_doctor_item_view);
        }

        @Override
        protected void convert(BaseViewHolder holder, DoctorBean item) {
            // Passes the default doctor icon to ImageLoader together with the picture address.
            ImageLoader.load(getContext(), item.getPicture(), R.drawable.cloud_doctor_default_icon,
                    holder.getView(R.id.iv_header));
            // nullToEmpty keeps missing fields as empty text; the skill line keeps its label even
            // when the skill is missing.
            holder.setText(R.id.tv_doctor_name, StringUtil.nullToEmpty(item.getEmployeeName()));
            holder.setText(R.id.tv_professional_title, StringUtil.nullToEmpty(item.getTitleName()));
            holder.setText(R.id.tv_department_name, StringUtil.nullToEmpty(item.getDepartmentName()));
            holder.setText(R.id.tv_special_skill, "擅长：" + StringUtil.nullToEmpty(item.getSpecialSkill()));
        }
    }
}
