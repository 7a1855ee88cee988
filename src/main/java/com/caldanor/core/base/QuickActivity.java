/*
 * Provides a fixed activity startup order. onCreate applies full screen, passes the intent extras
 * to getBundleExtras, calls initBundle, sets the layout, calls onContentViewSet, registers with
 * EventBus, and finally calls initView and initData, so views exist before initView runs. EventBus
 * messages reach onEventComing on the main thread, and registration is undone in onDestroy.
 * checkAndRequestPermissions remembers one callback and request code, and
 * onRequestPermissionsResult reports to that callback once, splitting the answer into granted and
 * denied.
 */
package com.caldanor.core.base;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.caldanor.core.event.EventMessage;
import com.caldanor.core.permission.EasyPermissions;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base of the app's activities: sets the layout from getLayoutId, reads the extras, then calls
 * initView and initData; registers for EventBus messages (onEventComing) unless
 * isRegisterEventBus says no; runs permission requests for PermissionCallback users.
 */
public abstract class QuickActivity extends AppCompatActivity {

    public enum TransitionMode {
        LEFT, RIGHT, TOP, BOTTOM, SCALE, FADE
    }

    /**
     * Receives the outcome of {@link #checkAndRequestPermissions}.
     */
    public interface PermissionCallback {
        void onPermissionsGranted(List<String> permissions);

        void onPermissionResult(List<String> denied, List<String> permissions, Boolean alwaysDenied);

        void showRationale(int requestCode, EasyPermissions.RationaleCallback callback);
    }

    public static final String TAG = "QuickActivity";

    private PermissionCallback permissionCallback;
    /**
     * Stays -1 until a request is made; onRequestPermissionsResult compares against it so only the
     * latest pending request reaches the callback.
     */
    private int permissionRequestCode = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFullScreen()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        Bundle extras = getIntent() == null ? null : getIntent().getExtras();
        // Subclasses always receive a Bundle here, an empty one when the intent has no extras, so
        // getBundleExtras needs no null check.
        getBundleExtras(extras == null ? new Bundle() : extras);
        initBundle(savedInstanceState);
        // A layout id of 0 skips setContentView, leaving the content empty unless the subclass
        // sets it itself.
        if (getLayoutId() != 0) {
            setContentView(getLayoutId());
        }
        onContentViewSet();
        // The isRegistered check avoids EventBus throwing on a second register of the same
        // subscriber.
        if (isRegisterEventBus() && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        initView(savedInstanceState);
        initData(savedInstanceState);
    }

    /**
     * Runs after the layout is set and before initView (view binding goes here).
     */
    protected void onContentViewSet() {
    }

    @Override
    protected void onDestroy() {
        // Unregisters whenever registered, regardless of isRegisterEventBus, so the bus drops its
        // reference and sends no messages after destruction.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    protected abstract int getLayoutId();

    protected void initView(Bundle savedInstanceState) {
    }

    protected void initData(Bundle savedInstanceState) {
    }

    protected void getBundleExtras(Bundle extras) {
    }

    protected void initBundle(Bundle savedInstanceState) {
    }

    protected boolean isRegisterEventBus() {
        return true;
    }

    protected boolean isToolbarVisible() {
        return true;
    }

    protected boolean needTitleBar() {
        return true;
    }

    protected boolean isFullScreen() {
        return false;
    }

    protected boolean isSwipeBackEnabled() {
        return true;
    }

    protected TransitionMode getTransitionMode() {
        return TransitionMode.RIGHT;
    }

    /**
     * Every posted EventMessage arrives here on the main thread; subclasses tell messages apart by
     * code in onEventComing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(EventMessage eventMessage) {
        onEventComing(eventMessage);
    }

    protected void onEventComing(EventMessage eventMessage) {
    }

    public void openActivity(Class<?> target) {
        openActivity(target, null);
    }

    public void openActivity(Class<?> target, Bundle bundle) {
        Intent intent = new Intent(this, target);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    public void launchActivity(Class<?> target) { openActivity(target); }

    /**
     * Asks for the permissions that are not granted yet; the callback hears the outcome.
     */
    public void checkAndRequestPermissions(int requestCode, int delayMillis, String[] permissions, PermissionCallback callback) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // When all permissions are already granted, the callback fires synchronously with the full
        // list, no dialog is shown and the stored callback is left as it was.
        if (missing.isEmpty()) {
            callback.onPermissionsGranted(Arrays.asList(permissions));
            return;
        }
        // Only one request is tracked: a new call replaces the earlier callback and code, so the
        // answer to an older request is then ignored.
        permissionCallback = callback;
        permissionRequestCode = requestCode;
        ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Answers to other request codes, or answers when nothing is pending, go only to the
        // superclass.
        if (permissionCallback == null || requestCode != permissionRequestCode) {
            return;
        }
        PermissionCallback callback = permissionCallback;
        // The field is cleared before the callback runs, so a callback that starts a new request
        // keeps it, and a repeated answer is ignored.
        permissionCallback = null;
        List<String> denied = new ArrayList<>();
        boolean alwaysDenied = false;
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
                // alwaysDenied becomes true if any denied permission has no rationale to show,
                // which Android reports once the user has chosen not to be asked again.
                alwaysDenied |= !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
            }
        }
        if (denied.isEmpty()) {
            // Here the permissions array holds only the permissions that were missing and
            // requested, not every one passed in; if the dialog is interrupted both arrays are
            // empty and this gets an empty list.
            callback.onPermissionsGranted(Arrays.asList(permissions));
        } else {
            callback.onPermissionResult(denied, Arrays.asList(permissions), alwaysDenied);
        }
    }
}
