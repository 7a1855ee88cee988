/*
 * Drives the passcode screens and EntranceRouter under Robolectric against a ReplacementServer
 * that each test starts anew. setUp signs in through the same three API calls the login screen
 * uses and writes the resulting token and flags into KeyValueLogger, so every test starts signed
 * in. Tests open activities from the intent the app itself started, or from a fresh intent when
 * there is none. They then run the main looper with settle so server replies land, and check
 * toasts, stored keys and the server's answers through ApiService. The helper started consumes the
 * started-activity queue, so each started intent can be read only once.
 */
package com.caldanor.nmg;

import static com.caldanor.nmg.host.AppHost.find;
import static com.caldanor.nmg.host.AppHost.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.caldanor.core.network.retrofit.RetrofitManager;
import com.caldanor.core.util.KeyValueLogger;
import com.caldanor.nmg.api.ApiService;
import com.caldanor.nmg.bean.AppEntranceBean;
import com.caldanor.nmg.bean.HomeBean;
import com.caldanor.nmg.bean.LoginCAData;
import com.caldanor.nmg.host.AppHost;
import com.caldanor.nmg.ui.activity.CheckPasswordActivity;
import com.caldanor.nmg.ui.activity.SetPasswordActivity;
import com.caldanor.nmg.ui.activity.WebBrowserActivity;
import com.caldanor.nmg.ui.fragment.SetHealthPwdFragment;
import com.caldanor.nmg.ui.fragment.VerifyPwdFragment;
import com.caldanor.nmg.util.AssetReader;
import com.caldanor.nmg.util.EntranceRouter;
import com.caldanor.nmg.util.JsonSpanUtil;
import com.caldanor.server.ReplacementServer;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

/**
 * The security passcode (安全口令): set (SMS path and in-activity path), reset, check, and the
 * protected home entries (出生证明, 疫苗接种, 检查检验报告) it opens, signed in, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class PasscodeTest {

    private static final String MOBILE = "13800000006";

    private ReplacementServer server;
    private ApiService api;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        // The server's SMS resend interval is set to zero so that more than one code request in a
        // test is not held back by it.
        server.setSmsResendIntervalMillis(0);
        api = RetrofitManager.getInstance().create(RuntimeEnvironment.getApplication(), ApiService.class);
        // Signed in by SMS as the login screen does it (sms/token/noAuth, cas/login/sms, bn/login).
        api.getByMobile("api/v2/user/sms/token/noAuth", MOBILE, "LOGIN").blockingFirst();
        // The code request above must come first, because lastSmsCode reads back the code the
        // server issued for it; cas/login/sms trades that code for the st and cat values that
        // bn/login takes next.
        LoginCAData.ItemBean ca = api.postLoginCa("api/v2/user/cas/login/sms",
                json("{\"mobile\":\"" + MOBILE + "\",\"code\":\"" + server.lastSmsCode(MOBILE) + "\"}")).blockingFirst().getItem();
        // The item bn/login returns becomes h_token, and isrealogin and ownusermobile are set
        // beside it in the form the app keeps after a login.
        KeyValueLogger.put("h_token", api.queryService("api/v2/user/bn/login", "", ca.getSt(), ca.getCat()).blockingFirst().getItem());
        KeyValueLogger.put("isrealogin", true);
        KeyValueLogger.put("ownusermobile", MOBILE);
    }

    @After
    public void tearDown() {
        // Stopping the server here means every test gets its own server from setUp.
        server.stop();
    }

    /** Job: set the passcode from a protected home entry: dialog, SMS code, passcode twice. */
    @Test
    public void setsPasscodeFromHomeEntryWithSmsCode() {
        MainActivity main = home();
        // With no passcode flag stored, a protected entry shows the confirm dialog instead of a
        // page; tapping its button starts SetPasswordActivity, which open then takes from the
        // started queue.
        EntranceRouter.openEntranceChecked(main, entry("出生证明"), true);
        settle(300);
        assertEquals("设置安全口令？", ((TextView) find(main, "设置安全口令？")).getText().toString());
        find(main, "确定").performClick();
        SetPasswordActivity set = open(SetPasswordActivity.class);
        assertEquals("验证手机号", ((TextView) find(set, "tv_top_model")).getText().toString());
        // The page first checks the phone with a code read back from the server; after settle the
        // container shows SetHealthPwdFragment, whose field and button confirm fills before the
        // second entry in VerifyPwdFragment.
        type(set, "et_input_verify_code", server.lastSmsCode(MOBILE));
        settle(1500);
        SetHealthPwdFragment first = (SetHealthPwdFragment) top(set);
        confirm(set, first.etPwd, first.tvSetPwd, "135790");
        assertEquals("安全认证设置成功，可以通过口令查看隐私数据", ShadowToast.getTextOfLatestToast().toString());
        assertTrue(set.isFinishing());
        // Success is checked in three places: the activity finishing, the local isHealthPwd flag,
        // and auth/code/have answering true on the server.
        assertTrue((boolean) KeyValueLogger.get("isHealthPwd", false));
        assertTrue(api.verifyStatus("api/v2/user/auth/code/have").blockingFirst().getItem());
    }

    /** Job: the passcode field of SetPasswordActivity itself (VerifyPwdFragment type 1); again it is a reset. */
    @Test
    public void setsAndResetsPasscodeInActivity() {
        // Index 0 is the first set and index 1 the reset with another passcode, each with its own
        // toast; every pass opens a new SetPasswordActivity because the previous one has finished.
        String[] toasts = {"安全认证设置成功，可以通过口令查看隐私数据", "口令重置成功"};
        String[] passcodes = {"246810", "135790"};
        for (int i = 0; i < 2; i++) {
            SetPasswordActivity set = open(SetPasswordActivity.class);
            confirm(set, set.etPwd, set.tvSetPwd, passcodes[i]);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast().toString());
            assertTrue(set.isFinishing());
        }
        // A reply code of 0 for 135790 at auth/code/check shows that the server now holds the
        // second passcode.
        assertEquals(0, api.resetHealthPwd("api/v2/user/auth/code/check", json("{\"authCode\":\"135790\"}")).blockingFirst().getCode());
    }

    /** Job: an expired authorisation: CheckPasswordActivity takes the passcode and opens the page. */
    @Test
    public void checksPasscodeThenOpensPage() {
        setPasscode("135790");
        // The passcode is set but no healthAuthenticationToken is stored, so this entry routes to
        // CheckPasswordActivity rather than to the page.
        MainActivity main = home();
        AppEntranceBean vaccination = entry("疫苗接种");
        EntranceRouter.openEntranceChecked(main, vaccination, true);
        CheckPasswordActivity check = open(CheckPasswordActivity.class);
        type(check, "passwordEdt", "135790");
        find(check, "tv_check_pwd").performClick();
        settle(1500);
        // A correct passcode stores a non-empty token and an expiry that isPast does not see as
        // past. The started url is forwardContent followed by relationId, relationType=SELF and
        // validTime, and ends with authCode set to that token.
        String token = KeyValueLogger.get("healthAuthenticationToken", "").toString();
        assertFalse(token.isEmpty());
        assertFalse(isPast(KeyValueLogger.get("authenticationTokenValide", "").toString()));
        String url = started(WebBrowserActivity.class).getStringExtra("url");
        assertTrue(url, url.startsWith(vaccination.getLink().getForwardContent() + "&relationId=&relationType=SELF&validTime="));
        assertTrue(url, url.endsWith("&authCode=" + token));
        assertTrue(check.isFinishing());
    }

    /** Job: a valid authorisation opens the protected page straight away, with the parameters appended. */
    @Test
    public void opensProtectedPageWithValidAuthorisation() {
        setPasscode("135790");
        // A stored token whose expiry is 30 minutes ahead counts as valid, so the router skips the
        // check screen and the WebView loads the url with tok-1 as authCode.
        KeyValueLogger.put("healthAuthenticationToken", "tok-1");
        KeyValueLogger.put("authenticationTokenValide", minutesFromNow(30));
        MainActivity main = home();
        AppEntranceBean inspection = entry("检查检验报告");
        EntranceRouter.openEntranceChecked(main, inspection, true);
        WebBrowserActivity web = open(WebBrowserActivity.class);
        String loaded = shadowOf((WebView) find(web, "web_view")).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith(inspection.getLink().getForwardContent() + "&relationId=&relationType=SELF&validTime="));
        assertTrue(loaded, loaded.endsWith("&authCode=tok-1"));
    }

    /** Refusals: the rule (all one digit), a second entry that differs, a wrong passcode at the check. */
    @Test
    public void refusesRepeatedDigitsMismatchAndWrongPasscode() {
        SetPasswordActivity set = open(SetPasswordActivity.class);
        // The repeated-digit rule is checked as soon as the text is set, with no click: the toast
        // appears and the button stays disabled.
        set.etPwd.setText("111111");
        assertEquals("口令不允许为连续重复数字！", ShadowToast.getTextOfLatestToast().toString());
        assertFalse(set.tvSetPwd.isEnabled());
        set.etPwd.setText("135790");
        set.tvSetPwd.performClick();
        settle(300);
        VerifyPwdFragment again = (VerifyPwdFragment) top(set);
        // The second entry differs only in its last digit; after the refusal, auth/code/have still
        // answers false, showing that no passcode reached the server.
        again.etPwd.setText("135791");
        assertEquals("两次输入口令不一致！", ShadowToast.getTextOfLatestToast().toString());
        assertFalse(again.tvSetPwd.isEnabled());
        assertFalse(api.verifyStatus("api/v2/user/auth/code/have").blockingFirst().getItem());

        setPasscode("135790");
        // The activity is built directly with the bean extra in the same form the router passes
        // it. The wrong passcode must then clear the field, store no token, start no page and
        // leave the activity open.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckPasswordActivity.class)
                .putExtra("bean", JsonSpanUtil.toJson(entry("出生证明")));
        CheckPasswordActivity check = Robolectric.buildActivity(CheckPasswordActivity.class, intent).setup().get();
        type(check, "passwordEdt", "246810");
        find(check, "tv_check_pwd").performClick();
        settle(1500);
        assertEquals("口令错误，请重新输入", ShadowToast.getTextOfLatestToast().toString());
        assertEquals("", ((TextView) find(check, "passwordEdt")).getText().toString());
        assertEquals("", KeyValueLogger.get("healthAuthenticationToken", "").toString());
        assertNull(started(WebBrowserActivity.class));
        assertFalse(check.isFinishing());
    }

    /** The expiry rule (isAuthenticationExpired): empty, unparseable or past "yyyy-MM-dd HH:mm" asks again. */
    @Test
    public void expiredAuthorisationAsksForPasscode() {
        MainActivity main = home();
        AppEntranceBean birth = entry("出生证明");
        // Before isHealthPwd is set, openAuthenticatedLink returns false and shows a dialog.
        assertFalse(EntranceRouter.openAuthenticatedLink(birth, main));
        settle(300);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        KeyValueLogger.put("isHealthPwd", true);
        // There are three kinds of expired value: empty, text that is no time, and one minute ago.
        // Each must return false and start CheckPasswordActivity with the same entry, compared by
        // forwardContent after the JSON round trip.
        String[] expired = {"", "soon", minutesFromNow(-1)};
        for (String validTime : expired) {
            KeyValueLogger.put("authenticationTokenValide", validTime);
            assertFalse(validTime, EntranceRouter.openAuthenticatedLink(birth, main));
            assertEquals(birth.getLink().getForwardContent(),
                    JsonSpanUtil.fromJson(started(CheckPasswordActivity.class).getStringExtra("bean"), AppEntranceBean.class)
                            .getLink().getForwardContent());
        }
        // Two minutes ahead is valid with or without a seconds part, so an appended ":59" still
        // parses. In the url the validTime is form-encoded: a space becomes + and each colon
        // becomes %3A, so "HH:mm" appears as "HH%3Amm".
        String[] valid = {minutesFromNow(2), minutesFromNow(2) + ":59"};
        for (String validTime : valid) {
            KeyValueLogger.put("authenticationTokenValide", validTime);
            assertTrue(validTime, EntranceRouter.openAuthenticatedLink(birth, main));
            assertTrue(started(WebBrowserActivity.class).getStringExtra("url").contains("&validTime=" + validTime.replace(" ", "+").replace(":", "%3A")));
        }
    }

    // ------------------------------------------------------------------ helpers

    private static RequestBody json(String body) {
        return RequestBody.create(MediaType.parse("application/json"), body);
    }

    /** The passcode stored on the server, and the flag the app keeps after login (auth/code/have). */
    private void setPasscode(String passcode) {
        // The passcode is set through auth/code/update directly, and the test fails at once unless
        // the reply code is 0.
        assertEquals(0, api.updateFlag("api/v2/user/auth/code/update", json("{\"authCode\":\"" + passcode + "\"}")).blockingFirst().getCode());
        KeyValueLogger.put("isHealthPwd", true);
    }

    private static MainActivity home() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(1000);
        // Draining the queue here means later calls to started see only what the test's own steps
        // start.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // what the main screen started on its own is not under test here
        }
        // AssetReader's double-tap guard is static, so it remembers the taps of earlier tests (whose
        // clock ran further): let the clock pass them, then the guard's interval.
        while (!AssetReader.checkAccess(0)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AssetReader.CLICK_INTERVAL_MS));
        return main;
    }

    /** The entry of the home page (homedata's special blocks) with the given title. */
    private static AppEntranceBean entry(String title) {
        // The homedata asset is read on every call, and the first item whose title matches exactly
        // across all special blocks is returned; a missing title fails with its name instead of a
        // null further on.
        HomeBean home = JsonSpanUtil.parseJson(AssetReader.read("homedata", RuntimeEnvironment.getApplication()), HomeBean.class);
        for (AppEntranceBean block : home.getSpecialBlocks()) {
            for (AppEntranceBean item : block.getItems()) {
                if (title.equals(item.getTitle())) {
                    return item;
                }
            }
        }
        throw new AssertionError("no entry " + title);
    }

    /** The next started activity of the given class (others skipped), or null. */
    private static Intent started(Class<? extends Activity> type) {
        Intent next;
        // Intents of other classes, and intents with no component, are consumed and dropped, so a
        // later call cannot see them.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    /** Opens the activity the app started (or a fresh one) and lets its first calls finish. */
    private static <T extends Activity> T open(Class<T> type) {
        Intent intent = started(type);
        // Building from the app's intent passes its extras on (CheckPasswordActivity gets its bean
        // this way); without one the screen opens with a bare intent.
        T activity = Robolectric.buildActivity(type, intent != null ? intent : new Intent(RuntimeEnvironment.getApplication(), type)).setup().get();
        settle(1500);
        return activity;
    }

    private static void type(Activity activity, String id, String text) {
        ((TextView) find(activity, id)).setText(text);
    }

    /** The fragment on top in SetPasswordActivity's container. */
    private static Fragment top(SetPasswordActivity set) {
        // Returns null when the container is empty; callers cast the result, so an unexpected
        // fragment fails with a ClassCastException.
        return set.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The passcode in the first field, next, the same again in VerifyPwdFragment, confirm. */
    private static void confirm(SetPasswordActivity set, TextView field, View next, String passcode) {
        field.setText(passcode);
        next.performClick();
        // settle runs the main looper after the click, so top reads the fragment shown as a result
        // of it.
        settle(300);
        VerifyPwdFragment again = (VerifyPwdFragment) top(set);
        again.etPwd.setText(passcode);
        again.tvSetPwd.performClick();
        settle(1500);
    }

    private static String minutesFromNow(int minutes) {
        // The long literal keeps the product in long: -1 gives 60,000 ms ago, formatted to the
        // minute in the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis() + minutes * 60_000L));
    }

    private static boolean isPast(String validTime) {
        // Fixed-width, zero-padded "yyyy-MM-dd HH:mm" strings sort in the same order as the times
        // they name, so a string comparison is enough; the current minute itself counts as not
        // past.
        return validTime.compareTo(minutesFromNow(0)) < 0;
    }
}
