/*
 * Runs the online clinic screens under Robolectric against a ReplacementServer started for each
 * test, with a user signed in and the token stored in KeyValueLogger where the app reads it. book
 * makes bookings directly over HTTP with the same consult API paths, so each screen opens onto
 * known data; stored reads a registration back and consult moves it on from the doctor side. open
 * builds and sets up an activity, keeps its controller so tearDown can take every screen down
 * before the server stops, and waits for the loading it starts. The view helpers find the fragment
 * in R.id.container, rows of RecyclerViews and their texts, and tap through AppHost with a 2000 ms
 * settle after each tap.
 */
package com.caldanor.nmg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.caldanor.core.util.KeyValueLogger;
import com.caldanor.nmg.cloud.activity.CloudMainActivity;
import com.caldanor.nmg.cloud.activity.CloudOfficeAppointActivity;
import com.caldanor.nmg.cloud.fragment.AllergyHistoryFragment;
import com.caldanor.nmg.cloud.fragment.AppointmentDetailFragment;
import com.caldanor.nmg.cloud.fragment.BlankFragment;
import com.caldanor.nmg.cloud.fragment.CloudOfficeDoctorDetailFragment;
import com.caldanor.nmg.cloud.fragment.CloudOfficeDoctorFilterFragment;
import com.caldanor.nmg.cloud.fragment.FragmentCloudVideo;
import com.caldanor.nmg.cloud.fragment.FragmentCloudVideoList;
import com.caldanor.nmg.cloud.fragment.PaymentDetailFragment;
import com.caldanor.nmg.cloud.status.StatusText;
import com.caldanor.nmg.host.AppHost;
import com.caldanor.nmg.ui.activity.WebBrowserActivity;
import com.caldanor.nmg.util.DialogUtil;
import com.caldanor.nmg.view.HealthCodeLoadContainer;
import com.caldanor.server.ReplacementServer;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The online clinic: registration and prescription records, appointment detail, doctor
 * detail and booking, hospitals and video consults, against the replacement server on bookings
 * the signed-in user makes; then the status rules and the server's refusals.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineClinicTest {

    private static final String MOBILE = "13800000001";
    /**
     * call appends paths straight after baseUrl(), so paths here carry no leading '/'.
     */
    private static final String API = "api/v2/consult-biz/";

    private ReplacementServer server;
    private String token;
    /**
     * Every activity open builds, kept so tearDown can destroy each one.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        server = AppHost.startServer();
        token = server.signIn(MOBILE);
        // The app reads these keys for its session; errorReplies later blanks h_token to get the
        // app's signed-out reply.
        KeyValueLogger.put("isrealogin", true);
        KeyValueLogger.put("h_token", token);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            // Each controller goes through pause, stop and destroy in lifecycle order, before the
            // server is stopped.
            screen.pause().stop().destroy();
        }
        server.stop();
    }

    /** Posts JSON to the replacement server as the signed-in user. */
    private JsonObject call(String path, String json) {
        try {
            // Requests go around the app: a plain HttpURLConnection carrying the same h_token
            // header.
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            // Always the token from setUp, even after a test hands the app a new one.
            c.setRequestProperty("h_token", token);
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // getInputStream throws on an HTTP error status, which the catch turns into a failed
            // test.
            try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(in).getAsJsonObject();
            }
        } catch (Exception e) {
            // Any failure, in connecting, writing or parsing, fails the test with its cause
            // attached.
            throw new AssertionError(e);
        }
    }

    /** Books the first free video consult time of 周强 (emp-2101), with its illness form and paid if asked. */
    private String book(boolean form, boolean pay) {
        String day = null;
        // Takes the first day whose appointment flag is true; if none is, day stays null and the
        // next request sends the text "null" as the date.
        for (JsonElement tab : call(API + "schedule/v1/employee/clinicDate", "{\"consultEmployeeId\":\"emp-2101\"}").getAsJsonArray("data")) {
            if (day == null && tab.getAsJsonObject().get("appointment").getAsBoolean()) {
                day = tab.getAsJsonObject().get("day").getAsString();
            }
        }
        String time = null;
        for (JsonElement t : call(API + "schedule/v1/doctorClinic", "{\"consultEmployeeId\":\"emp-2101\",\"clinicDate\":\"" + day + "\"}")
                .getAsJsonObject("data").getAsJsonArray("timeList")) {
            // The first time in list order with status 1 is taken.
            if (time == null && t.getAsJsonObject().get("status").getAsInt() == 1) {
                time = t.getAsJsonObject().get("clinicTime").getAsString();
            }
        }
        // Every booking is sent with registerType 3; the registerId the server assigns is what the
        // tests use to find the booking again.
        String id = call(API + "register/v1/saveRegister", "{\"consultEmployeeId\":\"emp-2101\",\"clinicDate\":\"" + day
                + "\",\"clinicTime\":\"" + time + "\",\"registerType\":3}").getAsJsonObject("data").get("registerId").getAsString();
        if (form) {
            // The illness form is saved with allergy false and a fixed description, so book(true,
            // …) bookings have a form.
            call(API + "register/v1/saveIllness", "{\"registerId\":\"" + id + "\",\"allergy\":false,\"illnessDesc\":\"头痛\"}");
        }
        if (pay) {
            // book(true, true) gives a paid booking with a form, book(false, false) one with
            // neither.
            call(API + "pay/v1/H5Pay", "{\"registerId\":\"" + id + "\"}");
        }
        return id;
    }

    /** The registration as the server now has it. */
    private JsonObject stored(String registerId) {
        // The data object of the registration, used to check status and clinicTime after the app
        // has acted.
        return call(API + "register/v1/registerEntity", "{\"registerId\":\"" + registerId + "\"}").getAsJsonObject("data");
    }

    /** The doctor side (dev route): moves a registration on, records diagnosis and prescription. */
    private void consult(String registerId, String status, String extra) {
        // extra is spliced in after status, so it must start with a comma, as in
        // ",\"diagnosis\":…"; an empty extra sends only registerId and status.
        call("dev/cloud/consult", "{\"registerId\":\"" + registerId + "\",\"status\":\"" + status + "\"" + extra + "}");
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume; the settle then lets its
        // first server requests answer before views are read.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        AppHost.settle(2000);
        return screen.get();
    }

    private CloudOfficeAppointActivity records(int pageType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CloudOfficeAppointActivity.class);
        // Tests pass 1 for registration records and 3 for prescription records, as the list titles
        // below show.
        return open(CloudOfficeAppointActivity.class, intent.putExtra("pageType", pageType));
    }

    private static void tap(View view) {
        AppHost.click(view);
        AppHost.settle(2000);
    }

    private static void tap(Activity activity, String idOrText) {
        AppHost.click(activity, idOrText);
        AppHost.settle(2000);
    }

    private static Fragment top(Activity activity) {
        // Tapping a row replaces the fragment in the container, and onBackPressed brings the
        // previous one back.
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.requireView().findViewById(id)).getText().toString();
    }

    /** A view of the list's row at the given position. */
    private static View row(Fragment fragment, int list, int position, int id) {
        RecyclerView rv = fragment.requireView().findViewById(list);
        // Only rows the RecyclerView has laid out have a view holder; for any other position
        // findViewHolderForAdapterPosition returns null and this throws.
        View item = rv.findViewHolderForAdapterPosition(position).itemView;
        // id 0 stands for the whole row, used to tap it.
        return id == 0 ? item : item.findViewById(id);
    }

    private static String rowText(Fragment fragment, int list, int position, int id) {
        View view = row(fragment, list, position, id);
        // A hidden view reads as "", so tests can assert that a label or button is not shown.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    private static int rows(Fragment fragment, int list) {
        return ((RecyclerView) fragment.requireView().findViewById(list)).getAdapter().getItemCount();
    }

    private static Fragment page(CloudMainActivity main, Class<?> type) {
        // CloudMainActivity holds its tab pages as fragments; the first one of the given class is
        // returned.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /**
     * A pull to refresh: the layout tells its listener once its spinner has settled, an animation
     * Robolectric never ends, so the listener is told here.
     */
    private static void pull(SwipeRefreshLayout layout) {
        try {
            // mListener is SwipeRefreshLayout's private field holding the listener the fragment
            // registered.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            // Set to refreshing first, so the assertion below shows the fragment turned it off
            // itself once its reload finished.
            layout.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        AppHost.settle(2000);
        assertFalse(layout.isRefreshing());
    }

    private static CharSequence dialogMessage() {
        // The latest dialog shown; its standard message TextView holds the text.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText();
    }

    @Test
    public void registrationRecords_showStatuses_refreshOnPull_openDetail() {
        // One paid booking with a form and one with neither; the list shows the newest first, so
        // row 0 is the unpaid one.
        book(true, true);
        book(false, false);
        CloudOfficeAppointActivity activity = records(1);
        Fragment list = top(activity);
        assertEquals("挂号记录", text(list, R.id.tv_left_title));
        assertEquals(2, rows(list, R.id.rv_list));
        assertEquals("待支付", rowText(list, R.id.rv_list, 0, R.id.tv_right_top_status));
        assertEquals("预约成功", rowText(list, R.id.rv_list, 0, R.id.tv_left_bottom_status));
        assertEquals("立即支付", rowText(list, R.id.rv_list, 0, R.id.tv_right_bottom_status));
        assertEquals("支付成功", rowText(list, R.id.rv_list, 1, R.id.tv_right_top_status));
        assertEquals("待就诊", rowText(list, R.id.rv_list, 1, R.id.tv_left_bottom_status));
        assertEquals("取消预约", rowText(list, R.id.rv_list, 1, R.id.tv_right_bottom_status));
        assertEquals("全科/周强", rowText(list, R.id.rv_list, 1, R.id.tv_doctor_name));

        // A booking made after the list loaded appears only after the pull, as a third row.
        String newest = book(false, false);
        pull(list.requireView().findViewById(R.id.swipe_refresh));
        assertEquals(3, rows(list, R.id.rv_list));

        // Row 0 is now the newest booking, whose detail is checked against the server's
        // clinicTime.
        tap(row(list, R.id.rv_list, 0, 0));
        Fragment detail = top(activity);
        assertTrue(detail instanceof AppointmentDetailFragment);
        assertEquals("预约成功", text(detail, R.id.tv_status_name));
        assertEquals("立即支付", text(detail, R.id.tv_operation));
        assertEquals(stored(newest).get("clinicTime").getAsString(), text(detail, R.id.tv_time));
    }

    @Test
    public void registrationRecords_refusedNextPageIsAskedAgain() {
        // Eleven bookings give a first page of 10 rows and one more row on the second page.
        for (int i = 0; i < 11; i++) {
            book(false, false);
        }
        Fragment list = top(records(1));
        BaseQuickAdapter<?, ?> adapter = (BaseQuickAdapter<?, ?>) ((RecyclerView) list.requireView().findViewById(R.id.rv_list)).getAdapter();
        assertEquals(10, adapter.getData().size());
        // the session ends before the second page, which is asked for again once signed in anew
        server.endSession(token);
        adapter.getLoadMoreModule().loadMoreToLoading();
        AppHost.settle(2000);
        // Only the app gets the new token; call still sends the one from setUp.
        KeyValueLogger.put("h_token", server.signIn(MOBILE));
        adapter.getLoadMoreModule().loadMoreToLoading();
        AppHost.settle(2000);
        assertEquals(11, adapter.getData().size());
        // the illness-form request of 立即支付 fails: its loading dialog ends
        server.stop();
        tap(row(list, R.id.rv_list, 0, R.id.tv_right_bottom_status));
        assertFalse(DialogUtil.isLoading());
    }

    @Test
    public void prescriptionRecords_blankWithoutPrescription_webPageWithOne() {
        // Paid, with a form, and no prescription yet, so the row first opens the blank page.
        String id = book(true, true);
        CloudOfficeAppointActivity activity = records(3);
        Fragment list = top(activity);
        assertEquals("在线续方问诊记录", text(list, R.id.tv_left_title));
        assertEquals("周强", rowText(list, R.id.rv_list, 0, R.id.tv_doctor_name));

        tap(row(list, R.id.rv_list, 0, 0));
        Fragment blank = top(activity);
        assertTrue(blank instanceof BlankFragment);
        assertEquals("您暂无处方记录", ((HealthCodeLoadContainer) blank.requireView()
                .findViewById(R.id.health_code_load_container)).getStateText().toString());

        // The consult route sets status 4 and attaches a prescription; tapping the same row again
        // now starts WebBrowserActivity instead.
        consult(id, "4", ",\"prescription\":\"布洛芬缓释胶囊\"");
        // Back from the blank page to the list before tapping again.
        activity.onBackPressed();
        AppHost.settle(500);
        tap(row(list, R.id.rv_list, 0, 0));
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName(), web.getComponent().getClassName());
        // The page's url ends with the registration id.
        assertTrue(web.getStringExtra("url").endsWith("/" + id));
    }

    @Test
    public void appointmentDetail_paysCancelsAndBooksAgain() {
        // A booking with a form but unpaid, so the detail's action leads to payment.
        String id = book(true, false);
        CloudOfficeAppointActivity activity = records(1);
        Fragment list = top(activity);
        tap(row(list, R.id.rv_list, 0, 0));
        tap(activity, "tv_operation");
        Fragment payment = top(activity);
        assertTrue(payment instanceof PaymentDetailFragment);
        assertEquals("￥10.00", text(payment, R.id.tv_fee));
        tap(activity, "tv_pay");
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        // The list row under the stacked fragments is checked without going back, so it must have
        // updated itself after paying.
        assertEquals("2", stored(id).get("status").getAsString());
        assertEquals("待就诊", rowText(list, R.id.rv_list, 0, R.id.tv_left_bottom_status));

        // Two backs: payment to detail, then detail to list.
        activity.onBackPressed();
        activity.onBackPressed();
        AppHost.settle(500);
        tap(row(list, R.id.rv_list, 0, 0));
        Fragment detail = top(activity);
        assertEquals("取消预约", text(detail, R.id.tv_operation));
        tap(detail.requireView().findViewById(R.id.tv_operation));
        assertEquals("取消成功", ShadowToast.getTextOfLatestToast());
        // Cancelling the paid booking leaves status 15 on the server; detail and list row both
        // change their texts without a reload.
        assertEquals("15", stored(id).get("status").getAsString());
        assertEquals("已取消预约", text(detail, R.id.tv_status_name));
        assertEquals("已取消预约", rowText(list, R.id.rv_list, 0, R.id.tv_left_bottom_status));
        assertEquals("退费成功", rowText(list, R.id.rv_list, 0, R.id.tv_right_top_status));

        assertEquals("重新预约", text(detail, R.id.tv_operation));
        // Booking again opens the doctor filter for the cancelled booking's hospital, org-1002,
        // with its department list.
        tap(detail.requireView().findViewById(R.id.tv_operation));
        Fragment filter = top(activity);
        assertTrue(filter instanceof CloudOfficeDoctorFilterFragment);
        assertEquals("org-1002", filter.requireArguments().getString("consultOrgId"));
        assertEquals("全科", rowText(filter, R.id.rv_department, 0, R.id.tv_department_name));
    }

    @Test
    public void doctorDetail_bookingCreatesRegistration_thenIllnessFormIsStored() {
        CloudMainActivity main = open(CloudMainActivity.class, new Intent());
        // Tapping the hospital only records the started intent under Robolectric, so the test
        // opens that intent itself.
        tap(main, "示例市中心医院");
        CloudOfficeAppointActivity activity = open(CloudOfficeAppointActivity.class, shadowOf(main).getNextStartedActivity());
        Fragment filter = top(activity);
        // The second department; its first doctor is the one booked below.
        tap(row(filter, R.id.rv_department, 1, 0));
        assertEquals("赵晓明", rowText(filter, R.id.rv_doctor, 0, R.id.tv_doctor_name));
        tap(row(filter, R.id.rv_doctor, 0, 0));

        Fragment doctor = top(activity);
        assertTrue(doctor instanceof CloudOfficeDoctorDetailFragment);
        assertEquals("【互联网儿科门诊】", text(doctor, R.id.tv_alias_name));
        tap(activity, "to_video_consult");
        // The date picker is a DialogFragment found by its tag, not in R.id.container.
        DialogFragment dates = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CloudOfficeDateFilterFragment");
        RecyclerView times = dates.requireView().findViewById(R.id.rv_time);
        View free = null;
        // Walks the time rows backwards and overwrites free at each enabled one, so it ends on the
        // first enabled row in layout order, or null if none is.
        for (int i = times.getChildCount() - 1; i >= 0; i--) {
            free = times.getChildAt(i).isEnabled() ? times.getChildAt(i) : free;
        }
        String time = ((TextView) free.findViewById(R.id.tv_time)).getText().toString();
        tap(free);
        tap(dates.requireView().findViewById(R.id.tv_confirm));
        assertEquals("预约成功", ShadowToast.getTextOfLatestToast());

        Fragment allergy = top(activity);
        assertTrue(allergy instanceof AllergyHistoryFragment);
        // The new registration's id reaches the allergy form as an argument; the server record
        // must hold the chosen doctor and time with status 1.
        String id = allergy.requireArguments().getString("registerId");
        JsonObject booked = stored(id);
        assertEquals("赵晓明", booked.get("employeeName").getAsString());
        assertEquals(time, booked.get("clinicTime").getAsString());
        assertEquals("1", booked.get("status").getAsString());

        tap(activity, "rb_allergy_yes");
        ((TextView) AppHost.find(activity, "et_allergy")).setText("青霉素");
        ((TextView) AppHost.find(activity, "et_illness")).setText("发热两天");
        // Submitting moves on to payment; the stored form is then read back from the server by
        // registerId.
        tap(activity, "tv_submit");
        assertTrue(top(activity) instanceof PaymentDetailFragment);
        JsonObject form = call(API + "illness/v1/dateListIll", "{\"registerId\":\"" + id + "\"}");
        // code is the field in the JSON body, separate from the HTTP status.
        assertEquals(200, form.get("code").getAsInt());
        assertEquals("青霉素", form.getAsJsonObject("data").get("allergyHistory").getAsString());
        assertEquals("发热两天", form.getAsJsonObject("data").get("illnessDesc").getAsString());
    }

    @Test
    public void hospitalsTabsAndVideoConsults() {
        // Of two paid bookings the first is moved to status 4 with a diagnosis; the video list
        // shows the newer one first.
        String done = book(true, true);
        consult(done, "4", ",\"diagnosis\":\"上呼吸道感染\"");
        book(true, true);
        CloudMainActivity main = open(CloudMainActivity.class, new Intent());
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        assertEquals("视频问诊", tabs.getTabAt(0).getText().toString());
        assertEquals("问诊记录", tabs.getTabAt(1).getText().toString());
        Fragment videos = page(main, FragmentCloudVideoList.class);
        assertEquals("示例市中心医院", rowText(videos, R.id.rv_hospital, 0, R.id.tv_hospital_name));
        assertEquals("三级甲等", rowText(videos, R.id.rv_hospital, 0, R.id.tv_hospital_level));
        assertEquals(2, rows(videos, R.id.rv_video));
        assertEquals("【待就诊】", rowText(videos, R.id.rv_video, 0, R.id.tv_cloud_status));
        // Row 0 has no diagnosis shown and row 1 no video button, each read as "" because the view
        // is hidden.
        assertEquals("", rowText(videos, R.id.rv_video, 0, R.id.tv_cloud_zhenduan));
        assertEquals("【已就诊】", rowText(videos, R.id.rv_video, 1, R.id.tv_cloud_status));
        assertEquals("", rowText(videos, R.id.rv_video, 1, R.id.tv_enter_video));

        tap(row(videos, R.id.rv_video, 0, R.id.tv_enter_video));
        // Only the start of the dialog's message is compared.
        assertTrue(dialogMessage().toString().startsWith("无法连接视频服务"));
        tap(row(videos, R.id.rv_video, 1, R.id.tv_cloud_zhenduan));
        assertEquals("上呼吸道感染", dialogMessage().toString());

        Fragment consulted = page(main, FragmentCloudVideo.class);
        // Only the consult moved to status 4 is listed here, as one row.
        assertEquals(1, rows(consulted, R.id.rv_list));
        assertEquals("预约医生：周强", rowText(consulted, R.id.rv_list, 0, R.id.tv_doctor_name));
        assertEquals("支付金额：10.00", rowText(consulted, R.id.rv_list, 0, R.id.tv_cloud_fee));
    }

    @Test
    public void statusText_labelsActionsAndTipsOfEachStatus() {
        // status, appointment text, action, payment text
        String[][] rules = {
                {"1", "预约成功", "立即支付", "待支付"},
                {"2", "待就诊", "取消预约", "支付成功"},
                {"3", "就诊中", "", "支付成功"},
                {"4", "已就诊", "", "支付成功"},
                {"5", "就诊结束", "", "支付成功"},
                {"12", "已取消预约", "重新预约", "未付款"},
                {"13", "", "取消预约", "爽约"},
                {"14", "已取消预约", "重新预约", "退费中"},
                {"15", "已取消预约", "重新预约", "退费成功"},
                {"18", "已取消预约", "", ""},
                {"19", "已取消预约", "", ""},
        };
        // The status is each assertion's message, so a failing rule names its status; an empty
        // expectation means no text for that status.
        for (String[] rule : rules) {
            assertEquals(rule[0], rule[1], StatusText.appointmentStatusText(rule[0]));
            assertEquals(rule[0], rule[2], StatusText.payActionText(rule[0]));
            assertEquals(rule[0], rule[3], StatusText.paymentStatusText(rule[0]));
        }
        assertEquals("超时未支付, 如需就诊请重新预约", StatusText.appointmentTipText("12"));
        // Statuses 4 and 5 share one tip.
        assertEquals(StatusText.appointmentTipText("4"), StatusText.appointmentTipText("5"));
    }

    @Test
    public void recordActionButton_followsStatusAndIllnessForm() {
        // Three bookings: paid with a form and moved to 13, unpaid with a form, unpaid without
        // one; newest first, so rows 0, 1 and 2 are without form, with form and the no-show.
        String noShow = book(true, true);
        consult(noShow, "13", "");
        book(true, false);
        book(false, false);
        CloudOfficeAppointActivity activity = records(1);
        Fragment list = top(activity);

        // The action opens the allergy form when no form exists and payment when one does.
        tap(row(list, R.id.rv_list, 0, R.id.tv_right_bottom_status));
        assertTrue(top(activity) instanceof AllergyHistoryFragment);
        activity.onBackPressed();
        AppHost.settle(500);
        tap(row(list, R.id.rv_list, 1, R.id.tv_right_bottom_status));
        assertTrue(top(activity) instanceof PaymentDetailFragment);
        activity.onBackPressed();
        AppHost.settle(500);

        assertEquals("爽约", rowText(list, R.id.rv_list, 2, R.id.tv_right_top_status));
        // On the no-show row the action cancels: the server status becomes 19 and the row then
        // shows no action.
        tap(row(list, R.id.rv_list, 2, R.id.tv_right_bottom_status));
        assertEquals("19", stored(noShow).get("status").getAsString());
        assertEquals("已取消预约", rowText(list, R.id.rv_list, 2, R.id.tv_left_bottom_status));
        assertEquals("", rowText(list, R.id.rv_list, 2, R.id.tv_right_bottom_status));
    }

    @Test
    public void errorReplies_areShownAndChangeNothing() {
        // Unpaid and without a form: paying is refused with a toast and the server keeps status 1.
        String unpaid = book(false, false);
        CloudOfficeAppointActivity activity = records(1);
        tap(row(top(activity), R.id.rv_list, 0, 0));
        tap(activity, "tv_operation");
        tap(activity, "tv_pay");
        assertEquals("请先填写病情描述", ShadowToast.getTextOfLatestToast());
        assertEquals("1", stored(unpaid).get("status").getAsString());

        // Two backs reach the list; the row's action then opens the empty form, whose submit is
        // refused while the form stays on top.
        activity.onBackPressed();
        AppHost.settle(500);
        activity.onBackPressed();
        AppHost.settle(500);
        tap(row(top(activity), R.id.rv_list, 0, R.id.tv_right_bottom_status));
        tap(activity, "tv_submit");
        assertEquals("请填写病情描述", ShadowToast.getTextOfLatestToast());
        assertTrue(top(activity) instanceof AllergyHistoryFragment);

        // The time chosen is taken by another booking before 确定预约.
        Intent intent = new Intent(activity, CloudOfficeAppointActivity.class).putExtra("consultOrgId", "org-1002");
        // Opened with consultOrgId, the activity shows that hospital's doctor list at once.
        CloudOfficeAppointActivity booking = open(CloudOfficeAppointActivity.class, intent);
        tap(row(top(booking), R.id.rv_doctor, 0, 0));
        tap(booking, "to_video_consult");
        DialogFragment dates = (DialogFragment) booking.getSupportFragmentManager().findFragmentByTag("CloudOfficeDateFilterFragment");
        RecyclerView times = dates.requireView().findViewById(R.id.rv_time);
        int free = 0;
        // Index of the first enabled time row in layout order.
        while (!times.getChildAt(free).isEnabled()) {
            free++;
        }
        tap(times.getChildAt(free));
        // The test relies on book taking the same free time the picker offers first, so confirming
        // now collides with it.
        String taken = book(false, false);
        tap(dates.requireView().findViewById(R.id.tv_confirm));
        assertEquals("该时段已约满，请选择其他时间", ShadowToast.getTextOfLatestToast());
        // After the refusal the picker marks the time taken and stays open.
        assertFalse(times.getChildAt(free).isEnabled());
        assertTrue(dates.isAdded());
        // dateListUser returns rows at top level, not under data; its first row is the booking
        // that took the time.
        assertEquals(taken, call(API + "register/v1/dateListUser", "{}").getAsJsonArray("rows").get(0)
                .getAsJsonObject().get("registerId").getAsString());

        // An empty token makes the list's first load fail with the signed-out toast and the failed
        // load state.
        KeyValueLogger.put("h_token", "");
        Fragment list = top(records(1));
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        assertEquals("加载失败", ((HealthCodeLoadContainer) list.requireView()
                .findViewById(R.id.health_code_load_container)).getStateText().toString());
    }
}
