package com.caldanor.nmg.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.caldanor.core.event.EventMessage;
import com.caldanor.core.util.KeyValueLogger;
import com.caldanor.nmg.bean.LoginBean;
import com.caldanor.nmg.util.JsonSpanUtil;
import com.caldanor.nmg.util.LoginUtil;
import com.caldanor.server.ReplacementServer;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The app's host: starts the replacement server, points the app at it, and runs the app as
 * Android would under Robolectric. It opens SplashActivity (or the Activity / Fragment named in
 * host.args, with extras key=value), follows each screen the app opens, and for each one writes
 * a PNG and prints the texts on it. Actions after the extras drive the screen:
 * type:id=text (text "sms:<mobile>" is the code the server sent), click:id-or-text, wait:ms,
 * back, longclick:id-or-text, scroll:id-or-text (half its height down), ime:id (the keyboard's
 * action key, e.g. search, in that field), event:code[/subCode][=data]
 * (posts an EventMessage). Setup args, anywhere, run before the screen opens:
 * version:field=value,... publishes a release (VersionBean.Version fields),
 * signin:mobile[,realName,idCard] stores a session of that user (real-name verified with that
 * identity when given) as the app's sign-in stores it (LoginUtil.saveLoginInfo), signout ends it
 * on the server, dev:route?query calls the server's /dev/route. Run through scripts/start.sh.
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    public static ReplacementServer server;

    private final List<Activity> screens = new ArrayList<>();
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    private final Set<Activity> stopped = new HashSet<>();
    private File out;
    private int shots;
    private Dialog lastDialog;
    private CharSequence lastToast;

    /**
     * Starts the replacement server on a free loopback port and points the app at it.
     */
    public static ReplacementServer startServer() {
        freshProcess();
        server = ReplacementServer.start(0);
        System.setProperty("nmg.base.url", server.baseUrl());
        return server;
    }

    /**
     * Robolectric runs every test in a fresh application but keeps the classes' static fields:
     * ButterKnife's tap debounce, switched off by a tap until the next looper turn, starts on again
     * as in a new process.
     */
    private static void freshProcess() {
        try {
            java.lang.reflect.Field enabled = Class.forName("butterknife.internal.DebouncingOnClickListener")
                    .getDeclaredField("enabled");
            enabled.setAccessible(true);
            enabled.setBoolean(null, true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper for the given app time, letting replies from the server arrive.
     */
    public static void settle(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception {
        out = new File(System.getProperty("host.out", "target/screens"));
        out.mkdirs();
        startServer();
        System.out.println("[host] replacement server at " + server.baseUrl());
        String spec = System.getProperty("host.args", "").trim();
        List<String> rest = new ArrayList<>();
        for (String arg : spec.isEmpty() ? new String[0] : spec.split("\\s+")) {
            if (!setup(arg)) {
                rest.add(arg);
            }
        }
        String[] args = rest.toArray(new String[0]);
        int i = 0;
        String screen = "com.caldanor.nmg.ui.activity.SplashActivity";
        if (args.length > 0 && args[0].contains(".")) {
            screen = args[i++];
        }
        Bundle extras = new Bundle();
        for (; i < args.length && args[i].indexOf('=') > 0 && !args[i].substring(0, args[i].indexOf('=')).contains(":"); i++) {
            String[] kv = args[i].split("=", 2);
            putExtra(extras, kv[0], kv[1]);
        }
        open(screen, extras);
        show(top());
        step(5000);
        for (; i < args.length; i++) {
            act(args[i]);
            step(1500);
        }
        server.stop();
    }

    /**
     * Puts state into the server and the app's store before the app starts; false when arg is
     * not a setup arg.
     */
    public static boolean setup(String arg) throws Exception {
        if (arg.startsWith("version:")) {
            Map<String, String> fields = new HashMap<>();
            for (String field : arg.substring(8).split(",")) {
                String[] kv = field.split("=", 2);
                fields.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            server.publishVersion(fields);
        } else if (arg.startsWith("signin:")) {
            String[] who = arg.substring(7).split(",");
            String token = server.signIn(who[0]);
            KeyValueLogger.put("h_token", token);
            if (who.length > 2) {
                System.out.println("[signin] " + call("user_service/api/v1/real/auth/user",
                        new JSONObject().put("realName", who[1]).put("idCard", who[2])));
            }
            LoginUtil.saveLoginInfo(JsonSpanUtil.fromJson(call("sso_authenticate/api/v1/auth/token/" + token, null),
                    LoginBean.class), RuntimeEnvironment.getApplication());
        } else if (arg.equals("signout")) {
            server.endSession(String.valueOf(KeyValueLogger.get("h_token", "")));
        } else if (arg.startsWith("dev:")) {
            System.out.println("[dev] " + call("dev/" + arg.substring(4), null));
        } else {
            return false;
        }
        System.out.println("[setup] " + arg);
        return true;
    }

    /**
     * Calls the server as the app does (the stored h_token as header; a JSON body makes it a POST)
     * and answers the reply's text.
     */
    private static String call(String path, JSONObject body) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(new URI(server.baseUrl() + path).toASCIIString()).openConnection();
        http.setRequestProperty("h_token", String.valueOf(KeyValueLogger.get("h_token", "")));
        if (body != null) {
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json");
            http.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void putExtra(Bundle extras, String key, String value) {
        if ("true".equals(value) || "false".equals(value)) {
            extras.putBoolean(key, Boolean.parseBoolean(value));
        } else if (value.matches("-?\\d{1,9}")) {
            extras.putInt(key, Integer.parseInt(value));
        } else {
            extras.putString(key, value);
        }
    }

    private void open(String className, Bundle extras) throws Exception {
        Class<?> type = Class.forName(className);
        if (Fragment.class.isAssignableFrom(type)) {
            ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
            FragmentActivity host = controller.get();
            FrameLayout container = new FrameLayout(host);
            container.setId(host.getResources().getIdentifier("container", "id", host.getPackageName()));
            host.setContentView(container);
            Fragment fragment = (Fragment) type.getDeclaredConstructor().newInstance();
            fragment.setArguments(extras);
            if (fragment instanceof DialogFragment) {
                // a dialog fragment is shown as a dialog over the host, as the app shows it
                ((DialogFragment) fragment).showNow(host.getSupportFragmentManager(), type.getSimpleName());
            } else {
                host.getSupportFragmentManager().beginTransaction().add(container.getId(), fragment).commitNow();
            }
            screens.add(host);
            controllers.put(host, controller);
        } else {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
            intent.putExtras(extras);
            if (extras.containsKey("data")) {
                intent.setData(Uri.parse(extras.getString("data")));
            }
            add(Robolectric.buildActivity((Class<? extends Activity>) type, intent).setup());
        }
    }

    /**
     * Lets the app run for the given time, opening each Activity it starts, then shows the
     * screen on top.
     */
    private void step(long millis) throws Exception {
        settle(millis);
        foreground();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                System.out.println("[host] the app asks the system for: " + next.getAction() + " " + next.getData());
                continue;
            }
            Class<?> type = Class.forName(next.getComponent().getClassName());
            show(top());
            add(Robolectric.buildActivity((Class<? extends Activity>) type, next).setup());
            settle(millis);
        }
        show(top());
        if (top().isFinishing() || top().isDestroyed()) {
            System.out.println("[host] every screen of the app has closed");
        }
    }

    private void add(ActivityController<? extends Activity> controller) {
        screens.add(controller.get());
        controllers.put(controller.get(), controller);
        foreground();
    }

    /**
     * As Android does, only the screen on top stays resumed: one covered by a new screen is paused
     * and stopped, and comes back (onRestart, onStart, onResume) once the screens above it finish.
     */
    private void foreground() {
        Activity top = top();
        for (Activity activity : screens) {
            if (activity == top && stopped.remove(activity)) {
                controllers.get(activity).restart().resume();
            } else if (activity != top && !activity.isFinishing() && !activity.isDestroyed() && stopped.add(activity)) {
                controllers.get(activity).pause().stop();
            }
        }
    }

    private Activity top() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (!screens.get(i).isFinishing() && !screens.get(i).isDestroyed()) {
                return screens.get(i);
            }
        }
        return screens.get(screens.size() - 1);
    }

    private void show(Activity activity) throws Exception {
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && toast != lastToast) {
            System.out.println("[toast] " + toast);
            lastToast = toast;
        }
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        View view = activity.getWindow().getDecorView();
        String name = activity.getClass().getSimpleName();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog != lastDialog && dialog.getWindow() != null) {
            save(activity.getWindow().getDecorView(), name);
            view = dialog.getWindow().getDecorView();
            name = name + "-dialog";
            lastDialog = dialog;
        }
        save(view, name);
    }

    private void save(View view, String name) throws Exception {
        int width = view.getResources().getDisplayMetrics().widthPixels;
        int height = view.getResources().getDisplayMetrics().heightPixels;
        // A screen's window fills the display; a floating (dialog) window wraps its content.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        boolean fills = params != null && params.height == ViewGroup.LayoutParams.MATCH_PARENT;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, fills ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, view.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(out, String.format("%02d-%s.png", ++shots, name));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        System.out.println("[screen] " + name + " -> " + file);
        for (String text : texts) {
            System.out.println("    " + text);
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim().replace('\n', ' '));
            } else if (view instanceof EditText && ((EditText) view).getHint() != null) {
                texts.add("[" + ((EditText) view).getHint() + "]");
            }
        }
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadedUrl() != null) {
            texts.add("[web page] " + shadowOf((WebView) view).getLastLoadedUrl());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    private void act(String action) {
        System.out.println("[action] " + action);
        Activity activity = top();
        String[] parts = action.split(":", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "type": {
                String[] kv = arg.split("=", 2);
                String text = kv[1].startsWith("sms:") ? server.lastSmsCode(kv[1].substring(4)) : kv[1];
                ((TextView) find(activity, kv[0])).setText(text);
                break;
            }
            case "click":
                click(activity, arg);
                break;
            case "ime": {
                TextView field = (TextView) find(activity, arg);
                field.onEditorAction(field.getImeOptions() & EditorInfo.IME_MASK_ACTION);
                break;
            }
            case "longclick":
                find(activity, arg).performLongClick();
                break;
            case "scroll": {
                View list = find(activity, arg);
                list.scrollBy(0, list.getHeight() / 2);
                break;
            }
            case "back":
                activity.onBackPressed();
                break;
            case "event": {
                String[] kv = arg.split("=", 2);
                String[] codes = kv[0].split("/");
                Object data = kv.length < 2 ? null : kv[1].matches("-?\\d{1,9}") ? (Object) Integer.valueOf(kv[1]) : kv[1];
                EventBus.getDefault().post(new EventMessage<>(Integer.parseInt(codes[0]),
                        codes.length > 1 ? Integer.parseInt(codes[1]) : 0, data));
                break;
            }
            case "wait":
                settle(Long.parseLong(arg));
                break;
            default:
                throw new IllegalArgumentException("unknown action " + action);
        }
    }

    /**
     * Taps the view with the given id name or text, or its nearest clickable parent (a list row
     * takes the tap for its texts; a row of a ListView is tapped as its item).
     */
    public static void click(Activity activity, String idOrText) {
        View view = find(activity, idOrText);
        while (!view.isClickable() && !byTouch(view) && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
            view = (View) view.getParent();
        }
        click(view);
    }

    /**
     * A text holding a link, or a switch that toggles on touch only (a clickable Checkable that is
     * no CompoundButton, e.g. com.suke.widget.SwitchButton): these take a tap as touch events.
     */
    private static boolean byTouch(View view) {
        return hasLink(view) || view instanceof Checkable && !(view instanceof CompoundButton) && view.isClickable();
    }

    private static boolean hasLink(View view) {
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        return text instanceof Spanned && ((Spanned) text).getSpans(0, text.length(), ClickableSpan.class).length > 0;
    }

    /**
     * Taps the view: a disabled view ignores the tap; a text holding a link (ClickableSpan) gets a
     * touch at its centre, which its link handling turns into the link's click, and so does a
     * switch that toggles on touch; any other view is clicked.
     */
    public static void click(View view) {
        if (!view.isEnabled()) {
            System.out.println("[host] the view is disabled: the tap does nothing");
            return;
        }
        if (byTouch(view)) {
            long now = SystemClock.uptimeMillis();
            float x = view.getWidth() / 2f;
            float y = view.getHeight() / 2f;
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        } else {
            view.performClick();
        }
    }

    /**
     * The view with the given id name, else the shown view whose text is the given text, in the
     * screen's top dialog or window.
     */
    public static View find(Activity activity, String idOrText) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<View> roots = new ArrayList<>();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            roots.add(dialog.getWindow().getDecorView());
        }
        roots.add(activity.getWindow().getDecorView());
        int id = activity.getResources().getIdentifier(idOrText, "id", activity.getPackageName());
        for (View root : roots) {
            View view = id != 0 ? root.findViewById(id) : null;
            if (view == null) {
                view = findText(root, idOrText);
            }
            if (view != null) {
                return view;
            }
        }
        throw new IllegalArgumentException("no view " + idOrText + " on " + activity.getClass().getSimpleName());
    }

    private static View findText(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
