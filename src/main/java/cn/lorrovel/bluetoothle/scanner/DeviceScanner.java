/*
 * Runs Bluetooth LE scans through the platform adapter's startLeScan and delivers each result to
 * listeners. A listener passed to start(listener) is a one-shot listener that receives results
 * alone and is cleared when the scan stops; otherwise every registered listener wrapper is
 * notified. Each successful start queues MSG_STOP_SCAN on a main-looper handler after the scan
 * period. A crash resolver, started when the instance is created, can block new scans while it
 * reports recovery in progress.
 */
package cn.lorrovel.bluetoothle.scanner;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;

import androidx.annotation.MainThread;

import cn.lorrovel.bluetoothle.BluetoothLeApp;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * DeviceScanner use to scan ble device.
 */
public class DeviceScanner {
    private static final String TAG = "BLE Scanner";

    private static final int DEFAULT_SCAN_PERIOD = 10 * 1000; //default scan period

    private static final int MSG_STOP_SCAN = 0x01;
    private static final int MSG_SCAN_RESTART = 0x02;

    final BluetoothCrashResolver crashResolver;

    final ScanHandler handler;

    private ScannerListener listener;//ScannerListener

    private int scanPeriod = DEFAULT_SCAN_PERIOD;//scan period
    /**
     * Written by start and stop on the main thread; volatile so isScanning sees the current value
     * from other threads.
     */
    volatile boolean scanning = false;//flag for marking scanning state

    //Scan listener
    private final ConcurrentHashMap listenerWrappers = new ConcurrentHashMap();

    private BluetoothAdapter.LeScanCallback leScanCallback;


    private DeviceScanner(BluetoothCrashResolver bluetoothCrashResolver) {
        this.leScanCallback=new ScanCallback(this);
        crashResolver = bluetoothCrashResolver;
        //Set scan task to MainLooper.
        handler = new ScanHandler(this, Looper.getMainLooper());
    }

    private void notifyScanStopped() {
        if (this.listener != null) {
            // The one-shot listener is cleared before onStop runs; in that case the registered
            // wrappers are not told the scan stopped.
            final ScannerListener listener = this.listener;
            this.listener = null;
            listener.onStop();
        } else {
            for (ListenerWrapper listenerWrapper : (Collection<ListenerWrapper>) listenerWrappers.values()) {
                listenerWrapper.notifyStop();
            }
        }
    }

    /**
     * Scan result callback
     *
     * @param scanDevice
     */
    final void notifyScanResult(ScanDeviceWrapper scanDevice) {
        // Copied to a local so a concurrent clear of the field cannot leave a null between check
        // and call.
        final ScannerListener listener = this.listener;
        if (listener != null) {
            listener.onScan(scanDevice);
        } else {
            for (ListenerWrapper listenerWrapper : (Collection<ListenerWrapper>) listenerWrappers.values()) {
                listenerWrapper.notifyScan(scanDevice);
            }
        }
    }


    /**
     * New instance of DeviceScanner
     *
     * @param context
     * @return
     */
    public static DeviceScanner newInstance(Context context) {
        BluetoothCrashResolver bluetoothCrashResolver = new BluetoothCrashResolver(context);
        DeviceScanner scanner = new DeviceScanner(bluetoothCrashResolver);
        // The resolver is started only after the scanner holding it exists.
        bluetoothCrashResolver.start();
        return scanner;
    }

    /**
     * Add device scanner listener
     *
     * @param scannerListener ScannerListener
     * @param deviceFilter     DeviceFilter
     */
    public void addScannerListener(ScannerListener scannerListener, DeviceFilter deviceFilter) {
        if (scannerListener == null) {
            throw new NullPointerException("ScannerListener is null.");
        }
        final ListenerWrapper listenerWrapper = new ListenerWrapper(scannerListener, deviceFilter);
        listenerWrappers.put(scannerListener, listenerWrapper);
    }

    public boolean isScanning() {
        return scanning;
    }

    public void removeScannerListener(ScannerListener listener) {
        listenerWrappers.remove(listener);
    }

    /**
     * @param scanPeriods when will scan time out
     */
    public void setScanPeriods(int scanPeriods) {
        // Only later starts use the new value, since the stop delay is taken when a scan begins.
        scanPeriod = scanPeriods;
    }

    /**
     * Start scan.
     *
     * @return if device scan scanning
     */
    @MainThread
    public boolean start() {
        if (!BluetoothLeApp.isBluetoothOn()) {
            return false;
        }

        // A second start during a running scan returns true without restarting or extending the
        // timer.
        if (scanning) {
            BluetoothLeApp.isDebugEnable();
            return true;
        }

        if (crashResolver != null) {
            if (crashResolver.isRecoveryInProgress()) {
                BluetoothLeApp.isDebugEnable();
                // Returns false here, since scanning was already checked false above.
                return scanning;
            }
        }

        BluetoothAdapter adapter = BluetoothLeApp.getBluetoothAdapter();
        if (adapter != null) {
            try {
                // If startLeScan throws, scanning stays false and the branch below restarts
                // Bluetooth.
                scanning = adapter.startLeScan(leScanCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (scanning) {
                handler.sendEmptyMessageDelayed(MSG_STOP_SCAN, scanPeriod);
            } else {
                BluetoothLeApp.isDebugEnable();
                BluetoothLeApp.restartBluetooth();
            }
        }
        return scanning;
    }

    /**
     * Start scan
     * <p>
     * ScannerListener will cleared when interval scan stopped.
     *
     * @param scannerListener
     * @return
     */
    @MainThread
    public boolean start(ScannerListener scannerListener) {
        // The listener is set before starting so the first results reach it; if a scan is already
        // running it simply replaces the current one-shot listener.
        this.listener = scannerListener;
        boolean success = start();
        if (!success) {
            this.listener = null;
        }
        return success;
    }

    /**
     * Stop scan.
     */
    @MainThread
    public void stop() {
        if (!scanning) {
            return;
        }

        try {
            BluetoothAdapter adapter = BluetoothLeApp.getBluetoothAdapter();
            if (adapter != null) {
                // If stopLeScan throws, scanning stays true and no listener is told the scan
                // stopped.
                adapter.stopLeScan(leScanCallback);
            }
            scanning = false;
            handler.removeMessages(MSG_STOP_SCAN);
            notifyScanStopped();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
