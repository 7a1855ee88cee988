/*
 * Drives the account, identity, family and health-code screens under Robolectric, against a
 * replacement server that setUp starts and tearDown stops for each test. A test signs in through
 * AppHost.setup, then opens screens with open or next. Both record the controller so tearDown can
 * take down what is still alive. It acts through click and type, each followed by AppHost.settle
 * before the next step. Results are checked on screen text and toasts, on values stored through
 * KeyValueLogger, and on the server's own state, read back through the app's ApiService.
 */
package com.caldanor.nmg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.caldanor.core.event.EventMessage;
import com.caldanor.core.network.retrofit.RetrofitManager;
import com.caldanor.core.util.KeyValueLogger;
import com.caldanor.nmg.adapter.MyFamilyAdapter;
import com.caldanor.nmg.api.ApiService;
import com.caldanor.nmg.bean.CustomResultBean;
import com.caldanor.nmg.bean.FamilyMemberBean;
import com.caldanor.nmg.host.AppHost;
import com.caldanor.nmg.ui.activity.AboutActivity;
import com.caldanor.nmg.ui.activity.AddCustomActivity;
import com.caldanor.nmg.ui.activity.AddFamilyMemberActivity;
import com.caldanor.nmg.ui.activity.AuthHealthInfoActivity;
import com.caldanor.nmg.ui.activity.AuthPassActivity;
import com.caldanor.nmg.ui.activity.BindPhoneActivity;
import com.caldanor.nmg.ui.activity.CancellationAccountActivity;
import com.caldanor.nmg.ui.activity.ChangeFamilyActivity;
import com.caldanor.nmg.ui.activity.CheckAuthenticationActivity;
import com.caldanor.nmg.ui.activity.FamilyIdcardAuthActivity;
import com.caldanor.nmg.ui.activity.RetPasswordActivity;
import com.caldanor.nmg.ui.activity.SetActivity;
import com.caldanor.nmg.ui.activity.SetPasswordActivity;
import com.caldanor.nmg.ui.activity.ShowCodeActivity;
import com.caldanor.nmg.ui.activity.UnBindWechatActivity;
import com.caldanor.nmg.ui.activity.WaitPatSelectActivity;
import com.caldanor.nmg.ui.activity.WebBrowserActivity;
import com.caldanor.nmg.ui.activity.WebViewActivity;
import com.caldanor.nmg.util.JsonSpanUtil;
import com.caldanor.server.ReplacementServer;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.suke.widget.SwitchButton;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The account, identity, family and health-code screens, each opened directly while
 * signed in, against the replacement server; then the refusals they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /**
     * The signed-in account's phone. Settings shows it masked, and codes sent to it are read back
     * with server.lastSmsCode instead of being typed as fixed values.
     */
    private static final String MOBILE = "13800000001";
    /**
     * Identity used when a test signs in as verified. Its birth digits are what the verification
     * test expects stored as userbirthday, 19900307.
     */
    private static final String ID_CARD = "110101199003070011";
    /** Born 2015: 14 or under, added without a phone step. */
    private static final String CHILD_ID = "110101201501010011";
    /** Born 1985: over 14. */
    private static final String ADULT_ID = "110101198501010033";

    /**
     * A new server for each test, from setUp.
     */
    private ReplacementServer server;
    /**
     * Every controller built through open, so tearDown can close the screens that are left. The
     * health-code test also looks one up here to pause the covered screen.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() {
        server = AppHost.startServer();
    }

    @After
    public void tearDown() {
        // Screens that finished themselves during a test may already be destroyed. They are
        // skipped, so each activity is taken down only once.
        for (ActivityController<?> controller : started) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        // Stopped last, after every screen recorded in started has been handled.
        server.stop();
    }

    /**
     * Signs in with or without real-name identity.
     */
    private static void signIn(String identity) throws Exception {
        // With no identity the command is signin:13800000001. With ID_CARD it becomes
        // signin:13800000001,张三,110101199003070011, so the account starts verified.
        AppHost.setup("signin:" + MOBILE + (identity == null ? "" : ",张三," + identity));
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs the activity up to resumed.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Kept for tearDown, and for tests that later need the controller rather than the
        // activity.
        started.add(controller);
        // Lets the screen's first load complete before the caller asserts on it.
        AppHost.settle(1500);
        return controller.get();
    }

    private <T extends Activity> T open(Class<T> type) {
        // A plain explicit intent with no extras, for screens that need none.
        return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Opens the screen the given one started, which must be of the given type. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T next(Activity from, Class<T> type) {
        // Takes the intent the from-screen started and consumes it, so the next call moves on to
        // the following start. That is why settings rows can be checked one after another on the
        // same screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Checking the class name first makes a wrong target fail here, not at some later
        // assertion on the wrong screen.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    private static void click(Activity activity, String idOrText) {
        // Takes either a view id name or visible text, as callers pass both ("ll_set_clear", "确认",
        // "李小明").
        AppHost.click(activity, idOrText);
        AppHost.settle(1500);
    }

    private static void type(Activity activity, String id, String text) {
        ((TextView) AppHost.find(activity, id)).setText(text);
        // The text is set with no key events and then settled. Screens that act on a completed
        // code react within this settle, as the tests that never tap a submit after typing a code
        // rely on.
        AppHost.settle(1500);
    }

    private static String text(Activity activity, String id) {
        return ((TextView) AppHost.find(activity, id)).getText().toString();
    }

    private static String toast() {
        // String.valueOf turns a missing toast into the text "null", so the comparison fails with
        // a readable message.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    private static ApiService api() {
        // Builds the app's own Retrofit service, so these checks reach the server the app's
        // requests reach. A token put back into storage is used by them, as the logout and
        // cancellation tests depend on.
        return RetrofitManager.getInstance().create(RuntimeEnvironment.getApplication(), ApiService.class);
    }

    private static List<FamilyMemberBean> members() {
        // Read from the server, not the screen. Index 0 is the signed-in user, so with nothing
        // added the size is 1, and the first added member sits at index 1.
        return api().getFamilyMembers("api/v2/user/person/list/nmg").blockingFirst().getItem();
    }

    private static int centre(Bitmap bitmap) {
        // One pixel from the middle is enough to tell the relative's head from the default one
        // without comparing whole bitmaps.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** Fills in the manual entry (AddCustomActivity) and taps 保存. */
    private static void fillMember(Activity activity, String name, String relation, String idCard) {
        type(activity, "et_real_name", name);
        // The relation picker opens first; the relation is then chosen by its visible label.
        click(activity, "ll_relation");
        click(activity, relation);
        type(activity, "et_id_card", idCard);
        // Nation is always 汉族; no test varies it.
        click(activity, "ll_nation");
        click(activity, "汉族");
        // For an adult, saving leads to the phone-code step, which callers complete afterwards.
        click(activity, "btn_save");
    }

    @Test
    public void settings_showsTheAccountAndEachRowOpensItsScreen() throws Exception {
        signIn(null);
        // Publishes a newer version before settings opens, for the About screen opened further
        // down.
        server.publishVersion(2, "1.1.0", "https://download.example/nmg-1.1.0.apk", "修复已知问题", false, 0, "1.0");
        SetActivity set = open(SetActivity.class);
        // The middle four digits are masked: 13800000001 shows as 138****0001.
        assertEquals("138****0001", text(set, "tv_set_phone"));
        assertEquals("未绑定", text(set, "tv_wechat_state"));
        // Each row must start its own screen with the account phone passed as the phone extra
        // where one is read.
        click(set, "ll_set_password");
        assertEquals(MOBILE, next(set, RetPasswordActivity.class).getIntent().getStringExtra("phone"));
        click(set, "ll_set_phone");
        assertEquals(MOBILE, next(set, BindPhoneActivity.class).getIntent().getStringExtra("phone"));
        click(set, "ll_setsecurity_password");
        next(set, SetPasswordActivity.class);
        click(set, "ll_server_protocol");
        // Only the ending of the protocol url is checked.
        assertTrue(next(set, WebViewActivity.class).getIntent().getStringExtra("url").endsWith("listagre.html"));
        click(set, "ll_about_us");
        assertEquals("版本更新", text(next(set, AboutActivity.class), "tv_version_update"));
        click(set, "ll_cancellation_account");
        next(set, CancellationAccountActivity.class);
        // Clearing asks first; the toast appears only after 确认.
        click(set, "ll_set_clear");
        click(set, "确认");
        assertEquals("清除成功", toast());
        // Binding from this row flips the label on the same screen.
        click(set, "ll_bind_wx");
        assertEquals("已绑定", text(set, "tv_wechat_state"));
        // The server answers the bind-info query with code 0 once bound, which the unbind test
        // later sees turn non-zero.
        assertEquals(0, api().getWechatBindInfo().blockingFirst().getCode());
    }

    @Test
    public void settings_faceSwitchOffAndLogout() throws Exception {
        // Sets the face setting for this phone before sign-in, so the switch starts checked.
        AppHost.setup("dev:face?mobile=" + MOBILE);
        signIn(null);
        SetActivity set = open(SetActivity.class);
        // cancelled: the switch is on again, and no face enrolment opens
        click(set, "sb_open_face");
        // Cancelling must leave the switch checked and start no face enrolment.
        click(set, "取消");
        assertTrue(((SwitchButton) AppHost.find(set, "sb_open_face")).isChecked());
        assertNull(shadowOf(set).getNextStartedActivity());
        click(set, "sb_open_face");
        // Confirming turns face login off both in local storage and on the server.
        click(set, "确认");
        assertEquals(false, KeyValueLogger.get("ifFaceUser", true));
        assertFalse(api().authToken().blockingFirst().getItem().getDetail().isFaceUser());
        // The token is saved before logout clears it, then put back below, so the server can be
        // asked whether it still accepts it. A non-zero code shows the logout also ended the
        // session on the server.
        String token = (String) KeyValueLogger.get("h_token", "");
        click(set, "tv_exit");
        assertEquals("确定退出登录吗？", text(set, "tv_dialog_content"));
        click(set, "确认");
        // Logging out closes the settings screen and removes the token and stored phone.
        assertTrue(set.isFinishing());
        assertNull(KeyValueLogger.get("h_token", null));
        assertNull(KeyValueLogger.get("ownusermobile", null));
        KeyValueLogger.put("h_token", token);
        assertNotEquals(0, api().authToken().blockingFirst().getCode());
    }

    @Test
    public void changePasswordAndCancelAccount_checkTheCodeOfTheAccountPhone() throws Exception {
        signIn(null);
        RetPasswordActivity ret = open(RetPasswordActivity.class);
        // No tap to send comes first: the code for the account phone is already on the server when
        // the screen is open.
        type(ret, "et_input_verify_code", server.lastSmsCode(MOBILE));
        type(ret, "et_pwd", "abc123");
        click(ret, "tv_confirm");
        assertEquals("密码设置成功", toast());
        String token = (String) KeyValueLogger.get("h_token", "");
        // Cancelling the account is checked with the new password already in place, and with the
        // same token saved for the check at the end.
        CancellationAccountActivity cancel = open(CancellationAccountActivity.class);
        // Applying sends a code; typing it alone completes the cancellation.
        click(cancel, "tv_apply_cancel");
        type(cancel, "et_input_verify_code", server.lastSmsCode(MOBILE));
        assertEquals("账号已注销", toast());
        assertTrue(cancel.isFinishing());
        // The signed-in flag is removed, and the saved token is refused by the server afterwards.
        assertNull(KeyValueLogger.get("isrealogin", null));
        KeyValueLogger.put("h_token", token);
        assertNotEquals(0, api().authToken().blockingFirst().getCode());
    }

    @Test
    public void changePhone_newPhoneAndItsCodeAreStored() throws Exception {
        signIn(null);
        SetActivity set = open(SetActivity.class);
        click(set, "ll_set_phone");
        BindPhoneActivity bind = next(set, BindPhoneActivity.class);
        click(bind, "tv_change_phone");
        // The phone already bound is refused before any code is sent.
        type(bind, "et_phone", MOBILE);
        click(bind, "ll_get_code");
        assertEquals("输入手机号与当前已绑定手机号相同，请重新输入", toast());
        type(bind, "et_phone", "13900000009");
        click(bind, "ll_get_code");
        // a minute later 重新获取 sends the new phone another code
        server.setSmsResendIntervalMillis(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        click(bind, "tv_regain_verify_code");
        assertEquals("验证码发送成功", toast());
        // Typing the new phone's code finishes the binding screen. Settings, still open beneath
        // it, then shows the new number masked, and the server holds it.
        type(bind, "et_input_verify_code", server.lastSmsCode("13900000009"));
        assertTrue(bind.isFinishing());
        assertEquals("139****0009", text(set, "tv_set_phone"));
        assertEquals("13900000009", api().getUserAuthInfo().blockingFirst().getItem().getMobile());
    }

    @Test
    public void unbindWechat_showsTheBindingAndUnbindsIt() throws Exception {
        signIn(null);
        // Binds through the API with a code the server issues for nickname 小明, so the screen opens
        // on an existing binding.
        api().bindWechat(server.issueWechatCode("wx-1", "小明")).blockingFirst();
        UnBindWechatActivity unbind = open(UnBindWechatActivity.class);
        assertEquals("当前账号已绑定微信：小明", text(unbind, "tv_unbind_info"));
        click(unbind, "tv_unbind_wechat");
        assertEquals("解绑成功", toast());
        assertTrue(unbind.isFinishing());
        // Unbinding clears the stored flag, and the server's bind-info query then answers
        // non-zero.
        assertEquals(false, KeyValueLogger.get("userifwechat", true));
        assertNotEquals(0, api().getWechatBindInfo().blockingFirst().getCode());
    }

    @Test
    public void realNameStatus_showsTheServersIdentityAndRevokes() throws Exception {
        signIn(ID_CARD);
        // Local name and card are blanked, so the name and masked card shown can only come from
        // the server.
        KeyValueLogger.put("ownusername", "");
        KeyValueLogger.put("ownusercardid", "");
        // Set true so its clearing by the revoke can be seen.
        KeyValueLogger.put("isHealthPwd", true);
        AuthPassActivity pass = open(AuthPassActivity.class);
        assertEquals("张三", text(pass, "tv_real_name"));
        assertEquals("11************11", text(pass, "tv_id_card"));
        // Revoking needs a second confirmation (确认撤销).
        click(pass, "tv_revoke_real_auth");
        click(pass, "确认撤销");
        assertEquals("撤销实名认证成功", toast());
        // The revoke is undone locally, with the card emptied to "", and on the server as well,
        // where the status reads FALSE.
        assertEquals(false, KeyValueLogger.get("isrealauth", true));
        assertEquals(false, KeyValueLogger.get("isHealthPwd", true));
        assertEquals("", KeyValueLogger.get("ownusercardid", null));
        assertEquals("FALSE", api().getUserAuthInfo().blockingFirst().getItem().getAuthStatus());
    }

    @Test
    public void realNameVerification_refusesAnInvalidCardAndStoresAValidOne() throws Exception {
        signIn(null);
        CheckAuthenticationActivity host = open(CheckAuthenticationActivity.class);
        type(host, "et_real_name", "张三");
        // Differs from ID_CARD only in its final check digit. It is refused with 身份证号码不正确, and
        // isrealauth is stored as false.
        type(host, "et_id_card", "110101199003070012");
        click(host, "tv_confirm");
        assertEquals("身份证号码不正确", toast());
        assertEquals(false, KeyValueLogger.get("isrealauth", null));
        type(host, "et_id_card", ID_CARD);
        click(host, "tv_confirm");
        assertTrue(host.isFinishing());
        assertEquals(ID_CARD, KeyValueLogger.get("ownusercardid", ""));
        // Birthday is the card's seventh to fourteenth digits: 110101199003070011 gives 19900307.
        assertEquals("19900307", KeyValueLogger.get("userbirthday", ""));
        assertEquals("TRUE", api().getUserAuthInfo().blockingFirst().getItem().getAuthStatus());
    }

    @Test
    public void addFamilyMember_childAtOnceAdultAfterItsPhoneCode() throws Exception {
        signIn(ID_CARD);
        AddFamilyMemberActivity family = open(AddFamilyMemberActivity.class);
        click(family, "rl_phone_auth");
        AddCustomActivity custom = next(family, AddCustomActivity.class);
        // A child, born 2015, is saved straight away with no phone step.
        fillMember(custom, "李小明", "儿子", CHILD_ID);
        assertTrue(custom.isFinishing());
        click(family, "rl_phone_auth");
        custom = next(family, AddCustomActivity.class);
        fillMember(custom, "李大明", "爸爸", ADULT_ID);
        // An adult, born 1985, must give a phone and its code before the screen closes.
        type(custom, "et_phone", "13900000005");
        click(custom, "ll_get_code");
        type(custom, "et_input_verify_code", server.lastSmsCode("13900000005"));
        assertTrue(custom.isFinishing());
        // Both rows appear on the family screen, found by their visible text.
        assertEquals("李大明", text(family, "李大明"));
        assertEquals(CHILD_ID, text(family, CHILD_ID));
        List<FamilyMemberBean> members = members();
        // The count of 3 is the user plus both members. Index 1 is the son (rel SON) and index 2
        // the father, stored with sta 0 after the phone-code step.
        assertEquals(3, members.size());
        assertEquals("SON", members.get(1).getRel());
        assertEquals(0, members.get(2).getSta());
    }

    /** A row that showed a relative, bound again to the user's own entry, shows the default head. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void familyList_reusedRowShowsItsOwnHead() {
        // A bare FragmentActivity hosts the list, so the adapter is tested without any app screen.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RecyclerView rv = new RecyclerView(host);
        rv.setLayoutManager(new LinearLayoutManager(host));
        MyFamilyAdapter adapter = new MyFamilyAdapter(R.layout.item_my_family, new ArrayList<>(Arrays.asList(
                JsonSpanUtil.fromJson("{\"realName\":\"李小明\",\"relationType\":\"SON\"}", CustomResultBean.ItemBean.class),
                JsonSpanUtil.fromJson("{\"realName\":\"张三\",\"relationType\":\"SELF\"}", CustomResultBean.ItemBean.class))));
        rv.setAdapter(adapter);
        host.setContentView(rv);
        // One holder bound twice by hand stands for a recycled row: first to the son, then to the
        // user's own SELF entry.
        BaseViewHolder row = adapter.onCreateViewHolder(rv, adapter.getItemViewType(0));
        ImageView head = row.getView(R.id.iv_family_header);
        adapter.onBindViewHolder(row, 0);
        AppHost.settle(500);
        // The head is read after a settle, since it is set once binding is done.
        int relative = centre(((BitmapDrawable) head.getDrawable()).getBitmap());
        adapter.onBindViewHolder(row, 1);
        AppHost.settle(500);
        // Under native graphics mode the decoded pixels are real, so centre pixels can tell the
        // images apart.
        int defaultHead = centre(BitmapFactory.decodeResource(host.getResources(), R.drawable.default_head));
        // The relative's head must differ from the default, or the final check would pass whatever
        // the adapter did.
        assertNotEquals(defaultHead, relative);
        assertEquals(defaultHead, centre(((BitmapDrawable) head.getDrawable()).getBitmap()));
    }

    @Test
    public void addFamilyMember_refusalsAndTheThirdRejectionClosesTheScreen() throws Exception {
        signIn(ID_CARD);
        AddCustomActivity custom = open(AddCustomActivity.class);
        // An empty form is refused on the name first.
        click(custom, "btn_save");
        assertEquals("姓名不能为空！", toast());
        type(custom, "et_real_name", "李小明");
        click(custom, "ll_relation");
        click(custom, "儿子");
        // A child's card with a wrong final digit is refused as 请输入合法的身份证号！.
        type(custom, "et_id_card", "110101201501010012");
        click(custom, "btn_save");
        assertEquals("请输入合法的身份证号！", toast());
        fillMember(custom, "李大明", "爸爸", ADULT_ID);
        type(custom, "et_phone", "13900000005");
        click(custom, "ll_get_code");
        // Three wrong codes in turn. The first toasts 验证码错误 and the second leaves the screen open.
        // The third toasts 已尝试最大次数 and closes the screen.
        type(custom, "et_input_verify_code", "000000");
        assertEquals("验证码错误", toast());
        type(custom, "et_input_verify_code", "000001");
        assertFalse(custom.isFinishing());
        type(custom, "et_input_verify_code", "000002");
        assertEquals("已尝试最大次数", toast());
        assertTrue(custom.isFinishing());
        // Only the user remains on the server, so no refused member was added.
        assertEquals(1, members().size());
    }

    @Test
    public void healthCodes_myCodeThenAFamilyMembersAndUnbindingIt() throws Exception {
        signIn(ID_CARD);
        // Sets a green declaration for this phone after sign-in. The member added next has none,
        // which is why picking him below shows the expired prompt.
        AppHost.setup("dev:declaration?mobile=" + MOBILE + "&risk=green");
        FamilyIdcardAuthActivity add = open(FamilyIdcardAuthActivity.class);
        type(add, "et_real_name", "李小明");
        click(add, "ll_relation");
        click(add, "儿子");
        type(add, "et_id_card", CHILD_ID);
        click(add, "btn_submit");
        assertEquals("添加成功", toast());
        // The code screen first shows the user's own result: 绿码 and the masked ID_CARD.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowCodeActivity.class)
                .putExtra("isShowColor", true).putExtra("openType", 1);
        ShowCodeActivity code = open(ShowCodeActivity.class, intent);
        assertEquals("绿码", text(code, "tv_code_res"));
        assertEquals("11************0011", text(code, "tv_idcard"));
        click(code, "tv_show_family");
        ChangeFamilyActivity change = next(code, ChangeFamilyActivity.class);
        // Picking the member closes the picker. The code screen then shows the expired-declaration
        // dialog, and after 确定 it shows the member's card.
        click(change, "李小明");
        assertTrue(change.isFinishing());
        assertEquals("您的健康信息申报已过期，请重新申报", text(code, "tv_dialog_content"));
        click(code, "确定");
        assertEquals(CHILD_ID, text(code, "tv_idcard"));
        click(code, "tv_show_family");
        change = next(code, ChangeFamilyActivity.class);
        // as on Android, the code screen is stopped under the picker and comes back when it closes
        ActivityController<?> covered = started.stream().filter(c -> c.get() == code).findFirst().get();
        covered.pause().stop();
        click(change, "解绑");
        // The unbind confirmation is expected only once the code screen is resumed.
        covered.restart().resume();
        AppHost.settle(500);
        assertEquals("确认要删除李小明吗？", text(code, "tv_dialog_content"));
        click(code, "确定");
        assertEquals("解绑成功", toast());
        // After the confirmation only the user is left on the server.
        assertEquals(1, members().size());
    }

    @Test
    public void healthCodes_memberOverFourteenAddedByIdCardWaitsForAuthentication() throws Exception {
        signIn(ID_CARD);
        FamilyIdcardAuthActivity add = open(FamilyIdcardAuthActivity.class);
        // An empty form is refused on the name first.
        click(add, "btn_submit");
        assertEquals("姓名不能为空！", toast());
        type(add, "et_real_name", "李大明");
        click(add, "ll_relation");
        click(add, "爸爸");
        type(add, "et_id_card", ADULT_ID);
        click(add, "btn_submit");
        FamilyMemberBean member = members().get(1);
        // An adult added by ID card alone is stored with sta 1, where one added with a phone code
        // has sta 0.
        assertEquals(1, member.getSta());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowCodeActivity.class)
                .putExtra("isShowColor", true).putExtra("openType", 1);
        ShowCodeActivity code = open(ShowCodeActivity.class, intent);
        // Event 19 carrying that member is posted as the code screen would receive it. The screen
        // answers by opening verification with type "1".
        EventBus.getDefault().post(new EventMessage<>(19, member));
        AppHost.settle(1500);
        assertEquals("1", next(code, CheckAuthenticationActivity.class).getIntent().getStringExtra("type"));
    }

    @Test
    public void scanToAuthorise_showsTheMemberCardAndConfirms() throws Exception {
        signIn(ID_CARD);
        // Sets up the third-party request behind this scan code on the server.
        AppHost.setup("dev:third/request?thc=IHEALTH-HIS-0001");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthHealthInfoActivity.class)
                .putExtra("scanCode", "IHEALTH-HIS-0001");
        AuthHealthInfoActivity auth = open(AuthHealthInfoActivity.class, intent);
        // The card shown is the signed-in user's, labelled 自己.
        assertEquals("张三", text(auth, "tv_family_name"));
        assertEquals("自己", text(auth, "tv_family_type"));
        click(auth, "健康包头授权登录");
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        assertTrue(auth.isFinishing());
        // Confirming the same code again is refused, so the screen's confirm was accepted and used
        // it up.
        assertNotEquals(0, api().confirmThirdToken("IHEALTH-HIS-0001").blockingFirst().getCode());
    }

    @Test
    public void scanToAuthorise_notVerifiedGoesToRealNameVerification() throws Exception {
        // Signed in without identity, so the screen offers verification instead of a member card.
        signIn(null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthHealthInfoActivity.class)
                .putExtra("scanCode", "IHEALTH-HIS-0001");
        AuthHealthInfoActivity auth = open(AuthHealthInfoActivity.class, intent);
        click(auth, "前往实名认证");
        next(auth, CheckAuthenticationActivity.class);
        // The scan screen closes once verification is opened.
        assertTrue(auth.isFinishing());
    }

    @Test
    public void waitingPatientScanResult_dialogForStatusZeroElseTheWebPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WaitPatSelectActivity.class)
                .putExtra("url", "https://www.health-portal.example/his/wait").putExtra("title", "候诊");
        WaitPatSelectActivity wait = open(WaitPatSelectActivity.class, intent);
        // Event 8 with 445 and status 0 must show a dialog and keep the screen open.
        EventBus.getDefault().post(new EventMessage<>(8, 445, 0));
        AppHost.settle(500);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(wait.isFinishing());
        // Status 1 must instead open the screen's own url in the web browser and finish.
        EventBus.getDefault().post(new EventMessage<>(8, 445, 1));
        AppHost.settle(500);
        assertEquals("https://www.health-portal.example/his/wait",
                next(wait, WebBrowserActivity.class).getIntent().getStringExtra("url"));
        assertTrue(wait.isFinishing());
    }
}
