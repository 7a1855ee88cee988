/*
 * Wraps a Bluetooth client object behind the BleClient interface and turns its numeric result
 * codes into calls on the app's callbacks. Connect, disconnect, scan and characteristic read,
 * write and notify requests all pass straight to bluetoothClient, each with its own inline
 * adapter. Connection events go to the single ConnectionListener from setListener. That field is
 * read when each event fires, so it must be set before connect for the results to be seen.
 * scheduleDisconnect and stopScan share the pending flag, which ties a timed scan to a delayed
 * disconnect.
 */
package com.ixlevia.ble.impl;

import android.content.Context;

import com.proton.bluetooth.l.g_2;
import com.proton.bluetooth.l.h;
import com.ixlevia.ble.callback.CommandCallback;
import com.ixlevia.ble.callback.ConnectionListener;
import com.ixlevia.ble.callback.NotifyCallback;
import com.ixlevia.ble.callback.ReadCallback;
import com.ixlevia.ble.callback.ScanCallback;
import com.ixlevia.ble.callback.WriteCallback;
import com.ixlevia.ble.model.BleDevice;

import java.util.UUID;

public final class BleClientImpl implements BleClient {

    /**
     * Receives connect results and disconnects; while it is null, both are dropped without error.
     */
    ConnectionListener listener;
    /**
     * Built once in the constructor and reused by every connect call.
     */
    com.proton.bluetooth.j.i.a_2 options;
    com.proton.bluetooth.a_2 bluetoothClient;
    com.proton.bluetooth.j.h.a_2 disconnectListener;
    /**
     * Set by scheduleDisconnect and cleared when a scan runs to its timeout. While it is true,
     * stopScan returns without stopping anything, so a disconnect scan runs until its timeout.
     */
    boolean pending;

    public BleClientImpl(Context context) {
        com.proton.bluetooth.j.i.a_2.b_2 builder = new com.proton.bluetooth.j.i.a_2.b_2();
        builder.f(2);
        builder.g(5000);
        builder.i(5000);
        builder.h(2);
        options = builder.e();
        // Reports a disconnect only for status 32 and only while a listener is set; every other
        // status is ignored. It reads the listener field when it fires, so a later setListener
        // still takes effect.
        disconnectListener = new com.proton.bluetooth.j.h.a_2() {
            @Override
            public void e(String mac, int status) {
                if (status == 32 && listener != null) {
                    listener.onDisconnect();
                }
            }
        };
        bluetoothClient = new com.proton.bluetooth.a_2(context);
    }

    @Override
    public boolean isConnected(String address) {
        // True only when j returns exactly 2; any other value counts as not connected.
        return bluetoothClient.j(address) == 2;
    }

    @Override
    public void startScan(ScanCallback callback, int timeout, String... names) {
        g_2.b_2 request = new g_2.b_2();
        request.b(timeout);
        bluetoothClient.g(request.a(), new com.proton.bluetooth.l.l.b_2() {
            @Override
            public void onSearchStarted() {
                if (null != callback) {
                    callback.onScanStart();
                }
            }

            @Override
            public void a(h device) {
                device.a();
                // With a null or empty names list every found device is reported. Otherwise a
                // device is reported only when its name matches one of the names, ignoring case,
                // so a device whose getName is null is never reported while filtering. The break
                // stops at the first match, so a device is reported at most once even if names
                // repeats.
                if (null != names && names.length > 0) {
                    for (String name : names) {
                        if (name.equalsIgnoreCase(device.getName())) {
                            if (null != callback) {
                                callback.onDeviceFound(new BleDevice(device.a, device.b, device.c));
                                break;
                            }
                        }
                    }
                } else {
                    if (null != callback) {
                        callback.onDeviceFound(new BleDevice(device.a, device.b, device.c));
                    }
                }
            }

            @Override
            public void onSearchStopped() {
                pending = false;
                if (null != callback) {
                    callback.onScanStopped();
                }
            }

            @Override
            public void onSearchCanceled() {
                if (null != callback) {
                    callback.onScanCanceled();
                }
            }
        });
    }

    @Override
    public void stopScan() {
        if (pending) {
            return;
        }
        bluetoothClient.a();
    }

    @Override
    public void disconnect(String address) {
        bluetoothClient.disconnect(address);
    }

    @Override
    public void connect(String address) {
        // disconnectListener goes to i before the connect call b, and again to f once b reports
        // code 0; any non-zero code goes to onConnectFaild instead.
        bluetoothClient.i(address, disconnectListener);
        bluetoothClient.b(address, options, new com.proton.bluetooth.j.k.a_2() {
            @Override
            public void a(int code, Object response) {
                if (null != listener) {
                    if (code == 0) {
                        bluetoothClient.f(address, disconnectListener);
                        listener.onConnectSuccess();
                    } else {
                        listener.onConnectFaild();
                    }
                }
            }
        });
    }

    @Override
    public void disconnectWithTimeout(String address) {
        // 10000 becomes the timeout of the scan that scheduleDisconnect starts.
        scheduleDisconnect(10000, address);
    }

    @Override
    public void readCharacteristic(String address, String serviceUUID, String characteristicUUID, final ReadCallback callback) {
        // UUID.fromString throws IllegalArgumentException for a malformed UUID string before the
        // client is called.
        bluetoothClient.h(address, UUID.fromString(serviceUUID), UUID.fromString(characteristicUUID), new com.proton.bluetooth.j.k.d_2() {
            @Override
            public void a(int code, Object response) {
                final byte[] bytes = (byte[]) response;
                if (null != callback) {
                    // Only codes 0 and -1 reach the callback; any other code reports nothing.
                    if (code == 0) {
                        callback.onSuccess(bytes);
                    } else if (code == -1) {
                        callback.onFailure();
                    }
                }
            }
        });
    }

    @Override
    public void enableNotify(String address, String serviceUUID, String characteristicUUID) {
        // The null callback makes writeDescriptor return before reporting, so the caller never
        // learns the result.
        writeDescriptor(address, serviceUUID, characteristicUUID, null);
    }

    @Override
    public void subscribeNotify(String address, String serviceUUID, String characteristicUUID, final NotifyCallback callback) {
        bluetoothClient.d(address, UUID.fromString(serviceUUID), UUID.fromString(characteristicUUID), new com.proton.bluetooth.j.k.c_2() {
            @Override
            public void onResponse(int code) {
                if (null == callback) {
                    return;
                }
                // Unlike read and write, any non-zero code counts as failure here.
                if (code == 0) {
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            }

            @Override
            public void a(UUID service, UUID character, byte[] values) {
                if (null != callback) {
                    // The characteristic is passed as UUID.toString, the lowercase hyphenated
                    // form, whose case may differ from the string given to subscribeNotify.
                    callback.onNotify(character.toString(), values);
                }
            }
        });
    }

    @Override
    public void writeCharacteristic(String address, String serviceUUID, String characteristicUUID, byte[] values, WriteCallback callback) {
        bluetoothClient.e(address, UUID.fromString(serviceUUID), UUID.fromString(characteristicUUID), values, new com.proton.bluetooth.j.k.h() {
            @Override
            public void onResponse(int code) {
                if (null == callback) {
                    return;
                }
                if (code == 0) {
                    callback.onSuccess();
                } else if (code == -1) {
                    callback.onFailure();
                }
            }
        });
    }

    @Override
    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    // Starts a scan for the given time; the scan callback handles the disconnect
    public void scheduleDisconnect(int delay, String address) {
        // pending stays true until onSearchStopped of this or any later scan clears it; a canceled
        // scan leaves it set.
        pending = true;
        DisconnectScanCallback disconnectCall = new DisconnectScanCallback(address);
        // No names are passed, so the empty varargs array lets every found device reach
        // DisconnectScanCallback.
        startScan(disconnectCall, delay);
    }

    public void writeDescriptor(String address, String serviceUUID, String characteristicUUID, final CommandCallback callback) {
        UUID serviceUuid = UUID.fromString(serviceUUID);
        UUID character = UUID.fromString(characteristicUUID);
        bluetoothClient.c(address, serviceUuid, character, new com.proton.bluetooth.j.k.g_2() {
            @Override
            public void onResponse(int code) {
                if (null == callback) {
                    return;
                }
                if (code == 0) {
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            }
        });
    }
}
