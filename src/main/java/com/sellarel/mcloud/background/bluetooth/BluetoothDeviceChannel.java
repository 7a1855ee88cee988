/*
 * Serves as both the connection and its manager for classic Bluetooth devices. bind takes the
 * adapter; prepare and open only start a discovery search; connect, called separately with an
 * address, opens the socket, whose streams the caller then reads and writes. Search state sits in
 * searching and deviceFound, which search, the found receiver and the timeout runnable share, and
 * every search ends through endSearch. deviceType holds the numeric id of the type last searched
 * or connected, and each report packs it with a second id into arg1.
 */
package com.sellarel.mcloud.background.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import com.sellarel.mcloud.background.DeviceType;
import com.sellarel.mcloud.background.abHelper.BFactory;
import com.sellarel.mcloud.background.abHelper.Connection;
import com.sellarel.mcloud.background.abHelper.ConnectionManager;
import com.sellarel.mcloud.background.util.AddressValidator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * 经典蓝牙的设备接口: opens a serial-port (RFCOMM) socket to the device's address, and searches by
 * the adapter's discovery for devices named as the type's channels (BFactory.matchId). It reports
 * to the service's handler as the BLE channel does: 1002 search started, 12288 "name|address"
 * found (rssi in arg2), 12289 or 12290 search ended without or with a match, 1008 no adapter, 1011
 * connecting, 1012 open, 1013 not opened, 1014 closed.
 */
public class BluetoothDeviceChannel implements Connection, ConnectionManager {

    /** The Serial Port Profile's service UUID. */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** How long a search runs, about as long as the adapter's own discovery. */
    private static final long SEARCH_TIME = 12 * 1000;

    /**
     * Besides receiving every report, this handler runs searchTimeout, so the timeout ends the
     * search on the handler's thread.
     */
    private final Handler callbackHandler;
    private Context context;
    private BluetoothAdapter adapter;
    private BluetoothSocket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    private int deviceType;
    private boolean searching;
    private boolean deviceFound;

    /**
     * Runs SEARCH_TIME after a search starts and ends it with a report of whether any matching
     * device was seen.
     */
    private final Runnable searchTimeout = new Runnable() {
        @Override
        public void run() {
            endSearch(true);
        }
    };

    /**
     * Registered only while a search runs; devices without a name are skipped because matching is
     * done by name.
     */
    private final BroadcastReceiver foundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null || device.getName() == null) {
                return;
            }
            int matchedId = BFactory.matchId(BFactory.getTypeById(deviceType), device.getName());
            if (matchedId > 0) {
                deviceFound = true;
                // arg1 carries the matched id in the upper 16 bits and deviceType in the lower,
                // e.g. matched id 3 with type 5 gives 0x00030005 = 196613.
                report(12288, matchedId << 16 | deviceType, intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0),
                        device.getName() + "|" + device.getAddress(), 0);
            }
        }
    };

    public BluetoothDeviceChannel(Handler handler) {
        this.callbackHandler = handler;
    }

    @Override
    public int bind(Context context) {
        // The context is kept because search and endSearch register and unregister the receiver on
        // it, so bind must come before any search; -1 means no Bluetooth service or no adapter.
        this.context = context;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
        return adapter == null ? -1 : 0;
    }

    @Override
    public int unbind(Context context) {
        endSearch(false);
        return 0;
    }

    @Override
    public int prepare(DeviceType type, String target) {
        return search(type);
    }

    /**
     * Like prepare, open starts only a search and ignores target; the socket is opened only by
     * connect.
     */
    @Override
    public int open(DeviceType type, String target) {
        return search(type);
    }

    @Override
    public int cancel() {
        endSearch(false);
        return 0;
    }

    /**
     * A paired device needs no search.
     */
    @Override
    public boolean isAvailable(String target) {
        // This uses the default adapter rather than the bound one, so it answers even before bind.
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        if (bluetooth == null || target == null) {
            return false;
        }
        for (BluetoothDevice device : bluetooth.getBondedDevices()) {
            if (target.equals(device.getAddress())) {
                return true;
            }
        }
        return false;
    }

    private int search(DeviceType type) {
        // Search reports put the type's id in the low 16 bits and BFactory.getValueById of it in
        // the high 16.
        deviceType = BFactory.getDeviceId(type);
        int arg1 = deviceType | (BFactory.getValueById(deviceType) << 16);
        if (adapter == null) {
            report(1008, arg1, 0, null, 0);
            return -1;
        }
        // A running search is first stopped without a report, so the receiver is never registered
        // twice and an older timeout can't end the new search.
        endSearch(false);
        searching = true;
        deviceFound = false;
        context.registerReceiver(foundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        report(1002, arg1, 0, null, 0);
        adapter.startDiscovery();
        callbackHandler.postDelayed(searchTimeout, SEARCH_TIME);
        return 0;
    }

    private void endSearch(boolean report) {
        // This lets unbind and cancel call endSearch when no search runs without unregistering a
        // receiver that isn't registered, which Android rejects with IllegalArgumentException.
        if (!searching) {
            return;
        }
        searching = false;
        callbackHandler.removeCallbacks(searchTimeout);
        adapter.cancelDiscovery();
        context.unregisterReceiver(foundReceiver);
        if (report) {
            // 12290 if any device matched during the search, otherwise 12289.
            report(deviceFound ? 12290 : 12289, deviceType | (BFactory.getValueById(deviceType) << 16), 0, null, 0);
        }
    }

    /**
     * Blocks the caller (the channel's connect thread) until the socket is open or refused. A
     * device that publishes no serial-port record is tried on RFCOMM channel 1.
     */
    @Override
    public int connect(DeviceType type, String address) {
        deviceType = BFactory.getDeviceId(type);
        // Connection reports use the opposite packing to searches: the resolved id in the low 16
        // bits and the type's id in the high 16.
        int arg1 = BFactory.resolveDeviceId(deviceType) | (deviceType << 16);
        report(1011, arg1, 0, address, 0);
        if (adapter == null || !AddressValidator.isValid(address)) {
            report(1013, arg1, 0, address, 100);
            return -1;
        }
        // Discovery is cancelled first because a running discovery slows down a new connection.
        adapter.cancelDiscovery();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        try {
            try {
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                socket.connect();
            } catch (IOException e) {
                // The failed socket is closed before the fallback; close reports 1014 only for a
                // connected socket, which this one isn't.
                close();
                socket = new RfcommSocketHelper(device).createRfcommSocket(1);
                socket.connect();
            }
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
        } catch (Exception e) {
            close();
            report(1013, arg1, 0, address, 100);
            return -1;
        }
        report(1012, arg1, 0, address, 100);
        return 0;
    }

    @Override
    public int close() {
        if (socket != null) {
            // An open link that closes, at either end, is reported as the BLE channel reports it.
            if (socket.isConnected()) {
                report(1014, BFactory.resolveDeviceId(deviceType) | (deviceType << 16), 0, socket.getRemoteDevice().getAddress(), 0);
            }
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Nulling the socket makes a second close do nothing.
            socket = null;
        }
        return 0;
    }

    @Override
    public InputStream getInputStream() {
        return inputStream;
    }

    @Override
    public OutputStream getOutputStream() {
        return outputStream;
    }

    /**
     * Every report is posted to the service's handler, with delay in milliseconds; 0 sends it at
     * once.
     */
    private void report(int what, int arg1, int arg2, Object obj, long delay) {
        Message msg = callbackHandler.obtainMessage(what, arg1, arg2, obj);
        callbackHandler.sendMessageDelayed(msg, delay);
    }
}
