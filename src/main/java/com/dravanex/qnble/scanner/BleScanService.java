package com.dravanex.qnble.scanner;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashSet;
import java.util.Set;

/**
 * 蓝牙扫描服务：runs one Bluetooth LE scan for the clients that asked for it, each under its scan
 * id. Clients launch it, then send their requests with startScan / stopScan, which it receives
 * while it runs. It reports through LocalBroadcasts: action_start_scan and action_stop_scan
 * (extra_scan_id), action_scan_fail (extra_scan_fail_type: a ScanCallback SCAN_FAILED_* code, or
 * SCAN_FAIL_NO_LOCATION_PERMISSION) and action_device_appear (a BleScanResult in
 * extra_device_appear).
 */
public class BleScanService extends Service {
    /**
     * Fail type of a scan that checks the location (GPS) permission and doesn't hold it.
     */
    public static final int SCAN_FAIL_NO_LOCATION_PERMISSION = 101;
    private static final String ACTION_REQUEST_START_SCAN = "action_request_start_scan";
    private static final String ACTION_REQUEST_STOP_SCAN = "action_request_stop_scan";
    private static final String EXTRA_NOT_CHECK_GPS = "extra_not_check_gps";

    /**
     * Scan ids of the clients whose scan runs. The LE scan runs while it isn't empty.
     */
    private final Set<String> scanIds = new HashSet<>();
    private BluetoothLeScanner scanner;

    public static boolean launch(Context context) {
        return context.startService(new Intent(context, BleScanService.class)) != null;
    }

    public static void startScan(Context context, String scanId) {
        startScan(context, scanId, false);
    }

    /**
     * @param notCheckGps true to scan without the location permission, which the platform needs
     *                    to report devices
     */
    public static void startScan(Context context, String scanId, boolean notCheckGps) {
        Intent intent = new Intent(ACTION_REQUEST_START_SCAN);
        intent.putExtra("extra_scan_id", scanId);
        intent.putExtra(EXTRA_NOT_CHECK_GPS, notCheckGps);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void stopScan(Context context, String scanId) {
        Intent intent = new Intent(ACTION_REQUEST_STOP_SCAN);
        intent.putExtra("extra_scan_id", scanId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_REQUEST_START_SCAN);
        intentFilter.addAction(ACTION_REQUEST_STOP_SCAN);
        LocalBroadcastManager.getInstance(this).registerReceiver(requestReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(requestReceiver);
        if (!scanIds.isEmpty()) {
            scanner.stopScan(scanCallback);
        }
        super.onDestroy();
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void fail(int failType) {
        Intent intent = new Intent("action_scan_fail");
        intent.putExtra("extra_scan_fail_type", failType);
        send(intent);
    }

    private final BroadcastReceiver requestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String scanId = intent.getStringExtra("extra_scan_id");
            if (ACTION_REQUEST_START_SCAN.equals(intent.getAction())) {
                if (!intent.getBooleanExtra(EXTRA_NOT_CHECK_GPS, false)
                        && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    fail(SCAN_FAIL_NO_LOCATION_PERMISSION);
                    return;
                }
                if (scanIds.isEmpty()) {
                    scanner = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner();
                    scanner.startScan(scanCallback);
                }
                scanIds.add(scanId);
                send(new Intent("action_start_scan").putExtra("extra_scan_id", scanId));
            } else if (scanIds.remove(scanId)) {
                if (scanIds.isEmpty()) {
                    scanner.stopScan(scanCallback);
                }
                send(new Intent("action_stop_scan").putExtra("extra_scan_id", scanId));
            }
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Intent intent = new Intent("action_device_appear");
            intent.putExtra("extra_device_appear", new BleScanResult(result.getDevice().getAddress(), result.getScanRecord()));
            send(intent);
        }

        @Override
        public void onScanFailed(int errorCode) {
            // The scan didn't start: the next request starts it again.
            scanIds.clear();
            fail(errorCode);
        }
    };
}
