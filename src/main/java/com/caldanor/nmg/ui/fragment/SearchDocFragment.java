/*
 * Shows paged doctor search results for a keyword in a RecyclerView, and opens a doctor's page in
 * WebBrowserActivity on tap. The keyword comes first from the "searchContent" argument and later
 * from event code 14, which clears the list and restarts at page 0. loadDoctors posts the body
 * from buildRequestBody, which reads the current pageIndex. The reply either fills an empty list,
 * appends a further page, or ends load-more. onLoadMore raises pageIndex, and a failed or non-200
 * load-more lowers it again.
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
import com.caldanor.nmg.adapter.DoctorAdapter;
import com.caldanor.nmg.api.ApiService;
import com.caldanor.nmg.base.BaseFragment;
import com.caldanor.nmg.bean.SearchDoctorBean;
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

public class SearchDocFragment extends BaseFragment implements OnLoadMoreListener, OnItemClickListener {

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
     * Starts as the empty list given to the adapter. The first non-empty page replaces this
     * reference with the server's list, which is also passed to setNewInstance. onItemClick
     * indexes into it by adapter position.
     */
    List<SearchDoctorBean.BdyBean> doctorList;
    private DoctorAdapter doctorAdapter;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_search_models;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {

        readArguments();

        rvModelsResult.setLayoutManager(new LinearLayoutManager(context));
        doctorList = new ArrayList<>();
        doctorAdapter = new DoctorAdapter(R.layout.doctor_result_item, doctorList);
        doctorAdapter.getLoadMoreModule().setOnLoadMoreListener(this);
        doctorAdapter.setOnItemClickListener(this);
        // Shown while the adapter has no items, for example when the first page comes back empty.
        View noDataView = LayoutInflater.from(context).inflate(R.layout.no_data_view, null);
        TextView tv = noDataView.findViewById(R.id.tv_no_data);
        tv.setText("暂无搜索记录");
        doctorAdapter.setEmptyView(noDataView);
        rvModelsResult.setAdapter(doctorAdapter);

        // The first load uses page 0 and the argument keyword, which stays null when no arguments
        // were set.
        loadDoctors();
    }

    private void readArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            searchKeyword = bundle.getString("searchContent");
        }
    }

    private void loadDoctors() {
        DialogUtil.showLoading(context);

        Observable<SearchDoctorBean> observable = RetrofitManager.getInstance().create(context, ApiService.class).searchDoctor("https://portal.example/hospital-service/api/v1/doctor/list/search", buildRequestBody());
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseObserver<SearchDoctorBean>() {
            @Override
            public void onError(ApiException e) {
                // Only a failed load-more (pageIndex above 0) is rolled back, and a failed first
                // page just shows the toast. Example: if page 2 fails, pageIndex drops back to 1,
                // so the next onLoadMore asks for page 2 again.
                if (context != null && !isDetached()) {
                    DialogUtil.hideLoading();
                    ToastUtil.showToast("查询失败", false);
                    if (pageIndex > 0) {
                        pageIndex--;
                        doctorAdapter.getLoadMoreModule().loadMoreFail();
                    }
                }
            }

            @Override
            public void onSuccess(SearchDoctorBean searchDocBean) {
                if (context != null && !isDetached()) {
                    DialogUtil.hideLoading();
                    if (searchDocBean != null) {
                        // Only cod 200 is handled. Any other code hides the loading dialog with no
                        // message and leaves the list unchanged; a next page fails as on an error.
                        if (searchDocBean.getCod() == 200) {
                            List<SearchDoctorBean.BdyBean> list = searchDocBean.getBdy();
                            if (list != null) {
                                // An empty doctorList means this reply is the first page of a
                                // search, so the list is set rather than appended to.
                                if (doctorList.size() == 0) {
                                    if (list.size() == 0) {
                                        // An empty first page turns load-more off and leaves the
                                        // empty view showing. A later search with results turns it
                                        // back on.
                                        doctorAdapter.getLoadMoreModule().setEnableLoadMore(false);
                                    } else {
                                        doctorList = list;
                                        doctorAdapter.setNewInstance(doctorList);
                                        doctorAdapter.getLoadMoreModule().setEnableLoadMore(true);
                                        doctorAdapter.getLoadMoreModule().loadMoreComplete();
                                    }
                                } else {
                                    // An empty later page marks the end of the data for this
                                    // search, so no further pages are requested.
                                    if (list.size() == 0) {
                                        //没有更多数据了
                                        doctorAdapter.getLoadMoreModule().loadMoreEnd();
                                    } else {
                                        doctorAdapter.addData(list);
                                        doctorAdapter.getLoadMoreModule().loadMoreComplete();
                                    }
                                }
                            }

                        } else if (pageIndex > 0) {
                            pageIndex--;
                            doctorAdapter.getLoadMoreModule().loadMoreFail();
                        }
                    } else {
                        // A null reply only shows the toast. Unlike onError, it leaves pageIndex
                        // and the load-more state as they are.
                        ToastUtil.showToast("查询失败", false);
                    }

                }
            }
        });
    }

    /**
     * The body holds the selected city name (with a fixed default when none is stored), the
     * keyword under "conditions", and page and size. Example: the second page gives page 1, size
     * 10.
     */
    private RequestBody buildRequestBody() {
        JSONObject bodyJOb = new JSONObject();
        try {
            bodyJOb.put("cityName", KeyValueLogger.getValue("selectedCityName", "赤峰").toString());
            bodyJOb.put("conditions", searchKeyword);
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
                doctorList.clear();
                doctorAdapter.notifyDataSetChanged();
                pageIndex = 0;
                searchKeyword = msg.getData().toString();
                loadDoctors();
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
            loadDoctors();
        } else {
            doctorAdapter.getLoadMoreModule().loadMoreFail();
        }
    }

    @Override
    public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
        // The page URL carries the id of the doctor at the tapped position. The browser receives
        // the URL, a title and an app code, with enableTitle set to false, and CLEAR_TOP is added
        // to the intent.
        String url = "https://portal.example/doctor_hospital/index.html#/DocIntroduct?doctorId=" + doctorList.get(position).getId() + "&fromType=native";
        Intent intent = new Intent(context, WebBrowserActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("url", url);
        intent.putExtra("title", "找医生");
        intent.putExtra("appCode", "zys");
        intent.putExtra("enableTitle", false);
        startActivity(intent);
    }
}
