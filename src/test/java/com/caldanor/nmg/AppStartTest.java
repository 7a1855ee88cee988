/*
 * Checks the app's start: the splash countdown and its skip, the main screen's two tabs and
 * back-to-exit, the home list loaded from homedata, and the user tab. Every test runs against a
 * server that setUp starts through AppHost, which keeps it in AppHost.server for tearDown to stop.
 * Time-based steps are driven by AppHost.settle with chosen millisecond amounts.
 */
package com.caldanor.nmg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.caldanor.core.util.KeyValueLogger;
import com.caldanor.nmg.host.AppHost;
import com.caldanor.nmg.ui.activity.FacePhoneLoginActivity;
import com.caldanor.nmg.ui.activity.SplashActivity;
import com.caldanor.nmg.ui.fragment.FragmentHomeV2;
import com.caldanor.nmg.ui.fragment.FragmentUserCenter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/**
 * The splash, the main screen with its two tabs, the home page from homedata and the
 * user tab.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() {
        AppHost.startServer();
    }

    @After
    public void tearDown() {
        AppHost.server.stop();
    }

    @Test
    public void splashCountsDownThenOpensMainScreen() {
        // The splash starts at 3 and counts down once per second.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TextView skip = splash.findViewById(R.id.tv_skip);
        assertEquals("跳过 3", skip.getText().toString());
        AppHost.settle(1000);
        assertEquals("跳过 2", skip.getText().toString());
        assertFalse(splash.isFinishing());
        // The extra 3100 ms take the count past its end: 1000 + 3100 is more than 3 s in all.
        AppHost.settle(3100);
        assertStarted(splash, MainActivity.class);
        assertTrue(splash.isFinishing());
        // Leaving the splash clears the first-install flag, whether by countdown or by skip.
        assertEquals(false, KeyValueLogger.get("isFirstInstall", true));
    }

    @Test
    public void backDuringCountdownOpensNothing() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        // Back is pressed and the splash destroyed before the countdown ends. Settling 4500 ms,
        // longer than the countdown, then proves that no screen is started afterwards.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        AppHost.settle(4500);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void tappingSkipOpensMainScreenAtOnce() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.tv_skip).performClick();
        assertStarted(splash, MainActivity.class);
        assertTrue(splash.isFinishing());
        assertEquals(false, KeyValueLogger.get("isFirstInstall", true));
    }

    @Test
    public void bottomNavigationSwitchesBetweenHomeAndUserTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.viewPager);
        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        // The pager holds exactly two pages: home at 0 and user centre at 1.
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(0) instanceof FragmentHomeV2);
        assertTrue(((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(1) instanceof FragmentUserCenter);
        // Selecting a navigation item moves the pager to the matching page.
        navigation.setSelectedItemId(R.id.navigation_center);
        assertEquals(1, pager.getCurrentItem());
        navigation.setSelectedItemId(R.id.navigation_home);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first back only toasts and keeps the screen.
        main.onBackPressed();
        assertEquals("再按一次后退键退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // After 2100 ms the two-second window has passed, so this back counts as a first press
        // again.
        AppHost.settle(2100);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        // 500 ms later is within the window, so this back finishes the screen.
        AppHost.settle(500);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void homePageShowsHomedataAndRefreshReadsItAgain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.settle(1000);
        RecyclerView list = main.findViewById(R.id.rvList);
        BaseQuickAdapter<?, ?> adapter = (BaseQuickAdapter<?, ?>) list.getAdapter();
        // Seven entries come from homedata, among them the notice and the two service labels
        // checked below.
        assertEquals(7, adapter.getData().size());
        assertTrue(shows(main, "示例单位公告(2020-2)"));
        assertTrue(shows(main, "就医服务"));
        assertTrue(shows(main, "预约挂号"));

        // Data is cleared first, so getting seven again proves the refresh reloaded it.
        adapter.getData().clear();
        SwipeRefreshLayout refresh = main.findViewById(R.id.swipRefresh);
        // The refresh listener is read from the layout's private field, so the refresh runs
        // without a swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        assertEquals(7, adapter.getData().size());
    }

    @Test
    public void tappingHomeEntryGoesThroughTheRouter() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.settle(1000);
        ((RecyclerView) main.findViewById(R.id.rvList)).scrollToPosition(4);
        // Scrolling to position 4 first lets the 健康评估 entry be laid out and found by its text.
        AppHost.settle(100);
        AppHost.click(main, "健康评估");
        // The entry answers with the coming-soon toast.
        assertEquals("即将开放，敬请期待！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void userTabShowsTheSignedInUserOrTheSignInPrompt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_center);
        AppHost.settle(100);
        View prompt = main.findViewById(R.id.tv_login);
        // Signed out, the user tab shows the sign-in prompt, and tapping it opens face and phone
        // login.
        assertTrue(prompt.isShown());
        prompt.performClick();
        assertStarted(main, FacePhoneLoginActivity.class);

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.settle(1000);
        // The signed-in values are stored only after this second main screen is set up. The user
        // tab must read them when shown: name and phone appear and the prompt is hidden.
        KeyValueLogger.put("isrealogin", true);
        KeyValueLogger.put("ownusername", "张三");
        KeyValueLogger.put("ownusermobile", "13800000001");
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_center);
        AppHost.settle(1000);
        assertTrue(shows(main, "张三"));
        assertTrue(shows(main, "13800000001"));
        assertFalse(main.findViewById(R.id.tv_login).isShown());
    }

    private static void assertStarted(android.app.Activity from, Class<?> target) {
        // Reads the next intent the screen started and checks only its target class.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(target.getName(), next.getComponent().getClassName());
    }

    private static boolean shows(android.app.Activity activity, String text) {
        try {
            return AppHost.find(activity, text).isShown();
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from find counts as the text not being shown.
            return false;
        }
    }
}
