/*
 * Shows paged hospital search results for a keyword in a RecyclerView, and opens a hospital's page
 * in WebBrowserActivity on tap. The keyword comes first from the "searchContent" argument and is
 * replaced by event code 14, which clears the list, resets pageIndex to 0 and loads again.
 * loadHospitals posts a body with the city, the stored coordinates, a fixed radius, and the
 * current page and size. The reply sets the first page, appends later ones, or ends load-more.
 * onLoadMore raises pageIndex, and a failed or non-200 load-more lowers it again.
 */
package com.caldanor.nmg.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.listener.OnLoadMoreListener;
import com.caldanor.core.event.EventMessage;
import com.caldanor.core.base.BaseObserver;
import com.caldanor.core.network.retrofit.RetrofitManager;
import com.caldanor.core.network.retrofit.exeception.ApiException;
import com.caldanor.core.util.CaldanorNetUtil;
import com.caldanor.core.util.KeyValueLogger;
import com.caldanor.core.util.ToastUtil;
import com.caldanor.nmg.R;
import com.caldanor.nmg.adapter.HospitalAdapter;
import com.caldanor.nmg.api.ApiService;
import com.caldanor.nmg.base.BaseFragment;
import com.caldanor.nmg.bean.SearchHospitalBean;
import com.caldanor.nmg.ui.activity.WebBrowserActivity;
import com.caldanor.nmg.util.DialogUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchHospitalFragment extends BaseFragment implements OnLoadMoreListener, OnItemClickListener {

    @BindView(R.id.rv_models_result)
    public RecyclerView rvModelsResult;
    /**
     * Sent as "size" on every request.
     */
    private int pageSize = 10;//每页的条数
    /**
     * Zero-based page index sent to the server. It is raised before each load-more request, lowered
     * again when that request fails, and reset to 0 on a new search.
     */
    private int pageIndex = 0;//属于第几页

    private String searchKeyword;
    /**
     * Starts as the empty list given to the adapter. The first non-empty page swaps this reference
     * for the server's list, which is also handed to setNewInstance. onItemClick reads the tapped
     * item from it by position.
     */
    List<SearchHospitalBean.BdyBean> hospitalList;
    private HospitalAdapter hospitalAdapter;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_search_models;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {

        readArguments();

        rvModelsResult.setLayoutManager(new LinearLayoutManager(context));
        hospitalList = new ArrayList<>();
        hospitalAdapter = new HospitalAdapter(R.layout.hospital_result_item, hospitalList);
        hospitalAdapter.getLoadMoreModule().setOnLoadMoreListener(this);
        hospitalAdapter.setOnItemClickListener(this);
        // Shown while the adapter holds no items, for example after an empty first page.
        View noDataView = LayoutInflater.from(context).inflate(R.layout.no_data_view, null);
        TextView tv = noDataView.findViewById(R.id.tv_no_data);
        tv.setText("暂无搜索记录");
        hospitalAdapter.setEmptyView(noDataView);
        rvModelsResult.setAdapter(hospitalAdapter);

        // The first load uses page 0 and the argument keyword, which is null when no arguments
        // were set.
        loadHospitals();
    }

    private void readArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            searchKeyword = bundle.getString("searchContent");
        }
    }

    private void loadHospitals() {
        DialogUtil.showLoading(context);

        Observable<SearchHospitalBean> observable = RetrofitManager.getInstance().create(context, ApiService.class).searchHospital("https://portal.example/hospital-service/api/v1/hospital/list/search", buildRequestBody());
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseObserver<SearchHospitalBean>() {
            @Override
            public void onError(ApiException e) {
                // Only a failed load-more is rolled back, because pageIndex is 0 on a first load.
                // Example: if page 3 fails, pageIndex returns to 2, and the next onLoadMore
                // requests page 3 again.
                if (context != null && !isDetached()) {
                    DialogUtil.hideLoading();
                    ToastUtil.showToast("查询失败", false);
                    if (pageIndex > 0) {
                        pageIndex--;
                        hospitalAdapter.getLoadMoreModule().loadMoreFail();
                    }
                }
            }

            @Override
            public void onSuccess(SearchHospitalBean searchHosBean) {
                if (context != null && !isDetached()) {
                    DialogUtil.hideLoading();
                    if (searchHosBean != null) {
                        // Only cod 200 is handled. Any other code hides the loading dialog with no
                        // message and leaves the list unchanged; a next page fails as on an error.
                        if (searchHosBean.getCod() == 200) {
                            List<SearchHospitalBean.BdyBean> list = searchHosBean.getBdy();
                            if (list != null) {
                                // An empty hospitalList marks this reply as the first page of a
                                // search, so the list is set rather than appended to.
                                if (hospitalList.size() == 0) {
                                    if (list.size() == 0) {
                                        // An empty first page disables load-more and leaves the
                                        // empty view. A new search that returns items enables it
                                        // again.
                                        hospitalAdapter.getLoadMoreModule().setEnableLoadMore(false);
                                    } else {
                                        hospitalList = list;
                                        hospitalAdapter.setNewInstance(hospitalList);
                                        hospitalAdapter.getLoadMoreModule().setEnableLoadMore(true);
                                        hospitalAdapter.getLoadMoreModule().loadMoreComplete();
                                    }
                                } else {
                                    // An empty later page ends load-more for this search.
                                    if (list.size() == 0) {
                                        //没有更多数据了
                                        hospitalAdapter.getLoadMoreModule().loadMoreEnd();
                                    } else {
                                        hospitalAdapter.addData(list);
                                        hospitalAdapter.getLoadMoreModule().loadMoreComplete();
                                    }
                                }
                            }

                        } else if (pageIndex > 0) {
                            pageIndex--;
                            hospitalAdapter.getLoadMoreModule().loadMoreFail();
                        }
                    } else {
                        // A null reply only shows the toast. Unlike onError, it neither lowers
                        // pageIndex nor calls loadMoreFail.
                        ToastUtil.showToast("查询失败", false);
                    }

                }
            }
        });
    }

    /**
     * The city name falls back to a fixed default when none is stored. A JSONException is only
     * printed, and the body is still sent with the keys added before it.
     */
    private RequestBody buildRequestBody() {
        JSONObject bodyJOb = new JSONObject();
        try {
            bodyJOb.put("cityName", KeyValueLogger.getValue("selectedCityName", "赤峰").toString());
            bodyJOb.put("conditions", searchKeyword);
            bodyJOb.put("distance", 9999);//经度，纬度，搜索半径
            // Latitude and longitude are sent as strings and are empty when no location has been
            // stored.
            bodyJOb.put("lat", KeyValueLogger.getValue("Latitude", "").toString());
            bodyJOb.put("lng", KeyValueLogger.getValue("Longitude", "").toString());
            // Example: the third page gives page 2, size 10.
            bodyJOb.put("page", pageIndex);
            bodyJOb.put("size", pageSize);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), bodyJOb.toString());
    }

    @Override
    protected void onEventMessage(EventMessage msg) {
        switch (msg.getCode()) {
            case 14:
                hospitalList.clear();
                hospitalAdapter.notifyDataSetChanged();
                pageIndex = 0;
                searchKeyword = msg.getData().toString();
                loadHospitals();
                break;
        }
    }

    /**
     * Load-more callback. The next page is requested only when the network is connected; otherwise
     * loadMoreFail runs and pageIndex stays the same.
     */
    @Override
    public void onLoadMore() {
        if (CaldanorNetUtil.isNetworkConnected(context)) {
            // Raised before the request because buildRequestBody reads the current value.
            pageIndex++;
            loadHospitals();
        } else {
            hospitalAdapter.getLoadMoreModule().loadMoreFail();
        }
    }

    @Override
    public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
        // The page URL carries the id of the hospital at the tapped position. The browser gets the
        // URL, a title and an app code, with enableTitle set to false, and CLEAR_TOP is added to
        // the intent.
        String url = "https://portal.example/doctor_hospital/index.html#/HosIntroduct?hospitalId=" + hospitalList.get(position).getId() + "&fromType=native";
        Intent intent = new Intent(context, WebBrowserActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("url", url);
        intent.putExtra("title", "找医院");
        intent.putExtra("appCode", "zyy");
        intent.putExtra("enableTitle", false);
        startActivity(intent);
    }
}
