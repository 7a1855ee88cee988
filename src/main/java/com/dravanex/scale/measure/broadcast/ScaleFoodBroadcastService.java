/*
 * Runs broadcast measuring for a food scale on top of the scan service. onCreate launches scanning
 * and registers a local receiver; each start command rebuilds the notifier and a FoodScaleDecoder
 * for device type 123, then requests a scan under its own id after 500 ms. An advertisement whose
 * local name is "Foodiet" fixes the device MAC, and scan records from that MAC go to the decoder.
 * Weight readings come back through onFoodWeight and leave as a local broadcast carrying the MAC,
 * while the other listener callbacks go to the notifier. There is no inactivity timeout in this
 * service.
 */
package com.dravanex.scale.measure.broadcast;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.scanner.BleScanResult;
import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasureData;
import com.dravanex.scale.model.ScaleUser;

import sdk.core.ble.util.SdkLogger;
import sdk.core.scale.callback.ScaleEventNotifier;
import sdk.core.scale.measure.FoodMeasureListener;
import sdk.core.scale.measure.ScaleDecoder;
import sdk.core.scale.measure.broadcast.FoodScaleDecoder;

import java.util.List;

/**
 * 食物秤广播测量服务类
 */
public class ScaleFoodBroadcastService extends BleScanService implements FoodMeasureListener {
    /**
     * Log tag taken from the class name.
     */
    private static final String tag = ScaleFoodBroadcastService.class.getSimpleName();
    private String channelId = "channelScaleFoodBroadcastServiceId";
    private String channelName = "channelScaleFoodBroadcastServiceName";
    private String deviceId;
    private ScaleEventNotifier callback;
    private ScaleDecoder measurer;
    /**
     * The scale's type and MAC are filled in by this service; the user object stays as
     * constructed.
     */
    private ScaleInfo scale = new ScaleInfo();
    private ScaleUser user = new ScaleUser();
    /**
     * The callback returns false and handles nothing; the handler only runs the delayed scan
     * request.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }
    });



    @TargetApi(26)
    private Notification buildNotification() {
        return new Notification.Builder(this, channelId)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle("FoodFit Service")
                .setContentText("FoodFit Service")
                .build();
    }

    @Override
    public void onFoodWeight(boolean isNegative, boolean isOverLoad, double weight) {
        // Receivers read the reading from these extras; the address is the current deviceId, which
        // may be empty after a finished measurement.
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", deviceId);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_NEGATIVE", isNegative);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_OVERLOAD", isOverLoad);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", weight);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        // A failed launch is only logged; receiver registration still goes ahead.
        if (!BleScanService.launch(this)) {
            SdkLogger.log(tag, "onCreate--启动扫描服务失败");
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_device_appear");
        intentFilter.addAction("action_start_scan");
        intentFilter.addAction("action_stop_scan");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        // State 0 is sent before the notifier is dropped, so listeners hear the end of the
        // session.
        if (callback != null) {
            callback.notifyState(0);
        }
        if (callback != null) {
            callback = null;
        }
        if (measurer != null) {
            measurer = null;
        }
        if (handler != null) {
            handler = null;
        }
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH));
                // Entering and leaving the foreground at once meets the startForegroundService
                // rule without keeping the notification shown.
                startForeground(101, buildNotification());
                stopForeground(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            SdkLogger.log(tag, "厨房秤服务启动失败");
        }
        // Type 123 is set before the decoder is built so the decoder receives it.
        scale.setDeviceType(123);
        // A new notifier is created on every start, with the MAC known so far, which is null until
        // a "Foodiet" advertisement has been seen.
        callback = new ScaleEventNotifier(deviceId, this);
        measurer = new FoodScaleDecoder(this, scale, user, this);
        // The scan is requested 500 ms after the start command, on this service's handler.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BleScanService.startScan(ScaleFoodBroadcastService.this, "FOODFIT_BROADCAST_SCAN_ID");
            }
        }, 500);
        // If the process is killed, the system restarts the service and redelivers the last
        // intent.
        return START_REDELIVER_INTENT;
    }


    @Override
    public void onWeightChange(double weight, double weightKg) {
        if (callback != null) {
            callback.notifyWeight(weight, weightKg);
        }
    }

    @Override
    public void onStoredData(List<ScaleMeasureData> result) {
        if (callback!=null){
            callback.notifyStoredData(result);
        }
    }

    @Override
    public void onMeasureData(ScaleMeasureData measureData) {
        // The MAC is cleared after each complete measurement, so the next records are accepted
        // only after another "Foodiet" advertisement sets it again.
        deviceId = "";
        if (callback != null) {
            callback.notifyMeasureData(measureData);
        }
    }

    @Override
    public void onStateChange(int status) {
        if (callback != null) {
            callback.notifyState(status);
        }
    }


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
                    if (scanId == null || !scanId.equals("FOODFIT_BROADCAST_SCAN_ID")) {
                        return;
                    }
                    // Scan start is reported as state 5 directly; there is no measuring check in
                    // this service.
                    onStateChange(5);
                    break;
                case 1:
                    scanId = intent.getStringExtra("extra_scan_id");
                    if (scanId == null || !scanId.equals("FOODFIT_BROADCAST_SCAN_ID")) {
                        return;
                    }
                    // Stop-scan events with this id are matched but trigger nothing.
                    break;
                case 2:
                    int failType = intent.getIntExtra("extra_scan_fail_type", 0);
                    if (failType == 0) {
                        return;
                    }
                    break;
                case 3:
                    BleScanResult device = intent.getParcelableExtra("extra_device_appear");
                    if (device == null) {
                        return;
                    }
                    // Only advertisements named "Foodiet" choose the device; the MAC is copied to
                    // the notifier and the scale so later events carry it.
                    if ("Foodiet".equals(device.getLocalName())) {
                        deviceId = device.getMac();
                        callback.setMac(deviceId);
                        scale.setMac(deviceId);
                    }
                    // No device chosen yet, so nothing is decoded.
                    if (TextUtils.isEmpty(deviceId)) {
                        return;
                    }
                    if (!device.getMac().equals(deviceId)) {
                        return;
                    }
                    // State 5 is sent again for every matched record.
                    onStateChange(5);
                    byte[] b = device.getScanRecord().getBytes();
                    if (b != null && b.length > 0) {
                        // Decoded results come back through onFoodWeight and the other listener
                        // methods.
                        measurer.decode(b);
                    }
                    break;
            }
        }
    };


}
