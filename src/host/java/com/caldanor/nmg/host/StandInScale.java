package com.caldanor.nmg.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Stand-in for a Bluetooth LE scale (a device, not rebuilt): it advertises once to the scans that
 * run, through Robolectric's Bluetooth shadows. Its advertisement holds the flags and, when it has
 * one, its local name; no weight, as the vendor's format for one is unknown. failScan plays the
 * Bluetooth stack failing those scans.
 */
public final class StandInScale {

    private StandInScale() {
    }

    /** The scale with that MAC (and local name, or null) advertises once. */
    public static void advertise(String mac, String name) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.writeBytes(new byte[]{2, 0x01, 0x06});
        if (name != null) {
            byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
            record.write(bytes.length + 1);
            record.write(0x09);
            record.writeBytes(bytes);
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScanResult result = new ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(record.toByteArray()),
                -60, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : scans()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** The Bluetooth stack fails the scans that run with that error code. */
    public static void failScan(int errorCode) {
        for (ScanCallback callback : scans()) {
            callback.onScanFailed(errorCode);
        }
    }

    private static ArrayList<ScanCallback> scans() {
        return new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks());
    }
}
