/*
 * Drives each sign-in path of FacePhoneLoginActivity under Robolectric against a fresh
 * ReplacementServer per test, reading SMS codes back from that server. Every screen is built
 * through an ActivityController kept in screens. The helpers type into or tap views found by id or
 * text through AppHost, and settle the main looper after each step so requests and fragment
 * changes complete; shown reports the fragment now in the container. The test instance stays
 * registered on the default EventBus for its whole run and records each EventMessage code in
 * events. Tests check those codes together with toasts, started intents and KeyValueLogger keys.
 */
package com.caldanor.nmg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.caldanor.core.event.EventMessage;
import com.caldanor.core.util.KeyValueLogger;
import com.caldanor.nmg.baiduface.FaceLivenessExpActivity;
import com.caldanor.nmg.host.AppHost;
import com.caldanor.nmg.ui.activity.FacePhoneLoginActivity;
import com.caldanor.nmg.ui.activity.WebViewActivity;
import com.caldanor.nmg.ui.fragment.GetCodeFragment;
import com.caldanor.nmg.ui.fragment.RealAuthFragment;
import com.caldanor.nmg.ui.fragment.SetPwdFragment;
import com.caldanor.nmg.ui.fragment.VerifyCodeFragment;
import com.caldanor.server.ReplacementServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Sign-in from FacePhoneLoginActivity: SMS code, password, forgotten password, WeChat,
 * face, agreements and the real-name step, against the replacement server; then their refusals.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private static final String MOBILE = "13800000001";
    /**
     * The weighted sum of the first 17 digits is 154, and 154 mod 11 is 0, which maps to check
     * character 1, matching the last character. The 17th digit, 1, is odd, which the ID format
     * reads as male, agreeing with the expected gender MALE.
     */
    private static final String ID_CARD = "110101199003070011";

    private ReplacementServer server;
    /**
     * Every controller built in a test, the face and web screens included, is kept so that
     * tearDown can pause, stop and destroy it in build order.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final List<Integer> events = new ArrayList<>();

    @Before
    public void setUp() {
        server = AppHost.startServer();
        // The default EventBus is process-wide, so unregistering in tearDown keeps a finished test
        // instance from receiving later posts.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        server.stop();
    }

    @Subscribe
    public void onEvent(EventMessage<?> message) {
        // Only the code is kept: the tests expect 1 after the SMS sign-up and 16 after the
        // real-name step.
        events.add(message.getCode());
    }

    private FacePhoneLoginActivity open() {
        ActivityController<FacePhoneLoginActivity> screen = Robolectric.buildActivity(FacePhoneLoginActivity.class).setup();
        screens.add(screen);
        AppHost.settle(500);
        return screen.get();
    }

    private static void type(Activity activity, String id, String text) {
        ((TextView) AppHost.find(activity, id)).setText(text);
        // Typing alone can move a screen on (a full SMS code opens the next page without a tap),
        // so each value is followed by a settle.
        AppHost.settle(2000);
    }

    private static void tap(Activity activity, String idOrText) {
        AppHost.click(AppHost.find(activity, idOrText));
        AppHost.settle(2000);
    }

    private static Fragment shown(FacePhoneLoginActivity activity) {
        // Null when the container is empty, which tests read as being back on the screen's own
        // form.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String text(Activity activity, String id) {
        return ((TextView) AppHost.find(activity, id)).getText().toString();
    }

    /** Types the phone, ticks the agreements and asks for the SMS code. */
    private FacePhoneLoginActivity requestCode(String mobile) {
        FacePhoneLoginActivity activity = open();
        type(activity, "et_login_phone", mobile);
        // cb_sel is the agreement box; without it the get-code tap is refused with a toast, as
        // refusals_wrongPhoneAndWrongCode checks.
        tap(activity, "cb_sel");
        tap(activity, "ll_login_or_get_code");
        return activity;
    }

    /** Signs a new user up by SMS code and sets the password; ends on the real-name step. */
    private FacePhoneLoginActivity signUp(String mobile, String password) {
        FacePhoneLoginActivity activity = requestCode(mobile);
        // A new number is taken to SetPwdFragment after the code, so et_pwd and tv_confirm
        // complete the sign-up and leave RealAuthFragment shown.
        type(activity, "et_input_verify_code", server.lastSmsCode(mobile));
        type(activity, "et_pwd", password);
        tap(activity, "tv_confirm");
        return activity;
    }

    /** Password mode: phone, password, agreements, 登录. */
    private FacePhoneLoginActivity passwordLogin(String mobile, String password) {
        FacePhoneLoginActivity activity = open();
        // The form is switched to password mode by its text before the fields are filled; the box
        // is ticked after typing and before the submit tap.
        tap(activity, "手机号密码登录");
        type(activity, "et_login_phone", mobile);
        type(activity, "et_login_pwd", password);
        tap(activity, "cb_sel");
        tap(activity, "ll_login_or_get_code");
        return activity;
    }

    private static Intent nextStarted(Activity activity) {
        // Takes the next started intent off the queue, or returns null when there is none.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void smsCode_newUserSetsPasswordThenRealNameStep_knownUserSignsIn() {
        FacePhoneLoginActivity activity = requestCode(MOBILE);
        assertTrue(shown(activity) instanceof VerifyCodeFragment);
        assertEquals(MOBILE, text(activity, "tv_phone_no"));
        // The countdown label is matched as digits plus a fixed suffix, so the test does not
        // depend on how many seconds remain.
        assertTrue(text(activity, "tv_regain_verify_code").matches("\\d+s后可重新获取"));

        type(activity, "et_input_verify_code", server.lastSmsCode(MOBILE));
        assertTrue(shown(activity) instanceof SetPwdFragment);
        assertEquals("设置登录密码", text(activity, "tv_title_name"));
        type(activity, "et_pwd", "abc123");
        tap(activity, "tv_confirm");
        assertTrue(shown(activity) instanceof RealAuthFragment);
        assertEquals(true, KeyValueLogger.get("isrealogin", false));
        assertEquals(MOBILE, KeyValueLogger.get("ownusermobile", ""));
        assertTrue(events.contains(1));
        // signed in already: back on the real-name page leaves the sign-in screen
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // The second round is a known user: the code sign-in shows the success toast yet still
        // lands on RealAuthFragment, while realName_verifiedIdentityStoredThenSignInGoesToMain
        // shows a verified user going to MainActivity.
        activity = requestCode(MOBILE);
        type(activity, "et_input_verify_code", server.lastSmsCode(MOBILE));
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity) instanceof RealAuthFragment);
    }

    @Test
    public void password_signsInAndOpensMain() {
        signUp(MOBILE, "abc123");
        // clear drops the session signUp stored, so the password login starts signed out and the
        // h_token checked is its own; no stored value may equal the plain password.
        KeyValueLogger.clear();
        FacePhoneLoginActivity activity = passwordLogin(MOBILE, "abc123");
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertFalse(KeyValueLogger.getAll().containsValue("abc123"));
        assertNotEquals("", KeyValueLogger.get("h_token", ""));
    }

    @Test
    public void forgottenPassword_newPasswordSignsIn() {
        signUp(MOBILE, "abc123");
        FacePhoneLoginActivity activity = open();
        tap(activity, "手机号密码登录");
        tap(activity, "tv_forget_pw");
        assertEquals("忘记密码", text(activity, "tv_title_name"));
        // back leaves the page, not the sign-in screen
        activity.onBackPressed();
        // settle lets the back-stack change finish before shown is read; null with the activity
        // still open means only the page was left.
        AppHost.settle(500);
        assertEquals(null, shown(activity));
        assertFalse(activity.isFinishing());
        tap(activity, "tv_forget_pw");
        type(activity, "et_phone", MOBILE);
        tap(activity, "ll_get_code");
        assertTrue(shown(activity) instanceof VerifyCodeFragment);
        // This path's code is issued under the CHANGE_PASSWORD purpose, so lastSmsCode is asked
        // for that one.
        type(activity, "et_input_verify_code", server.lastSmsCode(MOBILE, "CHANGE_PASSWORD"));
        assertEquals("重置登录密码", text(activity, "tv_title_name"));
        type(activity, "et_pwd", "xyz789");
        tap(activity, "tv_confirm");
        // After the reset the container is empty again, and the new password then signs in on a
        // fresh screen.
        assertEquals(null, shown(activity));

        activity = passwordLogin(MOBILE, "xyz789");
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void wechat_unboundBindsPhoneThenBoundSignsIn() {
        FacePhoneLoginActivity activity = open();
        tap(activity, "cb_sel");
        tap(activity, "ll_wx_login");
        // The first try finds no bound account and opens phone binding, whose code is issued under
        // WX_BIND. Binding signs in and stores userifwechat, so a second try on a new screen goes
        // straight to MainActivity.
        assertEquals("该微信未绑定账户，请先绑定！", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity) instanceof GetCodeFragment);
        assertEquals("绑定手机号", text(activity, "tv_title_name"));
        type(activity, "et_phone", MOBILE);
        tap(activity, "ll_get_code");
        type(activity, "et_input_verify_code", server.lastSmsCode(MOBILE, "WX_BIND"));
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity) instanceof RealAuthFragment);
        assertEquals(true, KeyValueLogger.get("userifwechat", false));

        activity = open();
        tap(activity, "cb_sel");
        tap(activity, "ll_wx_login");
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void face_opensLivenessScreenThatShowsLicenceRefusal() {
        FacePhoneLoginActivity activity = open();
        tap(activity, "cb_sel");
        tap(activity, "ll_face_login");
        Intent intent = nextStarted(activity);
        // The sign-in screen passes resource "0"; the liveness screen built from that intent shows
        // its title and the licence-refused tip string from resources.
        assertEquals("0", intent.getStringExtra("resource"));
        ActivityController<FaceLivenessExpActivity> face = Robolectric.buildActivity(FaceLivenessExpActivity.class, intent).setup();
        screens.add(face);
        assertEquals("人脸识别登录", text(face.get(), "tv_title"));
        assertEquals(face.get().getString(R.string.face_license_refused), text(face.get(), "tv_face_tip"));
    }

    @Test
    public void agreements_openWebPages() {
        FacePhoneLoginActivity activity = open();
        String[] links = {"《用户服务协议》", "《隐私政策》", "《儿童隐私政策》"};
        String[] pages = {"useragre", "privpoli", "childagree"};
        // links and pages are parallel arrays; each tap must start WebViewActivity whose url extra
        // is that page's address and is also the url its WebView loaded.
        for (int i = 0; i < links.length; i++) {
            tap(activity, links[i]);
            Intent intent = nextStarted(activity);
            assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
            String url = "https://agreement.example/http_agree/app/" + pages[i] + ".html";
            assertEquals(url, intent.getStringExtra("url"));
            ActivityController<WebViewActivity> web = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
            screens.add(web);
            assertEquals(url, shadowOf((WebView) AppHost.find(web.get(), "web_view")).getLastLoadedUrl());
        }
    }

    @Test
    public void realName_verifiedIdentityStoredThenSignInGoesToMain() {
        FacePhoneLoginActivity activity = signUp(MOBILE, "abc123");
        type(activity, "et_real_name", "张三");
        type(activity, "et_id_card", ID_CARD);
        // The real-name step shown after signUp takes the name and the ID. On success the screen
        // finishes, isrealauth, the ID and the gender are stored, and event 16 is posted.
        tap(activity, "tv_confirm");
        assertEquals("认证成功", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(true, KeyValueLogger.get("isrealauth", false));
        assertEquals(ID_CARD, KeyValueLogger.get("usercardid", ""));
        assertEquals("MALE", KeyValueLogger.get("gender", ""));
        assertTrue(events.contains(16));

        activity = requestCode(MOBILE);
        // A verified user signing in by code again goes straight to MainActivity.
        type(activity, "et_input_verify_code", server.lastSmsCode(MOBILE));
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void refusals_wrongPhoneAndWrongCode() {
        FacePhoneLoginActivity activity = open();
        View getCode = AppHost.find(activity, "ll_login_or_get_code");
        TextView phone = (TextView) AppHost.find(activity, "et_login_phone");
        // The phone error shows only when the field loses focus, so focus is taken before typing
        // the seven-digit number and dropped after; the get-code button is already disabled while
        // the number is short.
        phone.requestFocus();
        type(activity, "et_login_phone", "1380000");
        assertFalse(getCode.isEnabled());
        phone.clearFocus();
        assertEquals(View.VISIBLE, AppHost.find(activity, "tv_phone_error_msg").getVisibility());

        type(activity, "et_login_phone", MOBILE);
        tap(activity, "ll_login_or_get_code");
        assertTrue(ShadowToast.getTextOfLatestToast().toString().startsWith("请先勾选"));
        tap(activity, "cb_sel");
        tap(activity, "ll_login_or_get_code");
        String code = server.lastSmsCode(MOBILE);
        // Picks a code that surely differs from the one issued: 111111 when the server issued
        // 000000, and 000000 otherwise.
        type(activity, "et_input_verify_code", code.equals("000000") ? "111111" : "000000");
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity) instanceof VerifyCodeFragment);
        assertEquals(false, KeyValueLogger.get("isrealogin", false));
    }

    @Test
    public void refusals_wrongPasswordAndUnregisteredPhone() {
        signUp(MOBILE, "abc123");
        KeyValueLogger.clear();
        // The password has one extra character; the screen stays open and no sign-in flag is
        // stored.
        FacePhoneLoginActivity activity = passwordLogin(MOBILE, "abc1234");
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals(false, KeyValueLogger.get("isrealogin", false));

        // This number differs from MOBILE in its last digit and was never signed up. The dialog's
        // message is read from the standard android message view, and its register button switches
        // the form back to the get-code label.
        activity = passwordLogin("13800000002", "abc123");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("当前手机号尚未注册健康包头账号，请先注册",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        tap(activity, "立即注册");
        assertEquals("获取验证码", text(activity, "tv_login_or_get_code"));
    }

    @Test
    public void refusals_invalidIdCard() {
        FacePhoneLoginActivity activity = signUp(MOBILE, "abc123");
        type(activity, "et_real_name", "张三");
        // Only the check character differs from ID_CARD, so the number fails the mod-11 check;
        // reading isrealauth with a default of true proves that false was stored.
        type(activity, "et_id_card", "110101199003070012");
        tap(activity, "tv_confirm");
        assertEquals("身份证号码不正确", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals(false, KeyValueLogger.get("isrealauth", true));
    }
}
