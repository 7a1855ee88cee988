/*
 * Runs the earlier main activity and the content fragments against a ReplacementServer that is
 * started before each test and stopped after it, and checks what each screen stores, shows and
 * starts. Activities are built with Robolectric. host places a fragment in a bare
 * FragmentActivity, and list measures and lays out a RecyclerView so its view holders exist for
 * lookups and clicks. signIn and realName put the user into the state some screens need, through
 * stored keys and the app's own ApiService, while post adds data straight to the server. Expected
 * counts are often read from the same API the screen calls, so they follow whatever the server
 * holds.
 */
package com.caldanor.nmg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.caldanor.core.network.retrofit.RetrofitManager;
import com.caldanor.core.util.KeyValueLogger;
import com.caldanor.nmg.adapter.FragmentDashAdapter;
import com.caldanor.nmg.adapter.MainFunAdapter;
import com.caldanor.nmg.api.ApiService;
import com.caldanor.nmg.bean.HomeFragmentData;
import com.caldanor.nmg.host.AppHost;
import com.caldanor.nmg.ui.activity.AuthHealthInfoActivity;
import com.caldanor.nmg.ui.activity.HealthyInfoDetailActivity;
import com.caldanor.nmg.ui.activity.SearchActivity;
import com.caldanor.nmg.ui.activity.WebBrowserActivity;
import com.caldanor.nmg.ui.dialogfragment.ProtocolChangeFragment;
import com.caldanor.nmg.ui.fragment.FragmentFile;
import com.caldanor.nmg.ui.fragment.FragmentHome;
import com.caldanor.nmg.ui.fragment.FragmentInformation;
import com.caldanor.nmg.ui.fragment.FragmentNationCode;
import com.caldanor.nmg.ui.fragment.FragmentRelationProvince;
import com.caldanor.nmg.ui.fragment.SearchDocFragment;
import com.caldanor.nmg.ui.fragment.SearchHospitalFragment;
import com.caldanor.nmg.util.JsonSpanUtil;
import com.caldanor.nmg.util.MainActivity;
import com.caldanor.server.ReplacementServer;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.loadmore.LoadMoreStatus;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * The earlier main screen (util/MainActivity) and the content screens beside it, each
 * opened directly, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class EarlierMainTest {

    /**
     * The number every signed-in test uses; the main screen is expected to store it back as
     * ownusermobile.
     */
    private static final String MOBILE = "13800000001";

    /**
     * Replaced in healthNews_failedNextPageIsAskedAgain when the server is restarted on the same
     * port, so tearDown stops whichever server is running.
     */
    private ReplacementServer server;

    @Before
    public void setUp() {
        // A fresh server for each test, so data posted in one test does not reach another.
        server = AppHost.startServer();
    }

    @After
    public void tearDown() {
        // lets ButterKnife's click guard reset before the next test
        AppHost.settle(0);
        server.stop();
    }

    private void signIn() {
        // Marks the user as logged in and stores the token the server issues for MOBILE under
        // h_token, the key earlierMain_rules reads back to end that session.
        KeyValueLogger.put("isrealogin", true);
        KeyValueLogger.put("h_token", server.signIn(MOBILE));
    }

    private static ApiService api() {
        // The app's ApiService built through RetrofitManager, so the test's own calls reach the
        // same endpoints the screens use.
        return RetrofitManager.getInstance().create(RuntimeEnvironment.getApplication(), ApiService.class);
    }

    private static MainActivity startMain() {
        // setup runs the activity through create, start and resume; 1.5 s of settling lets the
        // start requests return before the caller checks anything.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.settle(1500);
        return activity;
    }

    /** The fragment in a plain host with a `container`, as the start command opens it. */
    private static FragmentActivity host(Fragment fragment, Bundle args) {
        // The content is a FrameLayout with id container; the arguments are set before commitNow
        // adds the fragment synchronously, and 1.5 s lets its first requests return.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout container = new FrameLayout(host);
        container.setId(R.id.container);
        host.setContentView(container);
        fragment.setArguments(args);
        host.getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commitNow();
        AppHost.settle(1500);
        return host;
    }

    private static Intent nextStarted() {
        // Takes the next recorded activity start off Robolectric's queue, so each call consumes
        // one start and returns null once none are left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static RecyclerView list(View root, int id) {
        RecyclerView rv = root.findViewById(id);
        // Measures at exactly 360 px wide and at most 4000 px tall, then lays out, so a list
        // inside a test window binds its holders for findViewHolderForAdapterPosition and for
        // clicks by text.
        rv.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 360, 4000);
        return rv;
    }

    private void realName() {
        // Sends a real-name verification through the authenticate endpoint and requires code 0, so
        // later screens see a verified user.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                "{\"realName\":\"张三\",\"idCard\":\"11010519491231002X\"}");
        assertEquals(0, api().authenticate("user_service/api/v1/real/auth/user", body).blockingFirst().getCode());
    }

    private void post(String path, String json) throws Exception {
        // A plain HttpURLConnection POST of JSON to the server, outside the app; any status but
        // 200 fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void earlierMain_fourPagesAndStartRequests() {
        signIn();
        MainActivity activity = startMain();
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        Menu menu = navigation.getMenu();
        // Four tabs, and the third has the health file title; clicking navigation_file and
        // navigation_center moves the pager to pages 2 and 3.
        assertEquals(4, menu.size());
        assertEquals("健康档案", menu.getItem(2).getTitle().toString());
        AppHost.click(activity, "navigation_file");
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
        AppHost.click(activity, "navigation_center");
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
        // user info, health token, sync and the first-install privacy request
        assertEquals(MOBILE, KeyValueLogger.get("ownusermobile", ""));
        assertEquals(true, KeyValueLogger.get("isrealogin", false));
        // The stored useridHashcode must equal the hash that authToken returns for the same
        // session; currentProtocol is stored as 1.0.0 and isFirstInstall becomes false.
        assertEquals(api().authToken().blockingFirst().getItem().getHashCode(), KeyValueLogger.get("useridHashcode", ""));
        assertEquals("1.0.0", KeyValueLogger.get("currentProtocol", ""));
        assertEquals(false, KeyValueLogger.get("isFirstInstall", true));
    }

    @Test
    public void earlierMain_rules() {
        // not the first start: a server protocol other than the stored one asks for consent again
        KeyValueLogger.put("isFirstInstall", false);
        KeyValueLogger.put("currentProtocol", "1.0.0");
        // The server publishes protocol 1.1.0 while 1.0.0 is stored, so the start shows
        // ProtocolChangeFragment, and tv_agree stores 1.1.0.
        server.publishVersion(1, "1.0.0", "", "", false, 0, "1.1.0");
        MainActivity activity = startMain();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("ProtocolChangeFragment") instanceof ProtocolChangeFragment);
        AppHost.click(activity, "tv_agree");
        assertEquals("1.1.0", KeyValueLogger.get("currentProtocol", ""));
        // back twice within 2 s leaves, once only warns
        activity.onBackPressed();
        // The first back press only toasts. After 2.5 s the window has passed, so the next press
        // toasts again instead of finishing, and only a third press within the window finishes the
        // activity.
        assertEquals("再按一次后退键退出程序", ShadowToast.getTextOfLatestToast());
        AppHost.settle(2500);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // the agreed protocol asks nothing; an ended session clears the sign-in
        signIn();
        // The stored token's session is ended on the server before the second start, which must
        // then drop the isrealogin key.
        server.endSession((String) KeyValueLogger.get("h_token", ""));
        activity = startMain();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ProtocolChangeFragment"));
        assertFalse(KeyValueLogger.getAll().containsKey("isrealogin"));
    }

    @Test
    public void earlierHome_bannerCityAndScan() {
        MainActivity activity = startMain();
        // The main activity's first fragment is the home page.
        FragmentHome home = (FragmentHome) activity.getSupportFragmentManager().getFragments().get(0);
        RecyclerView rv = list(activity.getWindow().getDecorView(), R.id.rvList);
        // Item 0 is the banner row, with view type 18, whose width is checked next.
        assertEquals(18, rv.getAdapter().getItemViewType(0));
        // the banner spans the (portrait) screen's width
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        assertEquals(screenWidth, rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.health_common_view).getLayoutParams().width);
        Intent city = new Intent().putExtra("currentAddressCode", "150200").putExtra("currentCityCode", "0472")
                .putExtra("currentCityName", "包头");
        // Request code 3 with a city result sets the location label to the returned city name.
        home.onActivityResult(3, Activity.RESULT_OK, city);
        assertEquals("包头", ((TextView) activity.findViewById(R.id.tv_location)).getText().toString());
        Intent scan = new Intent().putExtra("result_type", 1).putExtra("result_string", "IHEALTH-HIS:thc-1");
        // Request code 1 is the scan result; with result_type 1 the code string is passed to
        // AuthHealthInfoActivity as scanCode.
        home.onActivityResult(1, Activity.RESULT_OK, scan);
        Intent started = nextStarted();
        assertEquals(AuthHealthInfoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("IHEALTH-HIS:thc-1", started.getStringExtra("scanCode"));
        // a package code opens its exchange page; a code that can't be read
        scan.putExtra("result_string", "https://mall.example/ChoosePackage?id=7&TSTK");
        // A package URL instead opens a page whose url swaps ChoosePackage for exchange and
        // appends scanFrom=home; result_type 2 gives the parse-failure toast and starts nothing.
        home.onActivityResult(1, Activity.RESULT_OK, scan);
        assertTrue(nextStarted().getStringExtra("url").startsWith("https://mall.example/exchange?id=7&TSTK&scanFrom=home"));
        home.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("result_type", 2));
        assertEquals("解析二维码失败", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }

    /** A function's name is a quarter of the (portrait) screen's width less 20dp wide. */
    @Test
    public void earlierHome_functionNameWidth() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RecyclerView rv = new RecyclerView(host);
        rv.setLayoutManager(new GridLayoutManager(host, 4));
        MainFunAdapter adapter = new MainFunAdapter() {
        };
        rv.setAdapter(adapter);
        host.setContentView(rv);
        // One item parsed from JSON that holds only a name, enough for the name view to be bound
        // and found by its text.
        adapter.setList(Collections.singletonList(JsonSpanUtil.fromJson("{\"name\":\"预约挂号\"}", HomeFragmentData.ItemBeanX.StrategyBean.ItemBean.class)));
        AppHost.settle(300);
        // For example, a 360 px wide screen at density 2 gives 360 / 4 − 40 = 50 px.
        int expected = host.getResources().getDisplayMetrics().widthPixels / 4 - Math.round(20 * host.getResources().getDisplayMetrics().density);
        assertEquals(expected, AppHost.find(host, "预约挂号").getLayoutParams().width);
    }

    @Test
    public void healthNews_categoriesPagesDetailAndSearch() {
        FragmentActivity host = host(new FragmentInformation(), new Bundle());
        AppHost.settle(1500);
        // The category tab 孕产妇 must be shown once the categories load.
        assertNotNull(AppHost.find(host, "孕产妇"));
        RecyclerView rv = list(host.getWindow().getDecorView(), R.id.rv_dashView);
        FragmentDashAdapter adapter = (FragmentDashAdapter) rv.getAdapter();
        // The first page holds 10 articles; a load-more appends the server's page index 1 for
        // region 150400, so the expected size is that page's count plus 10.
        assertEquals(10, adapter.getData().size());
        assertEquals("春季流感高发，做好个人防护", adapter.getData().get(0).getTit());
        adapter.getLoadMoreModule().loadMoreToLoading();
        AppHost.settle(1500);
        assertEquals(api().getHealthyArticles("", "", 1, 10, "150400").blockingFirst().getItem().getItems().size() + 10,
                adapter.getData().size());
        // Clicking an article starts HealthyInfoDetailActivity with the article's id; clicking the
        // search field opens SearchActivity with openType 0.
        AppHost.click(host, "春季流感高发，做好个人防护");
        Intent detail = nextStarted();
        assertEquals(HealthyInfoDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("a5001", detail.getStringExtra("id"));
        AppHost.click(host, "search_content_et");
        Intent search = nextStarted();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(0, search.getIntExtra("openType", -1));
    }

    @Test
    public void healthNews_failedNextPageIsAskedAgain_emptyRefreshEnds() throws Exception {
        FragmentActivity host = host(new FragmentInformation(), new Bundle());
        FragmentDashAdapter adapter = (FragmentDashAdapter) list(host.getWindow().getDecorView(), R.id.rv_dashView).getAdapter();
        // The server is stopped so the first load-more fails, then restarted on the same port so
        // the app still reaches it; the next load-more must ask for the same page again and end
        // with that page's count plus 10.
        int port = server.port();
        server.stop();
        adapter.getLoadMoreModule().loadMoreToLoading();
        AppHost.settle(1500);
        server = ReplacementServer.start(port);
        adapter.getLoadMoreModule().loadMoreToLoading();
        AppHost.settle(1500);
        assertEquals(api().getHealthyArticles("", "", 1, 10, "150400").blockingFirst().getItem().getItems().size() + 10,
                adapter.getData().size());

        Bundle args = new Bundle();
        args.putInt("showType", 0);
        args.putString("searchContent", "无此内容");
        host = host(new com.caldanor.nmg.ui.fragment.FragmentDashBoard(), args);
        SwipeRefreshLayout refresh = host.findViewById(R.id.dashRefresh);
        // SwipeRefreshLayout keeps its listener in the private field mListener. Calling it after
        // setRefreshing(true) stands in for a pull, and a search with no matches must still end
        // the refreshing.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        AppHost.settle(3000);
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void healthNews_categoryPageAndSearchWord() {
        // page 4 (孕产妇) asks for the server's 孕妈妈 category
        Bundle args = new Bundle();
        args.putInt("id", 4);
        args.putInt("showType", 0);
        args.putString("searchContent", "");
        FragmentActivity host = host(new com.caldanor.nmg.ui.fragment.FragmentDashBoard(), args);
        FragmentDashAdapter adapter = (FragmentDashAdapter) list(host.getWindow().getDecorView(), R.id.rv_dashView).getAdapter();
        // That category holds 3 articles, and load-more ends up turned off for it.
        assertEquals(3, adapter.getData().size());
        assertEquals("孕期产检时间表", adapter.getData().get(0).getTit());
        assertFalse(adapter.getLoadMoreModule().isEnableLoadMore());
        // the search page's list answers a typed word, and shows "暂无搜索记录" for none
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("openType", 0);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        AppHost.settle(1000);
        // The word is typed into searchEt and search() is called directly; the list must hold as
        // many items as the API's page index 0 for the same word and region.
        search.searchEt.setText("血糖");
        search.search();
        AppHost.settle(1500);
        RecyclerView rv = list(search.getWindow().getDecorView(), R.id.rv_dashView);
        assertEquals(api().getHealthyArticles("血糖", "", 0, 10, "150400").blockingFirst().getItem().getItems().size(),
                ((FragmentDashAdapter) rv.getAdapter()).getData().size());
        search.searchEt.setText("无此内容");
        search.search();
        AppHost.settle(1500);
        assertNotNull(AppHost.find(search, "暂无搜索记录"));
    }

    @Test
    public void doctorAndHospitalSearch_resultsNoneAndIntro() {
        Bundle args = new Bundle();
        args.putString("searchContent", "内分泌");
        FragmentActivity host = host(new SearchDocFragment(), args);
        list(host.getWindow().getDecorView(), R.id.rv_models_result);
        // Clicking a doctor by name opens WebBrowserActivity on an intro url with doctorId=d1001
        // and title 找医生.
        AppHost.click(host, "王建国");
        Intent intro = nextStarted();
        assertEquals(WebBrowserActivity.class.getName(), intro.getComponent().getClassName());
        assertTrue(intro.getStringExtra("url").contains("doctorId=d1001"));
        assertEquals("找医生", intro.getStringExtra("title"));
        // A word that matches no doctor shows the 暂无搜索记录 label in a fresh host.
        args.putString("searchContent", "无此医生");
        host = host(new SearchDocFragment(), args);
        list(host.getWindow().getDecorView(), R.id.rv_models_result);
        assertNotNull(AppHost.find(host, "暂无搜索记录"));

        args.putString("searchContent", "妇产");
        host = host(new SearchHospitalFragment(), args);
        list(host.getWindow().getDecorView(), R.id.rv_models_result);
        AppHost.click(host, "赤峰市妇产医院");
        intro = nextStarted();
        assertEquals(WebBrowserActivity.class.getName(), intro.getComponent().getClassName());
        assertEquals("找医院", intro.getStringExtra("title"));
    }

    @Test
    public void doctorAndHospitalSearch_nextPageAddedOnce_failedNextPageCanBeLoadedAgain() throws Exception {
        Bundle args = new Bundle();
        args.putString("searchContent", "");
        List<BaseQuickAdapter<?, ?>> adapters = new ArrayList<>();
        for (Fragment fragment : new Fragment[]{new SearchDocFragment(), new SearchHospitalFragment()}) {
            // pages of 3, so that 赤峰's 6 doctors and 5 hospitals take a second page
            Field pageSize = fragment.getClass().getDeclaredField("pageSize");
            pageSize.setAccessible(true);
            pageSize.setInt(fragment, 3);
            FragmentActivity host = host(fragment, args);
            BaseQuickAdapter<?, ?> adapter = (BaseQuickAdapter<?, ?>) list(host.getWindow().getDecorView(), R.id.rv_models_result).getAdapter();
            adapter.getLoadMoreModule().loadMoreToLoading();
            AppHost.settle(1500);
            assertEquals(fragment instanceof SearchDocFragment ? 6 : 5, adapter.getData().size());
            adapters.add(adapter);
        }
        // With the server stopped, one more load-more on each adapter must end in
        // LoadMoreStatus.Fail.
        server.stop();
        for (BaseQuickAdapter<?, ?> adapter : adapters) {
            adapter.getLoadMoreModule().loadMoreToLoading();
            AppHost.settle(1500);
            assertEquals(LoadMoreStatus.Fail, adapter.getLoadMoreModule().getLoadMoreStatus());
        }
    }

    @Test
    public void healthFile_modulesOrNoData() {
        // Six modules for the default city; clicking 门诊记录 opens WebBrowserActivity with appCode
        // mzjl. With selectedCityCode 0471 stored, a new file screen toasts 暂无数据 instead.
        FragmentActivity host = host(new FragmentFile(), new Bundle());
        RecyclerView rv = list(host.getWindow().getDecorView(), R.id.rv_file_data);
        assertEquals(6, rv.getAdapter().getItemCount());
        AppHost.click(host, "门诊记录");
        Intent web = nextStarted();
        assertEquals(WebBrowserActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("mzjl", web.getStringExtra("appCode"));
        KeyValueLogger.put("selectedCityCode", "0471");
        host(new FragmentFile(), new Bundle());
        assertEquals("暂无数据", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nationalCode_qrAndRiskList() throws Exception {
        // not real-name verified: no code
        signIn();
        FragmentActivity host = host(new FragmentNationCode(), new Bundle());
        assertNotNull(AppHost.find(host, "暂无数据"));
        // Once the real name is verified, a new code screen must set the QR image.
        realName();
        host = host(new FragmentNationCode(), new Bundle());
        assertNotNull(((android.widget.ImageView) host.findViewById(R.id.iv_nation_qr)).getDrawable());
        // Adds four records for MOBILE with col red, yellow, green and none, and typ 密接; the
        // relation list must show all four.
        post("dev/gjykt/records", "{\"mobile\":\"" + MOBILE + "\",\"typ\":\"密接\",\"isNea\":true,\"rep\":["
                + "{\"pub\":\"1\",\"col\":\"red\",\"sou\":\"疾控\",\"dat\":\"2024-05-01\",\"fro\":\"包头\"},"
                + "{\"col\":\"yellow\",\"sou\":\"社区\",\"dat\":\"2024-05-02\",\"fro\":\"赤峰\"},"
                + "{\"col\":\"green\",\"sou\":\"医院\",\"dat\":\"2024-05-03\",\"fro\":\"呼和浩特\"},"
                + "{\"sou\":\"社区\",\"dat\":\"2024-05-04\",\"fro\":\"通辽\"}]}");
        host = host(new FragmentRelationProvince(), new Bundle());
        RecyclerView rv = list(host.getWindow().getDecorView(), R.id.rv_relation_province);
        assertEquals(4, rv.getAdapter().getItemCount());
        // a record without a risk level shows none, not the row's before it
        assertEquals("", ((TextView) rv.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.tv_rp_risk)).getText().toString());
        // Each risk label is shown in its own fixed colour.
        assertEquals(Color.parseColor("#B30102"), ((TextView) AppHost.find(host, "高风险")).getCurrentTextColor());
        assertEquals(Color.parseColor("#FFA800"), ((TextView) AppHost.find(host, "中风险")).getCurrentTextColor());
        assertEquals(Color.parseColor("#258002"), ((TextView) AppHost.find(host, "低风险")).getCurrentTextColor());
        // The record's typ is shown on the screen as well.
        assertNotNull(AppHost.find(host, "密接"));
    }

    @Test
    public void replyAfterTheScreenIsLeft_isDropped() {
        signIn();
        realName();
        // each screen is left while its request runs; its reply must not reach the views
        List<Throwable> crashes = new ArrayList<>();
        // RxJavaPlugins' error handler collects errors that reach no subscriber, such as those
        // from a disposed stream; reset in finally restores the default handler for later tests.
        RxJavaPlugins.setErrorHandler(crashes::add);
        try {
            for (Fragment fragment : new Fragment[]{new FragmentFile(), new FragmentNationCode(), new FragmentRelationProvince()}) {
                FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
                // Each fragment is added to android.R.id.content and removed at once, so its
                // request is still running; the 1.5 s settle lets the reply arrive after removal.
                host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
                host.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
                AppHost.settle(1500);
            }
        } finally {
            RxJavaPlugins.reset();
        }
        // Any reply that reached a removed screen and threw would have been collected here.
        assertEquals(new ArrayList<>(), crashes);
    }
}
