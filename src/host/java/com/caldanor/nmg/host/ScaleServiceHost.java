package com.caldanor.nmg.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleErrorNotifier;
import com.dravanex.qnble.scanner.BleScanResult;
import com.dravanex.scale.measure.broadcast.ScaleBroadcastService;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import sdk.core.ble.util.SdkLogger;
import sdk.core.scale.callback.ScaleEventNotifier;

/**
 * The host of the scale services (scripts/start.sh picks it for a com.dravanex class). It plays
 * the system's part for services (creates and starts each service the app starts, destroys one
 * stopped by stopService or stopSelf, keeps ActivityManager's list of running services), starts
 * the named service as its caller would, and prints what the notifier, the scan and the SDK's log
 * report. host.args: the service class; for ScaleBroadcastService then type=<device type> and
 * mac=<MAC> (left out: a scale with no MAC); then actions: advertise:<MAC>[,<local name>] (a
 * stand-in scale advertises once), fail:<type> (the Bluetooth stack fails the scan), wait:<ms>,
 * stop (ScaleBroadcastService.stop). The location permission is granted, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class ScaleServiceHost {

    /** What was reported, each as "<action> <extra>=<value> ..." (names shortened). */
    public final List<String> reported = new ArrayList<>();
    /** The services that run, by class name. */
    public final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private final long start = SystemClock.uptimeMillis();
    private int seen;
    private int logs;

    @Test
    public void start() throws Exception {
        Application app = listen();
        String[] args = System.getProperty("host.args", "").trim().split("\\s+");
        Class<?> type = Class.forName(args[0]);
        int i = 1;
        if (type == ScaleBroadcastService.class) {
            ScaleInfo scale = new ScaleInfo();
            for (; i < args.length && args[i].matches("(type|mac)=.*"); i++) {
                if (args[i].startsWith("type=")) {
                    scale.setDeviceType(Integer.parseInt(args[i].substring(5)));
                } else {
                    scale.setMac(args[i].substring(4));
                }
            }
            print("[host] ScaleBroadcastService.start -> " + ScaleBroadcastService.start(app, scale, new ScaleUser()));
        } else {
            app.startForegroundService(new Intent(app, type));
        }
        run(1000);
        for (; i < args.length; i++) {
            print("[action] " + args[i]);
            if (args[i].startsWith("advertise:")) {
                String[] scale = args[i].substring(10).split(",", 2);
                StandInScale.advertise(scale[0], scale.length > 1 ? scale[1] : null);
            } else if (args[i].startsWith("fail:")) {
                StandInScale.failScan(Integer.parseInt(args[i].substring(5)));
            } else if (args[i].startsWith("wait:")) {
                run(Long.parseLong(args[i].substring(5)));
            } else if (args[i].equals("stop")) {
                print("[host] ScaleBroadcastService.stop -> " + ScaleBroadcastService.stop(app));
            }
            run(50);
        }
        run(6000);
        print("[host] still running: " + running.keySet());
    }

    /**
     * Grants the location permission and records (and prints) what the notifiers and the scan
     * report; answers the application. Robolectric runs every test in a fresh application but keeps
     * the classes' static fields: LocalBroadcastManager's instance starts anew, as in a new process.
     */
    public Application listen() throws ReflectiveOperationException {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{ScaleEventNotifier.BROADCAST_SCALE_STATE, ScaleEventNotifier.BROADCAST_SCALE_WEIGHT,
                ScaleEventNotifier.BROADCAST_SCALE_DATA, ScaleEventNotifier.BROADCAST_SCALE_ERROR,
                BleErrorNotifier.BROADCAST_BLE_ERROR, "com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA",
                "action_start_scan", "action_stop_scan", "action_scan_fail", "action_device_appear"}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                StringBuilder event = new StringBuilder(intent.getAction().replaceFirst(".*\\.(BROADCAST_)?", ""));
                Map<String, Object> extras = new TreeMap<>();
                for (String key : intent.getExtras().keySet()) {
                    Object value = intent.getExtras().get(key);
                    extras.put(key.replaceFirst(".*\\.", "").replaceFirst("(?i)^extra_", "").toLowerCase(),
                            value instanceof BleScanResult ? ((BleScanResult) value).getMac() + "," + ((BleScanResult) value).getLocalName() : value);
                }
                extras.forEach((key, value) -> event.append(' ').append(key).append('=').append(value));
                reported.add(event.toString());
                print((intent.getAction().startsWith("action_") ? "[scan] " : "[notifier] ") + event);
            }
        }, filter);
        return app;
    }

    /** Lets the services and the main looper run for the given app time. */
    public void run(long millis) throws Exception {
        for (long t = 0; t < millis; t += 50) {
            services();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        services();
    }

    /**
     * The system's part: starts what was started since the last call (creating it first when it
     * doesn't run), destroys what was stopped, and tells ActivityManager what runs.
     */
    private void services() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> started = shadowOf(app).getAllStartedServices();
        for (; seen < started.size(); seen++) {
            Intent intent = started.get(seen);
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                running.put(name, controller);
                print("[host] " + name.replaceFirst(".*\\.", "") + " created");
            }
            controller.withIntent(intent).startCommand(0, seen + 1);
        }
        for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; ) {
            end(stopped.getComponent().getClassName());
        }
        for (String name : new ArrayList<>(running.keySet())) {
            if (shadowOf(running.get(name).get()).isStoppedBySelf()) {
                end(name);
            }
        }
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (String name : running.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, name);
            infos.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag(SdkLogger.TAG);
        for (; logs < log.size(); logs++) {
            print("[log] " + log.get(logs).msg);
        }
    }

    private void end(String name) {
        ServiceController<? extends Service> controller = running.remove(name);
        if (controller != null) {
            controller.destroy();
            print("[host] " + name.replaceFirst(".*\\.", "") + " destroyed");
        }
    }

    private void print(String line) {
        System.out.printf("[%5.2fs] %s%n", (SystemClock.uptimeMillis() - start) / 1000.0, line);
    }
}
