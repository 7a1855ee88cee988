/*
 * Shows one health article in a WebView. External articles (mode 2) load the content URL at once,
 * while in-site articles (mode 1) wait for the HTML body returned by the click request. That
 * request is sent in both modes to record the read. Its callbacks act only in mode 1, so an
 * external page is never replaced and gets no error toast. The update-time row is hidden when no
 * time was passed, and the WebView is destroyed with the activity.
 */
package com.caldanor.nmg.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.caldanor.core.base.BaseObserver;
import com.caldanor.core.network.retrofit.RetrofitManager;
import com.caldanor.core.network.retrofit.exeception.ApiException;
import com.caldanor.core.util.StringUtil;
import com.caldanor.core.util.ToastUtil;
import com.caldanor.nmg.R;
import com.caldanor.nmg.api.ApiService;
import com.caldanor.nmg.base.BaseActivity;
import com.caldanor.nmg.bean.BaseResult;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * description：健康资讯详情
 * <p>
 * extras：id（资讯 id）、mode（1 站内文章：按 id 取正文；2 外链文章：打开 content 网址）、content、upt（更新时间）。
 * 每次打开都记一次阅读（api/v2/article/click），站内文章的正文也由它返回。
 */
public class HealthyInfoDetailActivity extends BaseActivity {

    /**
     * Values of the "mode" extra; a missing extra falls back to MODE_CONTENT.
     */
    public static final int MODE_CONTENT = 1;
    public static final int MODE_URL = 2;

    @BindView(R.id.tv_title)
    public TextView titleTv;
    @BindView(R.id.tv_info_update_time)
    public TextView updateTimeTv;
    @BindView(R.id.web_view)
    public WebView webView;

    private String id;
    private int mode;
    private String content;
    private String upt;

    public static void start(Context context, String id, int mode, String content, String upt) {
        Intent intent = new Intent(context, HealthyInfoDetailActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("mode", mode);
        intent.putExtra("content", content);
        intent.putExtra("upt", upt);
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or
        // Android throws; activity callers keep their own task.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_healthy_info_detail;
    }

    @Override
    protected void getBundleExtras(Bundle extras) {
        super.getBundleExtras(extras);
        id = extras.getString("id", "");
        mode = extras.getInt("mode", MODE_CONTENT);
        content = extras.getString("content", "");
        upt = extras.getString("upt", "");
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        titleTv.setText("健康资讯");
        if (StringUtil.isEmpty(upt)) {
            updateTimeTv.setVisibility(View.GONE);
        } else {
            updateTimeTv.setText("更新时间：" + upt);
        }
        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
        // to a browser.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        // A mode-2 article with an empty URL loads nothing, and the page stays blank.
        if (mode == MODE_URL && !StringUtil.isEmpty(content)) {
            webView.loadUrl(content);
        }
        // Called for both modes so every opening is recorded.
        loadArticle();
    }

    /**
     * 记一次阅读；站内文章用返回的正文显示。
     */
    private void loadArticle() {
        RetrofitManager.getInstance().createService(this, ApiService.class).clickArticle(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<BaseResult<String>>() {
                    @Override
                    public void onError(ApiException e) {
                        if (isFinishing()) {
                            return;
                        }
                        // Only in-site articles depend on this request for their body, so only
                        // they report the failure.
                        if (mode == MODE_CONTENT) {
                            ToastUtil.show(R.string.network_error);
                        }
                    }

                    @Override
                    public void onSuccess(BaseResult<String> result) {
                        if (isFinishing() || mode != MODE_CONTENT) {
                            return;
                        }
                        // The body is loaded as HTML with a null base URL; a non-zero code or a
                        // null body shows the server message instead.
                        if (result.getCode() == 0 && result.getItem() != null) {
                            webView.loadDataWithBaseURL(null, result.getItem(), "text/html", "utf-8", null);
                        } else {
                            ToastUtil.show(result.getMessage());
                        }
                    }
                });
    }

    @OnClick(R.id.iv_back)
    void viewClick(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy().
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
