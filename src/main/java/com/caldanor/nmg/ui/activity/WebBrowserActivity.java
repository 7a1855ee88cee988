/*
 * Loads a URL taken from the intent extras into a WebView and shows the page's own title in the
 * title bar when no title extra was given. getBundleExtras stores the extras in fields. initView
 * reads them to set up the title bar and the WebView, and initData reads them to start the load,
 * optionally with a Referer header built from the URL itself. A long press on an image fetches it
 * on a background thread, tries to read a QR code from it and then opens SavePicFragment on the UI
 * thread. Back steps through the WebView's history before leaving.
 */
package com.caldanor.nmg.ui.activity;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.caldanor.core.barcode.BarcodeDecoder;
import com.caldanor.core.util.FragmentUtils;
import com.caldanor.core.util.StringUtil;
import com.caldanor.nmg.R;
import com.caldanor.nmg.base.BaseActivity;
import com.caldanor.nmg.ui.dialogfragment.SavePicFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * 网页浏览页面
 * <p>
 * Extras: url; title (empty: the page's own title); enableTitle (false hides the title bar, default true);
 * isShowTopTitle ("0" hides it too); isAddReferer (load the page with a Referer of its own origin).
 * Long-pressing an image offers to save it or read its QR code (SavePicFragment, mode 1).
 */
public class WebBrowserActivity extends BaseActivity {

    private WebView webView;
    private TextView titleTv;

    private String url;
    private String title;
    private boolean showTitleBar;
    private boolean addReferer;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_web_browser;
    }

    @Override
    protected void getBundleExtras(Bundle extras) {
        super.getBundleExtras(extras);
        url = extras.getString("url", "");
        title = extras.getString("title", "");
        // Either switch hides the bar. With enableTitle absent (so true) and isShowTopTitle "0",
        // the result is false. An absent isShowTopTitle is null, never equals "0", and leaves the
        // bar shown.
        showTitleBar = extras.getBoolean("enableTitle", true) && !"0".equals(extras.getString("isShowTopTitle"));
        addReferer = extras.getBoolean("isAddReferer", false);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        titleTv = findViewById(R.id.tv_title);
        webView = findViewById(R.id.web_view);
        findViewById(R.id.rl_title_bar).setVisibility(showTitleBar ? View.VISIBLE : View.GONE);
        findViewById(R.id.tv_back).setOnClickListener(v -> onBackPressed());
        titleTv.setText(title);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // A default WebViewClient makes links open inside this WebView rather than in another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                super.onReceivedTitle(view, pageTitle);
                // The extra title wins; only when it is empty does each newly received page title
                // replace the bar's text.
                if (StringUtil.isEmpty(title)) {
                    titleTv.setText(pageTitle);
                }
            }
        });
        webView.setOnLongClickListener(v -> onImageLongClick());
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        if (StringUtil.isEmpty(url)) {
            return;
        }
        if (addReferer) {
            Uri uri = Uri.parse(url);
            Map<String, String> headers = new HashMap<>();
            headers.put("Referer", uri.getScheme() + "://" + uri.getHost());
            webView.loadUrl(url, headers);
        } else {
            webView.loadUrl(url);
        }
    }

    /**
     * On an image: reads its QR code off the main thread, then offers SavePicFragment (save / recognise).
     */
    private boolean onImageLongClick() {
        WebView.HitTestResult result = webView.getHitTestResult();
        int type = result == null ? WebView.HitTestResult.UNKNOWN_TYPE : result.getType();
        // Only plain images and images wrapped in a link go on; returning false leaves any other
        // long press to the WebView.
        if (type != WebView.HitTestResult.IMAGE_TYPE && type != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            return false;
        }
        String imageUrl = result.getExtra();
        FragmentUtils.runInBackground(() -> {
            String qrContent = null;
            try {
                // get() blocks this background thread until Glide has loaded the image scaled to
                // fit 480 by 480. Any failure in loading or decoding is caught and leaves
                // qrContent null, and the dialog is still offered.
                Bitmap bitmap = Glide.with(getApplicationContext()).asBitmap().load(imageUrl).submit(480, 480).get();
                qrContent = BarcodeDecoder.getInstance().decode(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String content = qrContent;
            runOnUiThread(() -> {
                // The callback can arrive after the activity has started finishing or has saved
                // its state; the dialog is then not shown.
                if (!isFinishing() && !getSupportFragmentManager().isStateSaved()) {
                    SavePicFragment.newInstance(1, imageUrl, content).show(getSupportFragmentManager());
                }
            });
        });
        // Consumes the long press so the WebView's own long-press handling does not also run.
        return true;
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Releases the WebView before the activity goes; the null check covers an activity
            // destroyed before initView ran.
            webView.destroy();
        }
        super.onDestroy();
    }
}
