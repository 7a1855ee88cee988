/*
 * Drives the first-run and changed-protocol consent sheets, the avatar photo sheet, the QR image
 * sheets and the recommended-shop list under Robolectric, each shown directly in a bare
 * FragmentActivity or a MyInfoActivity host rather than reached by navigation. Each test has its
 * own ReplacementServer from AppHost, started in setUp and stopped in tearDown. Steps are driven
 * by AppHost.click on ids or visible text, with AppHost.settle between them. Started screens are
 * read one at a time from the application shadow's queue of started intents. Permissions are
 * granted on that shadow before the tap whose handler needs them, and stored values are checked
 * through KeyValueLogger.
 */
package com.caldanor.nmg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.caldanor.core.barcode.QrCodeEncoder;
import com.caldanor.core.util.KeyValueLogger;
import com.caldanor.nmg.adapter.RecommendShopAdapter;
import com.caldanor.nmg.bean.HealthMallItemBean;
import com.caldanor.nmg.host.AppHost;
import com.caldanor.nmg.ui.activity.MyInfoActivity;
import com.caldanor.nmg.ui.activity.WebViewActivity;
import com.caldanor.nmg.ui.dialogfragment.FirstInstallDialogFragment;
import com.caldanor.nmg.ui.dialogfragment.ProtocolChangeFragment;
import com.caldanor.nmg.ui.dialogfragment.ParseQRDialogFragment;
import com.caldanor.nmg.ui.dialogfragment.SavePicFragment;
import com.caldanor.nmg.ui.fragment.WelcomeFragment;
import com.caldanor.nmg.util.JsonSpanUtil;
import com.caldanor.server.ReplacementServer;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The first-run consent and guide, the image sheets and the health-mall list, each
 * opened directly.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EarlierSheetsTest {

    /**
     * Assigned fresh in setUp and stopped in tearDown, so no server is shared between tests.
     */
    private ReplacementServer server;

    @Before
    public void setUp() {
        server = AppHost.startServer();
    }

    @After
    public void tearDown() {
        // lets ButterKnife's click guard reset before the next test
        AppHost.settle(0);
        server.stop();
    }

    /**
     * Removes and returns the oldest intent the application started that has not yet been read, or
     * null when none is left; each call consumes one, so two calls in a row see two different
     * starts.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void grant(String... permissions) {
        // Granted on the application's shadow, so later permission checks from any activity in the
        // test see them as granted; it must run before the tap whose handler checks them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    private static MyInfoActivity myInfo() {
        // setup() takes the activity through create, start and resume, so its views and fragment
        // manager are ready for sheets and clicks.
        return Robolectric.buildActivity(MyInfoActivity.class).setup().get();
    }

    /** A PNG holding a QR code of the text, as a file path Glide can load. */
    private static String qrImage(String text) throws Exception {
        // A 400x400 bitmap with black modules encoding the given text.
        Bitmap bitmap = QrCodeEncoder.createQrCode(text, 400, 400, Color.BLACK);
        // The name is fixed in the cache directory, so each call overwrites the previous image.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "qr.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless (the quality value is ignored for it), so the modules survive
            // exactly and the code can be decoded again from the file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    @Test
    public void firstRunConsent_agreeStoresProtocolAndOpensTheGuide() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout container = new FrameLayout(host);
        // The assertion below looks up WelcomeFragment by R.id.container, so the host's content
        // must be a view with that id.
        container.setId(R.id.container);
        host.setContentView(container);
        new FirstInstallDialogFragment().show(host.getSupportFragmentManager(), "first");
        AppHost.settle(500);
        AppHost.click(host, "tv_agree");
        AppHost.settle(500);
        // After agreeing, currentProtocol must hold the version; the empty default makes a missing
        // value fail the comparison.
        assertEquals("1.0.0", KeyValueLogger.get("currentProtocol", ""));
        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.container) instanceof WelcomeFragment);
        ViewGroup root = host.findViewById(R.id.welcome_root);
        // The guide pager is taken by position, as the last child of the welcome root, not by id.
        ViewPager guide = (ViewPager) root.getChildAt(root.getChildCount() - 1);
        assertEquals(4, guide.getAdapter().getCount());
    }

    /** Disagreeing with the first-run or the changed protocol exits the app and stores nothing. */
    @Test
    @SuppressWarnings("removal")
    public void consentDisagree_exitsTheApp() {
        // The current manager is kept so the finally block restores it even when an assertion
        // fails.
        SecurityManager before = System.getSecurityManager();
        // Every permission check is allowed, but System.exit becomes a SecurityException carrying
        // the status, so the exit path can be asserted without ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Both consent sheets are checked the same way through the same disagree id, each
            // shown in a new host activity.
            androidx.fragment.app.DialogFragment[] sheets = {new FirstInstallDialogFragment(), new ProtocolChangeFragment()};
            for (androidx.fragment.app.DialogFragment sheet : sheets) {
                FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
                // showNow commits at once, so the sheet's views exist before the click.
                sheet.showNow(host.getSupportFragmentManager(), "consent");
                AppHost.settle(500);
                // The exception thrown from checkExit leaves the click handler, so an exit with
                // status 0 arrives as the message "exit 0".
                SecurityException exit = assertThrows(SecurityException.class, () -> AppHost.click(host, "tv_not_agree"));
                assertEquals("exit 0", exit.getMessage());
                AppHost.settle(1000);
            }
        } finally {
            System.setSecurityManager(before);
        }
        // The empty default coming back means neither disagreement stored a protocol version.
        assertEquals("", KeyValueLogger.get("currentProtocol", ""));
    }

    @Test
    public void photoSheet_albumOrCamera() {
        // The avatar row is tapped twice: first storage is granted and the album choice must start
        // ACTION_PICK, then the camera is granted and the photo choice must start
        // ACTION_IMAGE_CAPTURE.
        MyInfoActivity activity = myInfo();
        AppHost.click(activity, "ll_avatar");
        AppHost.settle(300);
        // Granted before the tap, so the album choice is expected to start the picker directly
        // rather than ask for storage.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppHost.click(activity, "tv_album_choice");
        assertEquals(Intent.ACTION_PICK, nextStarted().getAction());
        AppHost.settle(300);
        AppHost.click(activity, "ll_avatar");
        AppHost.settle(300);
        grant(Manifest.permission.CAMERA);
        AppHost.click(activity, "tv_take_photos");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, nextStarted().getAction());
    }

    @Test
    public void qrSheet_saveToAlbumAndRecognise() throws Exception {
        MyInfoActivity activity = myInfo();
        Bundle args = new Bundle();
        // The sheet reads sourceMode and imagePath from its arguments; the same bundle serves both
        // ParseQRDialogFragment instances and the SavePicFragment below.
        args.putInt("sourceMode", 1);
        args.putString("imagePath", qrImage("https://health-portal.example/pass?id=7"));
        ParseQRDialogFragment sheet = new ParseQRDialogFragment();
        sheet.setArguments(args);
        sheet.show(activity.getSupportFragmentManager(), "qr");
        // Three seconds leave time for the image to load and be scanned before the buttons are
        // checked.
        AppHost.settle(3000);
        // takePhotosTv is shown for an image holding a code; for a plain image it is GONE, as the
        // next test checks.
        assertTrue(sheet.takePhotosTv.isShown());
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage already granted, the save finishes at once and reports through the toast.
        AppHost.click(activity, "保存到相册");
        assertEquals("图片已保存到相册", ShadowToast.getTextOfLatestToast());

        // A second instance with the same arguments covers the recognise path.
        sheet = new ParseQRDialogFragment();
        sheet.setArguments(args);
        sheet.show(activity.getSupportFragmentManager(), "qr");
        AppHost.settle(3000);
        AppHost.click(activity, "识别二维码");
        // Recognising starts WebViewActivity with a fixed title and, as url, the same text that
        // was encoded into the image.
        Intent result = nextStarted();
        assertEquals(WebViewActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("识别结果", result.getStringExtra("title"));
        assertEquals("https://health-portal.example/pass?id=7", result.getStringExtra("url"));

        // the web page's sheet: the code its host read in the image; its image load ends without
        // an exception on the loading thread (one would end the app)
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        List<Throwable> uncaught = new ArrayList<>();
        // The previous default handler is kept and put back in finally, so the collecting handler
        // never outlives this block.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // An exception reaching the top of any thread is collected instead of ending the process,
        // so an empty list afterwards shows the load raised none.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            // The third argument is the code as already read, and recognising from this sheet
            // passes exactly that string on as url.
            SavePicFragment.newInstance(1, args.getString("imagePath"), "健康码-7").show(host.getSupportFragmentManager());
            AppHost.settle(1000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(Collections.emptyList(), uncaught);
        AppHost.click(host, "识别二维码");
        assertEquals("健康码-7", nextStarted().getStringExtra("url"));
    }

    @Test
    public void qrSheet_imageWithoutCodeOffersOnlySaving() throws Exception {
        MyInfoActivity activity = myInfo();
        // An all-white 200x200 image holds no code, so the sheet must offer saving only.
        Bitmap plain = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        plain.eraseColor(Color.WHITE);
        File file = new File(activity.getCacheDir(), "plain.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            plain.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Bundle args = new Bundle();
        args.putInt("sourceMode", 1);
        args.putString("imagePath", file.getAbsolutePath());
        ParseQRDialogFragment sheet = new ParseQRDialogFragment();
        sheet.setArguments(args);
        sheet.show(activity.getSupportFragmentManager(), "qr");
        AppHost.settle(3000);
        // albumChoiceTv stays visible while takePhotosTv is GONE rather than merely hidden by a
        // parent.
        assertTrue(sheet.albumChoiceTv.isShown());
        assertEquals(View.GONE, sheet.takePhotosTv.getVisibility());
        // storage refused: nothing is saved
        AppHost.click(activity, "保存到相册");
        // Storage is not granted, so the tap asks for it; the answer is delivered by hand with
        // request code 1 and -1, which is PERMISSION_DENIED, since Robolectric shows no prompt.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        // Only part of the toast is matched, the part naming storage permission.
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).contains("存储权限"));
        // granted from the prompt after the sheet has closed: the image is saved
        activity = myInfo();
        sheet = new ParseQRDialogFragment();
        sheet.setArguments(args);
        sheet.show(activity.getSupportFragmentManager(), "qr");
        AppHost.settle(3000);
        AppHost.click(activity, "保存到相册");
        // The pause lets the sheet go away before the answer to the request is delivered.
        AppHost.settle(100);
        // 0 is PERMISSION_GRANTED; the activity's own handler must then save the image although
        // the sheet that asked is gone.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        assertEquals("图片已保存到相册", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void healthMall_shopsAndMore() {
        // One group parsed from JSON with the keys nam, sil and mil: a title, two entries under
        // sil and two under mil.
        HealthMallItemBean group = JsonSpanUtil.fromJson("{\"nam\":\"推荐店铺\",\"sil\":[{\"nam\":\"康养大药房\"},"
                + "{\"nam\":\"草原母婴店\"}],\"mil\":[{\"nam\":\"蒙医药馆\"},{\"nam\":\"健康体检中心\"}]}", HealthMallItemBean.class);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(host));
        RecommendShopAdapter adapter = new RecommendShopAdapter() {
        };
        list.setAdapter(adapter);
        host.setContentView(list);
        // A single group gives a single row, at adapter position 0.
        adapter.setList(Collections.singletonList(group));
        AppHost.settle(300);
        // The title and an sil entry show at once; mil entries appear only after the more link,
        // whose count 2 equals the two mil entries.
        assertNotNull(AppHost.find(host, "推荐店铺"));
        assertNotNull(AppHost.find(host, "草原母婴店"));
        AppHost.click(host, "查看更多(2)");
        AppHost.settle(300);
        assertNotNull(AppHost.find(host, "健康体检中心"));
        // the row bound again (as when reused while scrolling) keeps one divider
        BaseViewHolder row = (BaseViewHolder) list.findViewHolderForAdapterPosition(0);
        // Binding the same holder again must not add another decoration to the inner list; a count
        // above 1 would mean a repeated divider.
        adapter.onBindViewHolder(row, 0);
        assertEquals(1, ((RecyclerView) row.itemView.findViewById(R.id.recommend_product_recycler_view)).getItemDecorationCount());
    }
}
