/*
 * Shows the installed version and contact entries on the about screen, and asks the server whether
 * a newer build exists. initView fills the version text and sets the update entry from any version
 * already cached in MyApplication. It then makes the website and service phone text clickable and
 * starts checkVersion. When the server reports a higher version code with a package path,
 * checkVersion opens the update dialog, caches that version in MyApplication and refreshes the
 * entry. A later tap on the entry reuses that cached version.
 */
package com.caldanor.nmg.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import butterknife.BindView;
import butterknife.OnClick;

import com.caldanor.core.base.BaseObserver;
import com.caldanor.core.network.retrofit.RetrofitManager;
import com.caldanor.core.network.retrofit.exeception.ApiException;
import com.caldanor.core.util.StringUtil;
import com.caldanor.core.util.SpanUtil;
import com.caldanor.nmg.MyApplication;
import com.caldanor.nmg.R;
import com.caldanor.nmg.api.ApiService;
import com.caldanor.nmg.base.BaseActivity;
import com.caldanor.nmg.bean.VersionBean;
import com.caldanor.nmg.util.AppInfoUtil;
import com.caldanor.nmg.util.UpdateUtil;
import com.caldanor.nmg.util.DialogUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class AboutActivity extends BaseActivity {

    @BindView(R.id.tv_version_info)
    TextView tvVersionInfo;
    @BindView(R.id.tv_official_website)
    TextView tvOfficialWebsite;
    @BindView(R.id.tv_service_tel)
    TextView tvServiceTel;
    @BindView(R.id.tv_version_update)
    TextView tvVersionUpdate;
    @BindView(R.id.tv_version_update_hint)
    TextView tvVersionUpdateHint;
    private String versionName;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_about;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setTitle("关于健康包头");
        versionName = AppInfoUtil.getVersionName(this);
        tvVersionInfo.setText(versionName);
        // Runs before the network check, so a version cached by an earlier screen enables the
        // entry at once; checkVersion only ever sets that cache, never clears it.
        refreshUpdateEntry();
        String officialWebsite = getString(R.string.official_website_str);
        SpanUtil.setClickableText(tvOfficialWebsite,
                getString(R.string.official_website_str),
                new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        // Takes the resource text from its first "http" to the end as the URL; the
                        // resource must contain "http", since indexOf returning -1 would make
                        // substring throw.
                        String url = officialWebsite.substring(officialWebsite.indexOf("http"));
                        Bundle bundle = new Bundle();
                        bundle.putString("url", url);
                        openActivity(WebViewActivity.class, bundle);
                    }
                }, getResources().getColor(R.color.color_F18110),
                "h", "com");

        SpanUtil.setClickableText(tvServiceTel,
                getString(R.string.service_tel_str),
                new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        // ACTION_DIAL only opens the dialer with the number filled in and places
                        // no call, so no call permission is needed.
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        Uri data = Uri.parse("tel:" + "400-000-0000");
                        intent.setData(data);
                        startActivity(intent);
                    }
                }, getResources().getColor(R.color.color_F18110),
                "4", "7");
        checkVersion();
    }

    private void checkVersion() {
        // Both callbacks dismiss this dialog, unless the activity is already finishing, in which
        // case they return first.
        DialogUtil.showLoading(this);
        int currentVersionCode = AppInfoUtil.getVersionCode(this);
        // Version code and save path are read here on the main thread, before the request, and
        // captured for the callback.
        final String savePath = UpdateUtil.getSavePath(this);
        RetrofitManager.getInstance().createService(this, ApiService.class)
                .getVersion("api/v2/channel/version/current?name=iHealth", "Android")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<VersionBean>() {
                    @Override
                    public void onFailure(ApiException ex) {
                        if (isFinishing()) {
                            return;
                        }
                        DialogUtil.dismissLoading();
                    }

                    @Override
                    public void onSuccess(VersionBean versionBean) {
                        if (isFinishing()) return;
                        DialogUtil.dismissLoading();
                        // Update only when the code is 0, an item exists, the server version code
                        // is higher and a package path is present; for example, installed 12
                        // against server 13 with a path opens the dialog, while server 12 or an
                        // empty path changes nothing.
                        if (versionBean.getCode() == 0) {

                            if (versionBean.getItem() == null) {
                                return;
                            }
                            VersionBean.Version version = versionBean.getItem();
                            if (version != null) {
                                // 如果当前版本低于服务器版本
                                if (currentVersionCode < version.getVersionCode() &&
                                        !StringUtil.isEmpty(version.getPackagePath())) {
                                    UpdateUtil.showUpdateDialog(AboutActivity.this, version.getDescription(), version.getPackagePath(), savePath, "", version.isNecessary());
                                    MyApplication.getInstance().version = version;
                                    refreshUpdateEntry();
                                    return;
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Enables the update entry and shows its hint only while MyApplication holds a version;
     * INVISIBLE rather than GONE keeps the hint's space in the layout.
     */
    private void refreshUpdateEntry() {
        if (MyApplication.getInstance().version != null) {
            tvVersionUpdate.setEnabled(true);
            tvVersionUpdate.setText("版本更新");
            tvVersionUpdateHint.setVisibility(View.VISIBLE);
        } else {
            tvVersionUpdate.setEnabled(false);
            tvVersionUpdate.setText("最新版本，无需更新");
            tvVersionUpdateHint.setVisibility(View.INVISIBLE);
        }
    }

    @OnClick({R.id.btn_back, R.id.tv_version_info, R.id.tv_version_update})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.tv_version_update:
                final String savePath = UpdateUtil.getSavePath(this);
                // Reopens the dialog from the cached version, and does nothing when none is
                // cached; only this id has a case, so taps on the other two bound ids do nothing
                // here.
                if (MyApplication.getInstance().version != null) {
                    UpdateUtil.showUpdateDialog(this, MyApplication.getInstance().version.getDescription(),
                            MyApplication.getInstance().version.getPackagePath(),
                            savePath,
                            "",
                            MyApplication.getInstance().version.isNecessary());
                }
                break;
        }
    }
}
