/*
 * Shows either a web page or plain text in a WebView. start() puts the title and content into the
 * title and url extras, and getBundleExtras reads them back. initView then decides by the
 * content's prefix whether to load it as a page or render it as escaped HTML. The title bar shows
 * the title extra, or each page's own title when that is empty, and the back icon closes the
 * screen.
 */
package com.caldanor.nmg.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.caldanor.nmg.R;
import com.caldanor.nmg.base.BaseActivity;

/**
 * description：网页页面
 * <p>
 * extras：url（网址，或要显示的文字内容，如二维码识别结果）、title（标题；没有时显示网页自身的标题）。
 */
public class WebViewActivity extends BaseActivity {

    @BindView(R.id.tv_title)
    public TextView titleTv;
    @BindView(R.id.web_view)
    public WebView webView;

    private String url;
    private String title;

    /**
     * 打开网页；content 为网址时加载该网页，否则显示该文字
     */
    public static void start(Context context, String title, String content) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", content);
        // Starting an activity from a context that is not an Activity, such as the application,
        // needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_web_view;
    }

    @Override
    protected boolean needTitleBar() {
        return false;
    }

    @Override
    protected void getBundleExtras(Bundle extras) {
        super.getBundleExtras(extras);
        url = extras.getString("url", "");
        title = extras.getString("title", "");
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        titleTv.setText(title);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                super.onReceivedTitle(view, pageTitle);
                if (TextUtils.isEmpty(title) && titleTv != null) {
                    titleTv.setText(pageTitle);
                }
            }
        });
        if (url.startsWith("http://") || url.startsWith("https://")) {
            webView.loadUrl(url);
        } else {
            // htmlEncode turns characters such as < and & into entities, so content like "<b>"
            // appears literally instead of becoming markup.
            webView.loadDataWithBaseURL(null, "<p>" + TextUtils.htmlEncode(url) + "</p>", "text/html", "utf-8", null);
        }
    }

    @OnClick(R.id.iv_back)
    void viewClick(View view) {
        // Finishes at once, without stepping back through the WebView's history.
        finish();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
