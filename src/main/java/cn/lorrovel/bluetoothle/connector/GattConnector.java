/*
 * Manages one GATT client connection to a single BluetoothDevice and turns the platform callbacks
 * into a connection state machine. Public calls such as connect, discoverServices and close only
 * queue messages on a handler tied to the main looper. Internal steps and the GATT callbacks post
 * result and timeout messages back to that handler. The BluetoothGatt, connectState and
 * connectStartTime are guarded by one lock because the callbacks arrive on a different thread.
 * Subclasses receive state changes, connect failures and discovery failures through three abstract
 * hooks.
 */
package cn.lorrovel.bluetoothle.connector;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Looper;

import androidx.annotation.CallSuper;

import cn.lorrovel.bluetoothle.BluetoothLeApp;
import cn.lorrovel.bluetoothle.BluetoothLeUtil;

abstract class GattConnector extends BluetoothGattCallback {
    private static final String TAG = "GattConnector";

    /**
     * Used in full for the connect and discover timeouts; a connection still in progress after a
     * sixth of it (10000 ms) may be torn down and restarted.
     */
    private static final int CONNECT_TIMEOUT = 60000;//连接/发现服务超时

    private static final int MSG_CONNECT = 0;
    private static final int MSG_CLOSE = 1;
    private static final int MSG_DISCOVER_SERVICES = 2;
    private static final int MSG_DISCONNECT = 3;
    private static final int MSG_CONNECTED = 10;
    private static final int MSG_CONNECTION_ERROR = 11;
    private static final int MSG_SERVICES_DISCOVERED = 12;
    private static final int MSG_DISCOVER_FAILED = 13;

    private static final int MSG_CONNECT_TIMEOUT = 20;
    private static final int MSG_DISCOVER_TIMEOUT = 21;
    /**
     * Smallest gap, in milliseconds, between the start of one connection attempt and the next;
     * connect and connectDelayed push MSG_CONNECT later to keep it.
     */
    private static int minConnectInterval = 1000;

    static {
        String module = Build.MODEL;
        // longer minimum interval between connection attempts on Nexus 5
        if ("Nexus 5".equals(module)) {
            // Raised for one device model, matched by Build.MODEL.
            minConnectInterval = 2500;
        }
    }


    GattHandler handler;
    private BluetoothGatt bluetoothGatt;
    private BluetoothDevice device;
    private Context context;
    private ConnectState connectState;
    private long connectStartTime;
    /**
     * Guards bluetoothGatt, connectState and connectStartTime between the main-thread handler and
     * the GATT callback thread.
     */
    private final Object lock;
    /**
     * Set once a close is requested and kept until the next connection attempt; it lets the
     * DISCONNECTED notification and the disconnect callbacks tell a requested close from a lost
     * link.
     */
    private volatile boolean closeActive = false;//closeActive Flag

    public GattConnector(Context context, BluetoothDevice device) {
        BluetoothLeApp.isInited();
        // The application context is kept so the connector does not hold on to an Activity.
        this.context = context.getApplicationContext();
        this.device = device;
        connectState = ConnectState.DISCONNECTED;
        // The handler runs on the main looper, so every queued connect, discover and close message
        // is handled on the main thread.
        handler = new GattHandler(this, Looper.getMainLooper());
        lock = new Object();
    }

    private void connectInternal() {
        synchronized (lock) {
            if (BluetoothLeApp.isDebugEnable()) {
                String message = "_connect()---> mConnectState:" + connectState.toString();
            }

            // An existing GATT object is kept when already connected, or when an attempt began
            // less than 10000 ms ago; older or failed sessions are closed first.
            if (bluetoothGatt != null) {

                if (connectState == ConnectState.CONNECTED || connectState == ConnectState.SERVICES_DISCOVERED) {
                    BluetoothLeApp.isDebugEnable();
                    return;
                } else if (connectState == ConnectState.CONNECTING && (System.currentTimeMillis() - connectStartTime < CONNECT_TIMEOUT / 6)) {
                    BluetoothLeApp.isDebugEnable();
                    return;
                }

                // Closed with closeActive true but without notifying, because CONNECTING is
                // announced just below.
                closeGatt(true, false);
            }

            if (connectState != ConnectState.DISCONNECTED) {
                if (BluetoothLeApp.isDebugEnable()) {
                    String message = "_connect()---> Illegal mConnectState:" + connectState.toString();
                }
                closeGatt(true, false);
            }

            // A fresh attempt clears the close flag, so a later disconnect counts as unexpected
            // again.
            closeActive = false;
            connectState = ConnectState.CONNECTING;
            notifyStateChanged(connectState);
            connectStartTime = System.currentTimeMillis();
            // autoConnect is false, so this is a direct connection attempt, which the 60000 ms
            // timeout below bounds.
            bluetoothGatt = device.connectGatt(context, false, this);
            // connectGatt can return null; the state falls back to DISCONNECTED and Bluetooth is
            // restarted before the failure hook runs.
            if (bluetoothGatt == null) {
                //连接异常
                connectState = ConnectState.DISCONNECTED;
                BluetoothLeApp.restartBluetooth();
                onConnectFailed();
                BluetoothLeApp.isDebugEnable();
            } else {
                // Any older timeout is removed so only the timer for this attempt can fire.
                handler.removeMessages(MSG_CONNECT_TIMEOUT);
                handler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, CONNECT_TIMEOUT);
            }
        }
    }

    private void notifyStateChanged(ConnectState connectState) {
        // The closeActive flag is only passed along with DISCONNECTED; every other state is
        // reported with false.
        boolean closeActive = connectState == ConnectState.DISCONNECTED ? isCloseActive() : false;

        onConnectStateChanged(connectState, closeActive);
    }

    /**
     * Returns true when the connector was already DISCONNECTED with closeActive set before this
     * call, which also suppresses a repeat notification.
     */
    private boolean closeGatt(boolean closeActive, boolean notifyListen) {
        synchronized (lock) {
            if (BluetoothLeApp.isDebugEnable()) {
                String message = "_close()---> mConnectState:" + connectState.toString();
            }

            if (bluetoothGatt != null) {
                bluetoothGatt.close();
                bluetoothGatt = null;
            }

            boolean oldClosed = connectState == ConnectState.DISCONNECTED && this.closeActive;
            // The flag is sticky: a call with false never clears an earlier true.
            this.closeActive = isCloseActive() || closeActive;

            if (BluetoothLeApp.isDebugEnable()) {
                String message = "_close()---> mCloseActive:" + this.closeActive;
            }

            connectState = ConnectState.DISCONNECTED;
            if (notifyListen && !oldClosed) {
                notifyStateChanged(connectState);
            }

            return oldClosed;
        }
    }

    final void discoverServicesInternal() {
        synchronized (lock) {
            if (BluetoothLeApp.isDebugEnable()) {
                String message = "_discoverServices()---> mConnectState:" + connectState.toString();
            }

            // Discovery is only started on a connected GATT; in any other state the request is
            // dropped with no callback.
            if (bluetoothGatt != null && (connectState == ConnectState.CONNECTED || connectState == ConnectState.SERVICES_DISCOVERED)) {
                if (bluetoothGatt.discoverServices()) {
                    // The timeout is only armed when the platform accepted the request; a refusal
                    // is reported at once as MSG_DISCOVER_FAILED.
                    handler.sendEmptyMessageDelayed(MSG_DISCOVER_TIMEOUT, CONNECT_TIMEOUT);
                } else {
                    handler.sendEmptyMessage(MSG_DISCOVER_FAILED);
                }
            }
        }
    }


    final void connectDelayed(long delayMillis) {
        long connectedTime;
        synchronized (lock) {
            // Time since the last attempt began; it is 0-based after a connection callback, so the
            // gap is large and no extra wait is added.
            connectedTime = System.currentTimeMillis() - connectStartTime;
        }
        handler.removeMessages(MSG_CONNECT);
        if (connectedTime >= minConnectInterval) {
            handler.sendEmptyMessageDelayed(MSG_CONNECT, delayMillis);
        } else {
            if (BluetoothLeApp.isDebugEnable()) {
                String message = "connect(long delay) delay " + (minConnectInterval - connectedTime + delayMillis);
            }
            // The wait is topped up to the minimum interval, e.g. with 1000 ms interval, 400 ms
            // elapsed and delayMillis 500, MSG_CONNECT is sent after 600 + 500 = 1100 ms.
            handler.sendEmptyMessageDelayed(MSG_CONNECT, minConnectInterval - connectedTime + delayMillis);
        }
    }

    final void discoverServicesDelayed(long delayMillis) {
        handler.removeMessages(MSG_DISCOVER_SERVICES);
        handler.sendEmptyMessageDelayed(MSG_DISCOVER_SERVICES, delayMillis);
    }

    /**
     * Subclasses overriding close must call this so pending connects and timeouts are dropped
     * before MSG_CLOSE is queued.
     */
    @CallSuper
    public void close() {
        handler.removeMessages(MSG_CONNECT);
        handler.removeMessages(MSG_CONNECT_TIMEOUT);
        handler.removeMessages(MSG_DISCOVER_TIMEOUT);
        handler.removeMessages(MSG_CONNECTION_ERROR);
        handler.sendEmptyMessage(MSG_CLOSE);
    }

    /*Public Interface*/
    public final void connect() {
        long connectedTime;
        synchronized (lock) {
            connectedTime = System.currentTimeMillis() - connectStartTime;
        }
        handler.removeMessages(MSG_CONNECT);
        if (connectedTime >= minConnectInterval) {
            handler.sendEmptyMessage(MSG_CONNECT);
        } else {
            if (BluetoothLeApp.isDebugEnable()) {
                String message = "connect() delay " + (minConnectInterval - connectedTime);
            }
            // With the 1000 ms interval and an attempt begun 400 ms ago, MSG_CONNECT is delayed
            // 600 ms.
            handler.sendEmptyMessageDelayed(MSG_CONNECT, minConnectInterval - connectedTime);
        }
    }

    public final void discoverServices() {
        handler.removeMessages(MSG_DISCOVER_SERVICES);
        handler.sendEmptyMessage(MSG_DISCOVER_SERVICES);
    }

    public final BluetoothDevice getBluetoothDevice() {
        return device;
    }

    public final BluetoothGatt getBluetoothGatt() {
        synchronized (lock) {
            return bluetoothGatt;
        }
    }

    public final ConnectState getConnectState() {
        synchronized (lock) {
            return connectState;
        }
    }

    /**
     * Read without the lock; the field is volatile so the latest value is visible.
     */
    @Deprecated
    public final boolean isCloseActive() {
        return closeActive;
    }

    /**
     * Ready means services were discovered and a GATT object is still held.
     */
    public final boolean isReady() {
        synchronized (lock) {
            return connectState == ConnectState.SERVICES_DISCOVERED && bluetoothGatt != null;
        }
    }

    protected abstract void onConnectStateChanged(ConnectState connectState, boolean closeActive);

    protected abstract void onConnectFailed();

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Any answer from the stack ends the connect timeout, whatever the status.
        this.handler.removeMessages(MSG_CONNECT_TIMEOUT);
        synchronized (lock) {
            // Clearing the start time lets the next connect run without the minimum-interval wait.
            connectStartTime = 0;
            if (bluetoothGatt != gatt) {
                if (BluetoothLeApp.isDebugEnable()) {
                    if (this.bluetoothGatt != null) {
                        String message = "onConnectionStateChange()---> mBluetoothGatt mClientIf:" + BluetoothLeUtil.getClientIf(bluetoothGatt);
                    }
                    if (gatt != null) {
                        String message = "onConnectionStateChange()---> gatt mClientIf:" + BluetoothLeUtil.getClientIf(gatt);
                    }
                }
                // When the stack reports a different BluetoothGatt than the one held, the reported
                // one is adopted.
                this.bluetoothGatt = gatt;
            }

            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    connectState = ConnectState.CONNECTED;
                    if (BluetoothLeApp.isDebugEnable()) {
                        String message = "=============== " + device.getAddress() + " ===============";
                    }
                    handler.sendEmptyMessage(MSG_CONNECTED);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (BluetoothLeApp.isDebugEnable()) {
                        String message = "=============== " + device.getAddress() + " ===============";
                    }

                    // A disconnect after a requested close is ignored; otherwise a drop from a
                    // live link becomes MSG_DISCONNECT and any other drop becomes
                    // MSG_CONNECTION_ERROR.
                    if (connectState == ConnectState.DISCONNECTED && closeActive) {
                        BluetoothLeApp.isDebugEnable();
                    } else {
                        if (connectState == ConnectState.CONNECTED || connectState == ConnectState.SERVICES_DISCOVERED) {
                            handler.sendEmptyMessage(MSG_DISCONNECT);
                        } else {
                            handler.sendEmptyMessage(MSG_CONNECTION_ERROR);
                        }
                    }
                }
            } else {
                if (BluetoothLeApp.isDebugEnable()) {
                    String message = "onConnectionStateChange()---> Connection state change error: " + status + " newState: " + newState;
                }

                if (bluetoothGatt != null) {
                    int clientIf = BluetoothLeUtil.getClientIf(bluetoothGatt);
                    if (BluetoothLeApp.isDebugEnable()) {
                        String message = "onConnectionStateChange()---> mBluetoothGatt mClientIf:" + clientIf;
                    }

                    // For a failed status, a client interface id of 0 or above 10 leads to a
                    // Bluetooth restart; any other id calls BluetoothLeUtil.gattRefresh on the
                    // held GATT.
                    if (clientIf > 10 || clientIf == 0) {
                        if (BluetoothLeApp.isDebugEnable()) {
                            String message = "onConnectionStateChange()---> mBluetoothGatt mClientIf:" + clientIf + ", now disable bluetooth!!! ";
                        }

                        BluetoothLeApp.restartBluetooth();
                    } else {
                        BluetoothLeUtil.gattRefresh(bluetoothGatt);
                    }
                }

                if (connectState == ConnectState.DISCONNECTED && closeActive) {
                    BluetoothLeApp.isDebugEnable();
                } else {
                    // A failure while connected that reports STATE_DISCONNECTED is treated as a
                    // normal disconnect; every other failure is a connection error.
                    if (newState == BluetoothProfile.STATE_DISCONNECTED && (connectState == ConnectState.CONNECTED || connectState == ConnectState.SERVICES_DISCOVERED)) {
                        handler.sendEmptyMessage(MSG_DISCONNECT);
                    } else {
                        handler.sendEmptyMessage(MSG_CONNECTION_ERROR);
                    }
                }
            }
        }
    }

    protected abstract void onDiscoverServicesFailed();

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // The discover timeout is cancelled before the result is examined, so it cannot fire after
        // a reply.
        handler.removeMessages(MSG_DISCOVER_TIMEOUT);
        synchronized (lock) {
            if (bluetoothGatt != gatt) {
                if (BluetoothLeApp.isDebugEnable()) {
                    if (bluetoothGatt != null) {
                        String message = "onServicesDiscovered()---> mBluetoothGatt mClientIf:" + BluetoothLeUtil.getClientIf(bluetoothGatt);
                    }
                    if (gatt != null) {
                        String message = "onServicesDiscovered()---> gatt mClientIf:" + BluetoothLeUtil.getClientIf(gatt);
                    }
                }
                this.bluetoothGatt = gatt;
            }

            if (status == BluetoothGatt.GATT_SUCCESS) {
                connectState = ConnectState.SERVICES_DISCOVERED;
                if (BluetoothLeApp.isDebugEnable()) {
                    String message = "=============== " + device.getAddress() + " ===============";
                }

                handler.sendEmptyMessage(MSG_SERVICES_DISCOVERED);
            } else {
                if (BluetoothLeApp.isDebugEnable()) {
                    String message = "onServicesDiscovered()---> ServicesDiscovered  status error: " + status;
                    String addressLine = "=============== " + device.getAddress() + " ===============";
                }
                handler.sendEmptyMessage(MSG_DISCOVER_FAILED);
            }
        }
    }
}
