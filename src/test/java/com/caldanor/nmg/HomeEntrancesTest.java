/*
 * Opens MainActivity under Robolectric on a tall mdpi screen and taps home entries by visible
 * text, checking which activity each starts, which toast it shows or which choice appears. setUp
 * clears a static table of last click times, starts the server and drains the intents MainActivity
 * started on its own, so next() in a test sees only what its taps started. Screens reached by an
 * entry are built from the recorded intent through open(). Sign-in is faked by writing the stored
 * keys the router's gate reads.
 */
package com.caldanor.nmg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.SparseLongArray;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.caldanor.core.barcode.QrCodeEncoder;
import com.caldanor.core.util.KeyValueLogger;
import com.caldanor.nmg.cloud.activity.CloudMainActivity;
import com.caldanor.nmg.host.AppHost;
import com.caldanor.nmg.ui.activity.AppointmentRegisterActivity;
import com.caldanor.nmg.ui.activity.CheckAuthenticationActivity;
import com.caldanor.nmg.ui.activity.ConsultRoomActivity;
import com.caldanor.nmg.ui.activity.FacePhoneLoginActivity;
import com.caldanor.nmg.ui.activity.HospitalIntrodutionActivity;
import com.caldanor.nmg.ui.activity.HospitalPortfolioActivity;
import com.caldanor.nmg.ui.activity.KeySpecialitiesActivity;
import com.caldanor.nmg.ui.activity.ShowCodeActivity;
import com.caldanor.nmg.ui.activity.WebBrowserActivity;
import com.caldanor.nmg.ui.activity.WebViewActivity;
import com.caldanor.nmg.util.AssetReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Each home entry, tapped on the home page of MainActivity, goes through
 * EntranceRouter.openEntranceChecked to its screen. A tall screen lays out every home block.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2600dp-mdpi")
public class HomeEntrancesTest {

    /**
     * Built and resumed in setUp; every tap in the tests goes to this activity.
     */
    private MainActivity home;

    @Before
    public void setUp() {
        // The double-tap guard's times outlive a test, and each test's clock starts at the same time.
        ((SparseLongArray) ReflectionHelpers.getStaticField(AssetReader.class, "LAST_CLICKS")).clear();
        AppHost.startServer();
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Start-up work gets time to finish before the queue of its started intents is drained.
        AppHost.settle(1500);
        while (next() != null) {
            // drops what MainActivity started on its own
        }
    }

    @After
    public void tearDown() {
        // Stopped through AppHost's field, since setUp keeps no reference of its own.
        AppHost.server.stop();
    }

    @Test
    public void gateSendsToSignInOrRealNameFirst() {
        tap("我的健康码");
        assertEquals(FacePhoneLoginActivity.class.getName(), next().getComponent().getClassName());

        signIn("");
        tap("我的健康码");
        assertNull(next());
        AppHost.find(home, "您还未申领健康码，请先申领健康码。");
        tap("确定");
        tap("健康码申领");
        assertEquals(CheckAuthenticationActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void secondTapWithinHalfASecondIsIgnored() {
        // Two clicks with no pause between them: the second lands inside the guard window, so only
        // the first entry starts anything.
        AppHost.click(home, "预约挂号");
        AppHost.click(home, "重点专科");
        assertEquals(AppointmentRegisterActivity.class.getName(), next().getComponent().getClassName());
        assertNull(next());
        // After 500 ms the same second entry gets through, matching the half second in the test
        // name.
        AppHost.settle(500);
        tap("重点专科");
        assertEquals(KeySpecialitiesActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void healthCodeEntriesOpenTheCodePage() {
        // TRUE as the real-name status lets the gate pass to the code page.
        signIn("TRUE");
        tap("我的健康码");
        WebBrowserActivity web = open(WebBrowserActivity.class);
        assertEquals("https://www.portal.example/nmg-pass-v2/index.html#/code/healthCode?from=ihealth&openType=1&showBlack=true",
                shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
        // The code page hides the browser's own title bar.
        assertEquals(View.GONE, web.findViewById(R.id.rl_title_bar).getVisibility());
        tap("健康码申领");
        assertEquals(WebBrowserActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void dynamicEntryAndDeepLinkOpenWebBrowser() {
        tap("健康资讯");
        WebBrowserActivity web = open(WebBrowserActivity.class);
        assertEquals("健康资讯", ((TextView) web.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("https://www.portal.example/nmg-health/index.html#/news?from=ihealth",
                shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());

        // The link's action, title and url query values must come through as the
        // WebBrowserActivity extras, with the url's #/x part kept.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("nmg://open?action=2&title=体检&url=https://a.example/p.html#/x"));
        Robolectric.buildActivity(MainActivity.class, link).setup();
        Intent intent = next();
        assertEquals(WebBrowserActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://a.example/p.html#/x", intent.getStringExtra("url"));
        assertEquals("体检", intent.getStringExtra("title"));
    }

    @Test
    public void longPressOnQrImageOffersSaveAndRecognise() throws Exception {
        // A 300x300 code of a known text is written to the cache so the hit test can point at it
        // as a file URI.
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "qr.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            QrCodeEncoder.createQrCode("https://qr.example/pass", 300, 300, Color.BLACK).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        tap("健康资讯");
        WebBrowserActivity web = open(WebBrowserActivity.class);
        WebView webView = web.findViewById(R.id.web_view);
        // The hit test reports an image at that file, as a long press on a picture would.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, Uri.fromFile(png).toString()));
        // A press on the page reaches the listener through the browser engine, which Robolectric lacks.
        assertTrue(shadowOf(webView).getOnLongClickListener().onLongClick(webView));
        AppHost.settle(2000);
        AppHost.find(web, "保存到相册");
        AppHost.find(web, "识别二维码").performClick();
        AppHost.settle(100); // lets ButterKnife's click debounce (static) end within this test
        // Recognising decodes the file and opens WebViewActivity with the decoded text as url.
        Intent intent = next();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://qr.example/pass", intent.getStringExtra("url"));
        // saving: storage is granted from the prompt after the sheet has closed
        shadowOf(webView).getOnLongClickListener().onLongClick(webView);
        AppHost.settle(2000);
        AppHost.find(web, "保存到相册").performClick();
        AppHost.settle(100);
        // Request code 1 with result 0, which is PERMISSION_GRANTED, is delivered to the browser
        // activity by hand.
        web.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        assertEquals("图片已保存到相册", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appointmentEntryShowsHospitalChoice() {
        // The page must show its hospital picker title, its hint and its empty-data text.
        tap("预约挂号");
        AppointmentRegisterActivity page = open(AppointmentRegisterActivity.class);
        AppHost.find(page, "选择挂号医院");
        AppHost.find(page, "点击剩余号源可进行预约挂号");
        AppHost.find(page, "暂无数据");
    }

    @Test
    public void keySpecialityEntryShowsSections() {
        // The section header carries the count of hospitals in it, here 2.
        tap("重点专科");
        KeySpecialitiesActivity page = open(KeySpecialitiesActivity.class);
        AppHost.find(page, "内分泌科 (共2家)");
        AppHost.find(page, "山东省立医院");
    }

    @Test
    public void hospitalInformationOffersIntroductionAndPortfolio() {
        // The hospital information entry opens a choice, so it is tapped again to reach the second
        // option.
        tap("医院信息");
        tap("医院简介");
        AppHost.find(open(HospitalIntrodutionActivity.class), "包头市");
        tap("医院信息");
        tap("医院业务量");
        AppHost.find(open(HospitalPortfolioActivity.class), "医院业务量");
    }

    @Test
    public void healthCodeManagementOpensShowCode() {
        // Signed in with an empty real-name status, this entry still starts ShowCodeActivity,
        // unlike the gated health-code entry in the first test.
        signIn("");
        tap("健康码管理");
        assertEquals(ShowCodeActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void consultRoomEntriesListTheirModule() {
        // The epidemic entry lists its module; each service entry then carries its module code in
        // the appCode extra.
        tap("疫情防控");
        ConsultRoomActivity room = open(ConsultRoomActivity.class);
        AppHost.find(room, "疫情防控");
        AppHost.find(room, "新冠肺炎防控");
        tap("出行服务记录");
        assertEquals("CXFWJL", next().getStringExtra("appCode"));
        tap("检查检验查询");
        assertEquals("JCJYCX", next().getStringExtra("appCode"));
    }

    @Test
    public void onlineClinicShowsItsFirstPage() {
        // The online clinic needs only the sign-in, not a real-name status.
        signIn("");
        tap("在线诊室");
        CloudMainActivity clinic = open(CloudMainActivity.class);
        AppHost.find(clinic, "选择医院");
        AppHost.find(clinic, "示例市中心医院");
    }

    @Test
    public void socialSecurityCardOpensTheAppElseTheDownloadPage() {
        // With no matching package installed the entry opens a download page by ACTION_VIEW; once
        // installPackage registers the package name, the same tap starts an icity link whose data
        // parameter is JSON holding the title.
        tap("电子社保卡");
        Intent intent = next();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://download.example/h5.html", intent.getDataString());

        PackageInfo icity = new PackageInfo();
        icity.packageName = "com.caldanor.icity.icityapp";
        shadowOf(home.getPackageManager()).installPackage(icity);
        tap("电子社保卡");
        Uri data = next().getData();
        assertEquals("icity", data.getScheme());
        assertTrue(data.getQueryParameter("data").contains("\"title\":\"电子社保卡\""));
    }

    @Test
    public void customerServiceOffersMessageAndDialer() {
        // The message option only toasts; the phone option starts ACTION_DIAL with a tel: URI for
        // the number shown in its label.
        tap("联系客服");
        tap("留言");
        assertEquals("此功能即将开放，敬请期待", ShadowToast.getTextOfLatestToast());
        tap("联系客服");
        tap("客服电话：400-000-0000");
        Intent intent = next();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel:400-000-0000", intent.getDataString());
    }

    @Test
    public void healthFileAndMallReopenMainWithIndex() {
        // Both entries restart MainActivity with an index extra, 2 for the health file and 3 for
        // the mall; the default -1 makes a missing extra fail.
        tap("健康档案");
        Intent intent = next();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("index", -1));
        tap("健康商城");
        assertEquals(3, next().getIntExtra("index", -1));
    }

    @Test
    public void comingSoonEntryOnlyToasts() {
        // The entry shows a toast and starts no screen.
        tap("健康评估");
        assertEquals("即将开放，敬请期待！", ShadowToast.getTextOfLatestToast());
        assertNull(next());
    }

    /**
     * The stored sign-in the router's gate reads, with the given real-name status.
     */
    private static void signIn(String authStatus) {
        // An empty authStatus leads the health-code gate to its notice, while TRUE lets it
        // through, as the tests above use them.
        KeyValueLogger.put("isrealogin", true);
        KeyValueLogger.put("authStatus", authStatus);
    }

    private void tap(String text) {
        // The 600 ms after each tap exceed the half-second double-tap guard, so consecutive taps
        // are all accepted.
        AppHost.click(home, text);
        AppHost.settle(600);
    }

    /**
     * The next screen the app started, past permission requests.
     */
    private static Intent next() {
        // Intents with no component whose action ends in REQUEST_PERMISSIONS are permission
        // requests Robolectric recorded; they are skipped so the screen started after them is
        // returned, and an empty queue ends the loop with null.
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null && intent.getAction() != null
                && intent.getAction().endsWith("REQUEST_PERMISSIONS"));
        return intent;
    }

    private static <T extends Activity> T open(Class<T> type) {
        // Fails unless the next started screen has the given type, then builds it from that same
        // intent so its extras reach the page, and waits a second for it to load.
        Intent intent = next();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        AppHost.settle(1000);
        return activity;
    }
}
