/*
 * Loads the module entrances for one area into a four-column grid and routes taps to
 * EntranceRouter. getBundleExtras fills areaCode, title and appCode, and initView and initData
 * both read them, so the extras must be parsed first. initView builds the adapter that initData's
 * callback fills: the request runs on the io scheduler, and the result is applied on the main
 * thread. Subclasses such as CommonListActivity reuse all of this and differ only in how they
 * build the launch intent.
 */
package com.caldanor.nmg.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.caldanor.core.base.BaseObserver;
import com.caldanor.core.glide.ImageLoader;
import com.caldanor.core.network.retrofit.RetrofitManager;
import com.caldanor.core.network.retrofit.exeception.ApiException;
import com.caldanor.core.util.KeyValueLogger;
import com.caldanor.core.util.StringUtil;
import com.caldanor.core.util.ToastUtil;
import com.caldanor.nmg.R;
import com.caldanor.nmg.api.ApiService;
import com.caldanor.nmg.base.BaseActivity;
import com.caldanor.nmg.bean.AppEntranceBean;
import com.caldanor.nmg.bean.BaseResult;
import com.caldanor.nmg.util.EntranceRouter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 诊室：一个模块（appCode）在所选地区（areaCode）的入口，由服务器下发；点入口经 EntranceRouter.openEntrance 打开。
 * 扫码入口（SYSJKM）在本页以请求码 1000 启动扫码，结果回到 onActivityResult。
 */
public class ConsultRoomActivity extends BaseActivity {

    /**
     * The entrances of a module, by module code and city (ApiService.getAppEntrances).
     */
    public static final String ENTRANCES_URL = "api/v2/channel/entrance/list";

    /**
     * Protected so subclasses share them; each is an empty string when its extra is missing, and
     * that empty value goes into the request unchanged.
     */
    protected String areaCode;
    protected String title;
    protected String appCode;

    /**
     * Created in initView and filled by the initData callback, which needs it to exist before the
     * response arrives.
     */
    private BaseQuickAdapter<AppEntranceBean, BaseViewHolder> adapter;

    public static void start(Context context, String areaCode, String title, String appCode) {
        Intent intent = new Intent(context, ConsultRoomActivity.class);
        intent.putExtra("areaCode", areaCode);
        intent.putExtra("title", title);
        intent.putExtra("appCode", appCode);
        context.startActivity(intent);
    }

    @Override
    protected void getBundleExtras(Bundle extras) {
        super.getBundleExtras(extras);
        areaCode = extras.getString("areaCode", "");
        title = extras.getString("title", "");
        appCode = extras.getString("appCode", "");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_consult_room;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        findViewById(R.id.tv_back).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.tv_title)).setText(title);
        RecyclerView rvList = findViewById(R.id.rv_entrance);
        // Four entrances per row.
        rvList.setLayoutManager(new GridLayoutManager(this, 4));
        adapter = new BaseQuickAdapter<AppEntranceBean, BaseViewHolder>(R.layout.city_app_item) {
            @Override
            protected void convert(BaseViewHolder holder, AppEntranceBean item) {
                holder.setText(R.id.tv_function_title, item.getTitle());
                // Entrances without an image URL skip the load; only the title is set for them.
                if (!StringUtil.isEmpty(item.getImage())) {
                    ImageLoader.loadImage(getContext(), item.getImage(), (ImageView) holder.getView(R.id.iv_function_icon));
                }
            }
        };
        // The empty view shows whenever the list is empty: before the response arrives, after a
        // failure, or when the server returns no entrances.
        adapter.setEmptyView(LayoutInflater.from(this).inflate(R.layout.no_data_view, null));
        // The position indexes the adapter's current data. The relation id is read from the stored
        // "relationid" key at tap time, so it is an empty string when nothing is stored.
        adapter.setOnItemClickListener((a, view, position) ->
                EntranceRouter.openEntrance(this, adapter.getData().get(position), KeyValueLogger.get("relationid", "").toString()));
        rvList.setAdapter(adapter);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        RetrofitManager.getInstance().createService(this, ApiService.class)
                .getAppEntrances(ENTRANCES_URL, appCode, areaCode, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<BaseResult<List<AppEntranceBean>>>() {
                    @Override
                    public void onSuccess(BaseResult<List<AppEntranceBean>> result) {
                        // The response can arrive after the user has left; a closing activity gets
                        // no list update or toast.
                        if (isFinishing()) {
                            return;
                        }
                        // Code 0 replaces the whole list with the returned item. Any other code
                        // shows the server message, and a null result does nothing, which leaves
                        // the empty view.
                        if (result != null && result.getCode() == 0) {
                            adapter.setList(result.getItem());
                        } else if (result != null) {
                            ToastUtil.show(result.getMessage());
                        }
                    }

                    @Override
                    public void onError(ApiException e) {
                        // Network or API errors show their message only while the page is still
                        // open.
                        if (!isFinishing()) {
                            ToastUtil.show(e.msg);
                        }
                    }
                });
    }

    /**
     * Request 1000: the scanner started by the SYSJKM entrance. result_type 1 carries the decoded text, 2 a
     * failed read.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1000 is handled; a cancelled scan with no data, or data without extras, is
        // ignored.
        if (requestCode != 1000 || data == null || data.getExtras() == null) {
            return;
        }
        Bundle bundle = data.getExtras();
        if (bundle.getInt("result_type") == 1) {
            // The decoded text is handed to WebViewActivity under the title 识别结果; result_type
            // values other than 1 and 2 do nothing.
            WebViewActivity.start(this, "识别结果", bundle.getString("result_string", ""));
        } else if (bundle.getInt("result_type") == 2) {
            ToastUtil.show("解析二维码失败");
        }
    }
}
