/*
 * Starts MainActivity under Robolectric against a fresh ReplacementServer per test, after setting
 * up server state (a published version, a session, real-name data) and stored keys. Tests then
 * check what the start-up jobs leave behind in KeyValueLogger, the cache directory, CacheStore and
 * dialogs. start builds and resumes the activity, records its controller for teardown, and settles
 * 1500 ms so the jobs' replies arrive. signIn stores a session the server really issued, and api
 * gives direct ApiService calls to prepare the server or compare with it.
 */
package com.caldanor.nmg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import com.caldanor.core.event.EventMessage;
import com.caldanor.core.network.retrofit.RetrofitManager;
import com.caldanor.core.util.CacheStore;
import com.caldanor.core.util.KeyValueLogger;
import com.caldanor.nmg.api.ApiService;
import com.caldanor.nmg.host.AppHost;
import com.caldanor.server.ReplacementServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * The jobs MainActivity runs at start (update check, session restore, after sign-in, home user
 * info, location) against the replacement server, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    private static final String MOBILE = "13800000001";

    private ReplacementServer server;
    /**
     * A test may start several times; every controller is kept and torn down in order.
     */
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();

    @Before
    public void setUp() {
        server = AppHost.startServer();
    }

    @After
    public void tearDown() {
        for (ActivityController<MainActivity> controller : started) {
            controller.pause().stop().destroy();
        }
        server.stop();
        // The amap.location property is process-wide, so it is cleared after each test to keep the
        // set location out of later ones.
        System.clearProperty("amap.location");
    }

    private MainActivity start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(controller);
        AppHost.settle(1500);
        return controller.get();
    }

    private static File cacheFile() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page.html");
        // createNewFile must succeed, so the file is known to be new and its later absence shows
        // that the start job removed it.
        assertTrue(file.createNewFile());
        return file;
    }

    /** The app's stored sign-in, as LoginUtil leaves it. */
    private void signIn() {
        KeyValueLogger.put("isrealogin", true);
        KeyValueLogger.put("h_token", server.signIn(MOBILE));
    }

    private static ApiService api() {
        return RetrofitManager.getInstance().create(RuntimeEnvironment.getApplication(), ApiService.class);
    }

    @Test
    public void updateCheck_newerVersionOpensForcedDialog() {
        // Version code 2 with the necessary flag true: the dialog shows the release notes, cannot
        // be cancelled, and MyApplication keeps the published version.
        server.publishVersion(2, "1.1.0", "https://download.example/nmg-1.1.0.apk", "修复已知问题", true, 0, "1.0");
        start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("修复已知问题", shadowOf((AlertDialog) dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(2, MyApplication.getInstance().version.getVersionCode());
    }

    @Test
    public void updateCheck_newerCacheCodeClearsCaches() throws Exception {
        File cached = cacheFile();
        CacheStore.getInstance().put("home_data_list_cache", "x");
        // Same version code 1 with cacheCode 3 above the stored value: there is no dialog,
        // webviewVersion becomes 3, and both the cache file and the CacheStore entry are gone.
        server.publishVersion(1, "1.0.0", "https://download.example/nmg-1.0.0.apk", "", false, 3, "1.0");
        start();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(3, KeyValueLogger.get("webviewVersion", 0));
        assertFalse(cached.exists());
        assertNull(CacheStore.getInstance().get("home_data_list_cache"));
    }

    @Test
    public void sessionRestore_validTokenKeepsSignInAndStoresHashcode() {
        signIn();
        start();
        assertEquals(true, KeyValueLogger.get("isrealogin", false));
        assertEquals(api().authToken().blockingFirst().getItem().getHashCode(),
                KeyValueLogger.get("useridHashcode", ""));
    }

    @Test
    public void afterSignIn_storesPasscodeStateAndHashcode() {
        MainActivity activity = start();
        KeyValueLogger.put("h_token", server.signIn(MOBILE));
        // Code 1 is the event SignInTest sees after a sign-in; reading isHealthPwd with a null
        // default and getting false shows the value was actually written.
        EventBus.getDefault().post(new EventMessage<>(1, null));
        AppHost.settle(1500);
        assertFalse(activity.isFinishing());
        assertEquals(false, KeyValueLogger.get("isHealthPwd", null));
        assertEquals(api().authToken().blockingFirst().getItem().getHashCode(),
                KeyValueLogger.get("useridHashcode", ""));
    }

    @Test
    public void homeUserInfo_storesWhatTheServerKnows() {
        signIn();
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                "{\"realName\":\"张三\",\"idCard\":\"11010519491231002X\"}");
        // The real-name data is put on the server before start, so the home job can read back the
        // name, card and TRUE status along with the mobile, and the number shows on screen.
        assertEquals(0, api().authenticate("user_service/api/v1/real/auth/user", body).blockingFirst().getCode());
        MainActivity activity = start();
        assertEquals(MOBILE, KeyValueLogger.get("ownusermobile", ""));
        assertEquals("张三", KeyValueLogger.get("ownusername", ""));
        assertEquals("11010519491231002X", KeyValueLogger.get("ownusercardid", ""));
        assertEquals("TRUE", KeyValueLogger.get("authStatus", ""));
        assertNotNull(AppHost.find(activity, MOBILE));
    }

    @Test
    public void location_storesPositionAndCityUnderTheReadersKeys() {
        // The fields are latitude, longitude, city name, city code and district code. The name is
        // stored without its last character, and 150203 becomes 150200, with its last two digits
        // zeroed.
        System.setProperty("amap.location", "40.65,109.84,包头市,0472,150203");
        start();
        assertEquals("40.65", KeyValueLogger.get("Latitude", ""));
        assertEquals("109.84", KeyValueLogger.get("Longitude", ""));
        assertEquals("0472", KeyValueLogger.get("selectedCityCode", ""));
        assertEquals("包头", KeyValueLogger.get("selectedCityName", ""));
        assertEquals("150200", KeyValueLogger.get("selectedAdressCode", ""));
    }

    @Test
    public void sessionRestore_invalidTokenClearsSignIn() throws Exception {
        signIn();
        // Ending the session on the server makes the start-up token check fail; the keys are then
        // removed outright, the cache file is deleted, and the home page shows its sign-in label.
        server.endSession((String) KeyValueLogger.get("h_token", ""));
        File cached = cacheFile();
        MainActivity activity = start();
        assertFalse(KeyValueLogger.getAll().containsKey("isrealogin"));
        assertFalse(KeyValueLogger.getAll().containsKey("h_token"));
        assertFalse(cached.exists());
        assertNotNull(AppHost.find(activity, "登录 / 注册"));
    }

    @Test
    public void updateCheck_versionCompare() {
        // Same version, cacheCode not newer than the stored one: nothing happens.
        KeyValueLogger.put("webviewVersion", 4);
        // Stored 4 against published 4: the cacheCode must be greater, not equal, for anything to
        // happen.
        server.publishVersion(1, "1.0.0", "https://download.example/nmg-1.0.0.apk", "", false, 4, "1.0");
        start();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(4, KeyValueLogger.get("webviewVersion", 0));
        // Newer version without a package path: no dialog, only the cache check.
        server.publishVersion(2, "1.1.0", "", "无安装包", false, 5, "1.0");
        start();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(5, KeyValueLogger.get("webviewVersion", 0));
        // Newer version, not necessary: the dialog can be put off.
        server.publishVersion(3, "1.2.0", "https://download.example/nmg-1.2.0.apk", "新功能", false, 5, "1.0");
        start();
        assertTrue(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
    }

    @Test
    public void serverDown_noDialogNoCrashAndSignInKept() {
        signIn();
        server.publishVersion(2, "1.1.0", "https://download.example/nmg-1.1.0.apk", "修复已知问题", true, 0, "1.0");
        // The version is published and then the server stopped, so no start call gets an answer:
        // no dialog appears, a token-failure toast shows, and the stored sign-in is kept instead
        // of being cleared as for an ended session.
        server.stop();
        MainActivity activity = start();
        assertFalse(activity.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("获取token失败", ShadowToast.getTextOfLatestToast());
        assertEquals(true, KeyValueLogger.get("isrealogin", false));
    }

    @Test
    public void networkLayer_sendsTokenAndRewritesOtherHosts() {
        signIn();
        String token = (String) KeyValueLogger.get("h_token", "");
        // The token is accepted; logOut goes to another host's address yet returns 0, and
        // afterwards the same token gets -1, as does authToken once no token is stored.
        assertEquals(0, api().loginBySsoToken(token).blockingFirst().getCode());
        assertEquals(0, api().logOut("https://www.health-portal.example/api/v2/user/logout").blockingFirst().getCode());
        assertEquals(-1, api().loginBySsoToken(token).blockingFirst().getCode());
        KeyValueLogger.put("h_token", null);
        assertEquals(-1, api().authToken().blockingFirst().getCode());
    }
}
