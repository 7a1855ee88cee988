/*
 * Runs one measuring session for a scale that reports readings only through BLE advertisements.
 * start() passes the scale and user as extras; onStartCommand picks a decoder by device type and
 * asks the scan service to scan under its own scan id. The local receiver turns each matching
 * advertisement into startMeasure() plus a decode of the raw scan record, and the decoder reports
 * back through the MeasureListener methods, which forward to a ScaleEventNotifier. A 5-second stop
 * timer, rearmed on every record, ends the service once advertisements cease, and onDestroy undoes
 * the scan, the decoder registration and the receiver.
 */
package com.dravanex.scale.measure.broadcast;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleErrorNotifier;
import com.dravanex.qnble.scanner.BleScanResult;
import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasureData;
import com.dravanex.scale.model.ScaleUser;

import sdk.core.ble.util.SdkLogger;
import sdk.core.ble.util.ServiceUtils;
import sdk.core.scale.callback.ScaleEventNotifier;
import sdk.core.scale.manager.MeasureManager;
import sdk.core.scale.measure.MeasureListener;
import sdk.core.scale.measure.ScaleDecoder;
import sdk.core.scale.measure.broadcast.AlternateBroadcastDecoder;
import sdk.core.scale.measure.broadcast.BroadcastScaleDecoder;

import java.util.List;

/**
 * 广播秤测量服务类
 */
public class ScaleBroadcastService extends Service implements MeasureListener {
    /**
     * MAC of the scale from the latest start intent, handed to the notifier so events carry it.
     */
    private String deviceId;
    /**
     * Channel id and name are used only on API 26+ to create the channel for the foreground
     * notification.
     */
    private String channelId = "channelScaleBroadcastServiceId";
    private String channelName = "channelScaleBroadcastServiceName";
    /**
     * Created on the first start command and reused with an updated MAC on later ones; nulled in
     * onDestroy after the final state is sent.
     */
    private ScaleEventNotifier callback;
    /**
     * Chosen by device type on the first start command, then kept and given the new scale and user
     * on later starts.
     */
    private ScaleDecoder measurer;
    /**
     * 超时未收到广播数据时结束服务
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted 5000 ms after the scan starts and reposted on every scan record, so it runs only
     * after 5 s without data from the scale.
     */
    private Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            stopSelf();
        }
    };
    /**
     * False until the first advertisement from the scale arrives; gates onStateChange and the
     * stop-scan handling.
     */
    private boolean measuring;
    /**
     * 当前测量的秤
     */
    private ScaleInfo scale;

    /**
     * 启动广播秤测量服务
     *
     * @return boolean
     */
    public static boolean start(Context context, ScaleInfo scale, ScaleUser user) {
        // These extra keys must match the ones onStartCommand reads, or the service stops itself
        // at once.
        Intent intent = new Intent(context, ScaleBroadcastService.class);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", scale);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_USER", user);
        boolean success = true;
        try {
            // On API 26+ the result is returned directly; a null ComponentName means no service
            // was started.
            if (Build.VERSION.SDK_INT >= 26) {
                ComponentName cmp = context.startForegroundService(intent);
                return cmp != null;
            } else {
                ComponentName cmp = context.startService(intent);
                if (cmp == null)
                    success = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from starting the service is logged and reported as false.
            SdkLogger.log("ScaleBroadcastService", e.getLocalizedMessage());
            success = false;
        }
        return success;
    }

    /**
     * 停止广播服务
     *
     * @return boolean
     */
    public static boolean stop(Context context) {
        Intent intent = new Intent(context, ScaleBroadcastService.class);
        // Returns whether a running instance was stopped; stopping it runs onDestroy, which ends
        // the session.
        return context.stopService(intent);
    }

    @TargetApi(26)
    private Notification buildNotification() {
        // startForeground needs a notification, so a minimal one is built with the app icon on the
        // channel created in onStartCommand.
        return new Notification.Builder(this, channelId)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle("Service")
                .setContentText("Service")
                .setTicker("Service")
                .build();
    }

    /**
     * If the scan service is not running it is launched and the scan request waits 200 ms;
     * otherwise the delay stays 0 and the request is posted at once.
     */
    private void startScan(final boolean notCheckGps) {
        long delay = 0;
        if (!ServiceUtils.isServiceRunning(this, BleScanService.class.getName())) {
            delay = 200;
            BleScanService.launch(this);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The receiver only reacts to start and stop events carrying this same scan id.
                BleScanService.startScan(ScaleBroadcastService.this, "BROADCAST_SCAN_ID", notCheckGps);
            }
        }, delay);
    }

    private void stopScan() {
        BleScanService.stopScan(this, "BROADCAST_SCAN_ID");
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_start_scan");
        intentFilter.addAction("action_stop_scan");
        intentFilter.addAction("action_scan_fail");
        intentFilter.addAction("action_device_appear");
        // Registered in onCreate so scan events are heard from the first start command on;
        // unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        // Clearing the flag first makes any decoder state reported during teardown fall through
        // onStateChange; the final state 0 is sent directly below.
        measuring = false;
        stopScan();
        handler.removeCallbacks(stopRunnable);
        // 通知测量结束
        if (callback != null) {
            callback.notifyState(0);
        }
        // 清除当前测量的解码器
        MeasureManager.getInstance().setDecoder(null);
        // The decoder is cleared from MeasureManager before the notifier is dropped.
        if (callback != null) {
            callback = null;
        }
        if (measurer != null) {
            // Only BroadcastScaleDecoder has release(), and it is called only on API 21+.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && measurer instanceof BroadcastScaleDecoder) {
                ((BroadcastScaleDecoder) measurer).release();
            }
            measurer = null;
        }
        try {
            // Unregistering is wrapped so a failure here cannot stop super.onDestroy from running.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SdkLogger.log("ScaleBroadcastService", "广播秤测量服务结束");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH));
                // Entering and leaving the foreground at once meets the startForegroundService
                // rule while removing the notification right away.
                startForeground(103, buildNotification());
                stopForeground(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            SdkLogger.log("ScaleBroadcastService", "广播秤前台服务启动失败");
        }
        // A null intent ends the command without a restart request.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        ScaleUser user = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER");
        ScaleInfo scale = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_SCALE");
        boolean notCheckGpsPermission = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_NOT_CHECK_GPS_PERMISSION", false);
        // Both extras are required; without either the service stops before any scan starts.
        if (user == null || scale == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        this.scale = scale;
        deviceId = scale.getMac();
        // 开启扫描
        startScan(notCheckGpsPermission);
        // A repeat start keeps the existing notifier and only points it at the new MAC.
        if (callback == null) {
            callback = new ScaleEventNotifier(deviceId, this);
        } else {
            callback.setMac(deviceId);
        }
        if (measurer == null) {
            // Types 120 and 121 use BroadcastScaleDecoder, 122 uses AlternateBroadcastDecoder; any
            // other type leaves the field null.
            if (scale.getDeviceType() == 121 || scale.getDeviceType() == 120) {
                measurer = new BroadcastScaleDecoder(this, scale, user, this);
            } else if (scale.getDeviceType() == 122) {
                measurer = new AlternateBroadcastDecoder(this, scale, user, this);
            }
        } else {
            // A reused decoder keeps its class; only its scale and user are replaced.
            measurer.setScale(scale);
            measurer.setUser(user);
        }
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onWeightChange(double weight, double weightKg) {
        if (callback != null) {
            callback.notifyWeight(weight, weightKg);
        }
    }


    @Override
    public void onStoredData(List<ScaleMeasureData> result) {
        if (callback != null) {
            callback.notifyStoredData(result);
        }
    }

    @Override
    public void onMeasureData(ScaleMeasureData measureData) {
        if (callback != null) {
            callback.notifyMeasureData(measureData);
        }
    }

    @Override
    public void onStateChange(int status) {
        // States are dropped until startMeasure sets the flag, so the state 5 sent when the scan
        // starts reaches the notifier only if a measurement is already running.
        if (!measuring) {
            return;
        }
        if (callback != null) {
            callback.notifyState(status);
        }
    }


    /**
     * Each action string is mapped to a type 0 to 3; unknown actions stay -1 and match no case.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            int type = -1;
            switch (action) {
                case "action_start_scan":
                    type = 0;
                    break;
                case "action_stop_scan":
                    type = 1;
                    break;
                case "action_scan_fail":
                    type = 2;
                    break;
                case "action_device_appear":
                    type = 3;
                    break;
            }

            switch (type) {
                case 0:
                    String scanId = intent.getStringExtra("extra_scan_id");
                    if (scanId == null || !scanId.equals("BROADCAST_SCAN_ID")) {
                        return;
                    }
                    // The 5-second timer starts with the scan, so if no record from the scale
                    // arrives within 5 s the service stops.
                    onStateChange(5);
                    handler.postDelayed(stopRunnable, 5000);
                    break;
                case 1:
                    scanId = intent.getStringExtra("extra_scan_id");
                    if (scanId == null || !scanId.equals("BROADCAST_SCAN_ID")) {
                        return;
                    }
                    // 当前没有进行测量则不处理
                    if (!measuring) {
                        return;
                    }
                    // 扫描被停掉，测量结束，服务销毁
                    finish();
                    break;
                case 2:
                    // A fail type of 0 means no failure type was supplied, so the event is
                    // ignored.
                    int failType = intent.getIntExtra("extra_scan_fail_type", 0);
                    if (failType == 0) {
                        return;
                    }
                    reportScanFail("扫描广播秤失败", failType);
                    break;
                case 3:
                    BleScanResult device = intent.getParcelableExtra("extra_device_appear");
                    if (device == null) {
                        return;
                    }
                    // Without a scale MAC no advertisement can be matched, so error 1212 is
                    // reported and the service stops.
                    if (scale == null || TextUtils.isEmpty(scale.getMac())) {
                        SdkLogger.log("ScaleBroadcastService", "广播秤中的当前设备信息异常");
                        BleErrorNotifier.notifyError(context, 1212);
                        stopSelf();
                        return;
                    }
                    // Advertisements from any other device are ignored.
                    if (!device.getMac().equals(scale.getMac())) {
                        return;
                    }
                    // Called before decoding so MeasureManager holds this decoder and its state
                    // reports pass the measuring check.
                    startMeasure();
                    byte[] b = device.getScanRecord().getBytes();
                    if (b != null && b.length > 0) {
                        // Removing then reposting resets the timer: records at 0 s and 4 s end the
                        // service at 9 s unless another record arrives.
                        handler.removeCallbacks(stopRunnable);
                        handler.postDelayed(stopRunnable, 5000);
                        measurer.decode(b);
                    }
                    break;
            }
        }
    };

    /**
     * 表示开始测量
     */
    public void startMeasure() {
        // State 1 is sent only on the first transition into measuring, not on every record.
        if (!measuring) {
            if (callback != null) {
                callback.notifyState(1);
            }
        }
        measuring = true;
        // 设置当前测量的解码器
        MeasureManager.getInstance().setDecoder(measurer);
    }

    /**
     * 测量结束时调用，停止服务
     */
    public void finish() {
        // The timer is cancelled so it cannot call stopSelf a second time.
        handler.removeCallbacks(stopRunnable);
        stopSelf();
    }

    /**
     * 扫描失败时调用，通知错误并停止服务
     */
    public void reportScanFail(String msg, int code) {
        // The error goes to the notifier before the service stops; with no notifier only the stop
        // happens.
        if (callback != null) {
            callback.notifyError(msg, code);
        }
        stopSelf();
    }

}
