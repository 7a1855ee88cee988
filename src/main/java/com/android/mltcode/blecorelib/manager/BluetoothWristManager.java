/*
 * Entry point that checks BLE support, creates a BleSession and hands out the shared
 * BleDeviceManager and scanner. For a null context or missing BLE support, initialize reports
 * failure through the listener, or logs it if the listener is null. Otherwise it builds and
 * initializes a new BleSession, then reports success. getDevice, startScan and stopScan delegate
 * to singletons and do not check whether initialize ran.
 */
package com.android.mltcode.blecorelib.manager;

import android.content.Context;

import com.android.mltcode.blecorelib.listener.InitListener;
import com.android.mltcode.blecorelib.listener.WristScannerListener;

import vendor.ble.core.base.connection.BleSession;
import vendor.ble.core.base.scan.BleScanManager;
import vendor.ble.core.base.scan.ScanParams;
import vendor.ble.core.base.util.BleLog;
import vendor.ble.core.base.util.BleUtils;

public class BluetoothWristManager {

    private static BluetoothWristManager instance;

    private BleSession bleManager;

    private BluetoothWristManager() {
    }

    public static BluetoothWristManager getInstance() {
        if (instance == null) {
            instance = new BluetoothWristManager();
        }
        return instance;
    }

    /**
     * BleDeviceManager still needs its own initialize(Context); this class's initialize does not
     * call it.
     */
    public IBleDevice getDevice(){
        return BleDeviceManager.getInstance();
    }

    public void initialize(Context context, InitListener listener) {
        if (context == null) {
            if (listener != null)
                listener.onInitializeFailure("Context is Null");
            else
                BleLog.error("BluetoothWristManager", "Context is Null");
            return;
        }

        if (!BleUtils.isBleSupported(context)) {
            if (listener != null)
                listener.onInitializeFailure("Not Support Ble");
            else
                BleLog.error("BluetoothWristManager", "Not Support Ble");
            return;
        }

        // Each successful call replaces any earlier session with a new one.
        bleManager = new BleSession();
        bleManager.init(context);
        if (listener != null)
            listener.onInitializeSuccess();
    }

    public void startScan(ScanParams params, WristScannerListener listener) {
        BleScanManager.getInstance().startScan(params, listener);
    }

    public void stopScan() {
        BleScanManager.getInstance().stopScan();
    }

}
