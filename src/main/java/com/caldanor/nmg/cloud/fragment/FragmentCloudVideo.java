/*
 * Shows the user's consult records and offers two static helpers that FragmentCloudVideoList also
 * calls. initView wires the list and its two child buttons. onVisible fetches the records each
 * time the page shows. The prescription button goes through openPrescription, which fetches a
 * patient token and opens a web page, or shows a blank page when the server reports no
 * prescription. The diagnosis button goes through showDiagnosis, a simple dialog.
 */
package com.caldanor.nmg.cloud.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.caldanor.core.base.BaseObserver;
import com.caldanor.core.base.QuickFragment;
import com.caldanor.core.network.retrofit.RetrofitManager;
import com.caldanor.core.network.retrofit.exeception.ApiException;
import com.caldanor.core.util.FragmentUtils;
import com.caldanor.core.util.KeyValueLogger;
import com.caldanor.core.util.StringUtil;
import com.caldanor.core.util.ToastUtil;
import com.caldanor.nmg.R;
import com.caldanor.nmg.api.ApiService;
import com.caldanor.nmg.base.BaseFragment;
import com.caldanor.nmg.cloud.adapter.CloudRecipeListAdapter;
import com.caldanor.nmg.cloud.bean.BaseCloudBean;
import com.caldanor.nmg.cloud.bean.RecipeBean;
import com.caldanor.nmg.ui.activity.WebBrowserActivity;
import com.caldanor.nmg.util.DialogUtil;
import com.caldanor.nmg.view.HealthCodeLoadContainer;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * 问诊记录 page: the user's finished consults (preList without a registerId), each with its
 * prescription and diagnosis. Loads each time the page shows.
 */
public class FragmentCloudVideo extends BaseFragment {

    @BindView(R.id.rv_list)
    RecyclerView rvList;

    @BindView(R.id.health_code_load_container)
    HealthCodeLoadContainer loadContainer;

    /**
     * Built in initView and refilled by loadRecipes with setNewInstance on every load.
     */
    private CloudRecipeListAdapter recipeAdapter;

    public static FragmentCloudVideo newInstance() {
        return new FragmentCloudVideo();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_cloud_video;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        loadContainer.setNoDataText("暂无问诊记录");
        // Retrying from the error or empty state runs the same request as onVisible.
        loadContainer.setOnRefreshListener(this::loadRecipes);
        recipeAdapter = new CloudRecipeListAdapter(R.layout.cloud_recipe_item_view);
        // Only these two child ids reach the child-click listener below; taps elsewhere on a row
        // do nothing.
        recipeAdapter.addChildClickViewIds(R.id.tv_cloud_chufang, R.id.tv_cloud_zhenduan);
        rvList.setLayoutManager(new LinearLayoutManager(mContext));
        rvList.setAdapter(recipeAdapter);
        recipeAdapter.setOnItemChildClickListener((adapter, view, position) -> {
            RecipeBean item = recipeAdapter.getItem(position);
            if (view.getId() == R.id.tv_cloud_chufang) {
                openPrescription(this, item.getRegisterId());
            } else if (view.getId() == R.id.tv_cloud_zhenduan) {
                showDiagnosis(mContext, item.getDiagnosis());
            }
        });
    }

    @Override
    protected void onVisible() {
        super.onVisible();
        // Reloading on every show keeps the list current after returning from the prescription
        // page or another tab.
        loadRecipes();
    }

    @SuppressLint("CheckResult")
    private void loadRecipes() {
        // The endpoint takes an empty JSON object as its body; no filters are sent.
        RetrofitManager.getInstance().create(mContext, ApiService.class)
                .getPrescriptionList(RequestBody.create(MediaType.parse("application/json"), "{}"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<BaseCloudBean<List<RecipeBean>>>() {
                    @Override
                    public void onError(ApiException e) {
                        // Callbacks can arrive after the view is gone, so nothing is touched once
                        // the context or the bound container is null.
                        if (mContext == null || loadContainer == null) {
                            return;
                        }
                        loadContainer.setStatus(HealthCodeLoadContainer.STATUS_ERROR);
                        ToastUtil.show(StringUtil.isEmpty(e.msg) ? "加载失败" : e.msg, false);
                    }

                    @Override
                    public void onSuccess(BaseCloudBean<List<RecipeBean>> model) {
                        if (mContext == null || loadContainer == null) {
                            return;
                        }
                        if (model.getCode() == 200) {
                            // Null data counts as an empty list and shows the no-record state.
                            List<RecipeBean> list = model.getData() == null ? new ArrayList<>() : model.getData();
                            recipeAdapter.setNewInstance(list);
                            loadContainer.setStatus(list.isEmpty() ? HealthCodeLoadContainer.STATUS_NO_RECORD : HealthCodeLoadContainer.STATUS_CONTENT);
                        } else {
                            loadContainer.setStatus(HealthCodeLoadContainer.STATUS_ERROR);
                            ToastUtil.show(StringUtil.isEmpty(model.getMsg()) ? "加载失败" : model.getMsg(), false);
                        }
                    }
                });
    }

    /**
     * Opens a consult's prescription page as the registration records do: code 200 gives the
     * patient token for the prescription web page, 201 means there is no prescription and shows
     * the blank page in the host's container.
     */
    @SuppressLint("CheckResult")
    static void openPrescription(QuickFragment host, String registerId) {
        // The context is read once for the dialog and the service. onSuccess asks the host again,
        // because the host may have detached while the request ran.
        Context context = host.getHostContext();
        DialogUtil.showLoading(context);
        // The token request is keyed by the value stored under "cloudrid" in KeyValueLogger, or ""
        // when nothing is stored; the cast expects that value to be a String.
        RetrofitManager.getInstance().create(context, ApiService.class)
                .getClientToken((String) KeyValueLogger.get("cloudrid", ""))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<BaseCloudBean<String>>() {
                    @Override
                    public void onError(ApiException e) {
                        DialogUtil.dismissLoading();
                        ToastUtil.show(StringUtil.isEmpty(e.msg) ? "加载失败" : e.msg);
                    }

                    @Override
                    public void onSuccess(BaseCloudBean<String> model) {
                        DialogUtil.dismissLoading();
                        if (host.getHostContext() == null) {
                            return;
                        }
                        if (model.getCode() == 200) {
                            // Only spaces in the token are escaped, so a token "a b" becomes
                            // "a%20b" in the path, followed by the registerId.
                            String url = "https://clinic.example/patient/#/home/" + model.getData().replace(" ", "%20")
                                    + "/" + registerId;
                            Intent intent = new Intent(host.getHostContext(), WebBrowserActivity.class);
                            // CLEAR_TOP reuses an existing WebBrowserActivity in the task by
                            // clearing the activities above it, rather than stacking another
                            // browser.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("url", url);
                            intent.putExtra("title", "");
                            intent.putExtra("appCode", "ypwl");
                            host.startActivity(intent);
                        } else if (model.getCode() == 201) {
                            // Shown in the host's own fragment container, so the host must supply
                            // a fragment manager whose layout has R.id.container.
                            FragmentUtils.addFragmentWithoutTag(R.id.container, host.getHostFragmentManager(),
                                    BlankFragment.newInstance("您暂无处方记录"), true);
                        } else {
                            // Any code other than 200 or 201 only shows the server message or the
                            // default text.
                            ToastUtil.show(StringUtil.isEmpty(model.getMsg()) ? "加载失败" : model.getMsg());
                        }
                    }
                });
    }

    /**
     * Shows the doctor's diagnosis of a consult.
     */
    static void showDiagnosis(Context context, String diagnosis) {
        // A null listener on the positive button still dismisses the dialog when tapped. An empty
        // diagnosis, null included, shows the placeholder text.
        new AlertDialog.Builder(context)
                .setTitle("诊断")
                .setMessage(StringUtil.isEmpty(diagnosis) ? "暂无诊断信息" : diagnosis)
                .setPositiveButton("知道了", null)
                .show();
    }
}
