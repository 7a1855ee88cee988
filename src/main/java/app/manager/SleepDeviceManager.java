/*
 * Singleton that pairs each device request with its result callback. A request method stores its
 * callback in pendingCallbacks under a fixed short code and sends the request only if no callback
 * is already waiting under that code. The connection listener removes and invokes the callback
 * whose code matches an incoming result. A disconnect fails every waiting callback, and a later
 * connect repeats login with the address and tunnel number saved by the last login call.
 */
package app.manager;

import android.content.Context;

import com.sleepace.sdk.core.sleepdot.domain.HistoryData;
import com.sleepace.sdk.core.sleepdot.domain.LoginBean;
import com.sleepace.sdk.manager.CONNECTION_STATE;
import com.sleepace.sdk.manager.DeviceType;
import com.sleepace.sdk.manager.b_2;

import app.util.SdkLog;
import app.bluetooth.client.BleClient;
import app.callback.BleCallback;
import app.callback.ResultCallback;
import app.callback.StateListener;
import app.callback.BleDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SleepDeviceManager {
    /**
     * Prefixed to every log line from the connection listener.
     */
    private static final String TAG = "a";
    private static SleepDeviceManager instance;
    private static final byte[] lock = new byte[0];
    private BleClient bleClient;
    /**
     * At most one waiting callback per code; a second request with the same code while one is
     * pending is dropped without its callback ever being called.
     */
    private HashMap<Short, ResultCallback> pendingCallbacks = new HashMap<>();
    private final ArrayList<StateListener> stateListeners = new ArrayList<>();
    private String deviceAddress;
    private int tunnelNo;
    /**
     * Starts true and is set true again on disconnect or on a result with code 1000; the next
     * CONNECTED state clears it and sends exactly one login.
     */
    private boolean needReconnect = true;

    private SleepDeviceManager(Context context) {
        bleClient = BleClient.getInstance(context);
        // The listener field is already set here, because field initialisers run before the
        // constructor body.
        bleClient.registerCallback(connectionListener);
    }

    public static SleepDeviceManager getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new SleepDeviceManager(context);
                }
            }
        }
        return instance;
    }

    private BleCallback connectionListener = new BleCallback() {
        @Override
        public void onStateChange(BleDevice bleDevice, CONNECTION_STATE connect_state) {
            SdkLog.log(TAG + " onStateChange state:" + connect_state);
            for (StateListener listener : stateListeners) {
                if (listener != null) {
                    listener.onStateChange(bleDevice, connect_state);
                }
            }
            // On disconnect, every request still waiting for its result is failed with code 3.
            if (connect_state == CONNECTION_STATE.DISCONNECT) {
                needReconnect = true;
                // Iterates a copy of the keys, because dispatchError removes entries while the
                // loop runs.
                for (Short key : new ArrayList<>(pendingCallbacks.keySet())) {
                    dispatchError(key, 3, null);
                }
            } else if (connect_state == CONNECTION_STATE.CONNECTED) {
                if (needReconnect) {
                    needReconnect = false;
                    // Before any login call, deviceAddress is null and tunnelNo is 0.
                    bleClient.login(deviceAddress, tunnelNo);
                }
            }
        }

        @Override
        public void onResultCallback(b_2 result) {
            SdkLog.log(TAG + " onDataCallback " + result);
            // A result under the login code re-arms needReconnect, so the next CONNECTED event
            // logs in again.
            if (result.a() == 1000) {
                needReconnect = true;
            }
            dispatchResult(result);
        }
    };

    private synchronized void dispatchResult(b_2 result) {
        // Removing before invoking means each callback fires at most once, and results with no
        // waiting callback are ignored.
        ResultCallback callback = pendingCallbacks.remove(result.a());
        if (callback != null) {
            callback.onResultCallback(result);
        }
    }

    private synchronized void dispatchError(short key, int code, Object data) {
        ResultCallback callback = pendingCallbacks.remove(key);
        if (callback != null) {
            // A synthetic result carries code and data, so failures reach callers through the same
            // method as real results.
            b_2 result = new b_2<>();
            result.g(code);
            result.f(data);
            callback.onResultCallback(result);
        }
    }

    /**
     * 关闭设备
     */
    public void close() {
        bleClient.release();
    }

    /**
     * 请求综合状态
     */
    public void requestStatus(final int type, final ResultCallback resultCallback) {
        if (!pendingCallbacks.containsKey((short) 2008)) {
            pendingCallbacks.put((short) 2008, resultCallback);
            bleClient.requestStatus(type);
        }
    }

    /**
     * 请求历史数据
     *
     * @param callback 返回对象{@link ResultCallback}<{@link HistoryData}>
     */
    public void requestHistory(int start, int count, ResultCallback<List<HistoryData>> callback) {
        if (!pendingCallbacks.containsKey((short) 2013)) {
            pendingCallbacks.put((short) 2013, callback);
            bleClient.requestHistory(start, count);
        }
    }

    /**
     * 登录设备
     *
     * @param resultCallback 返回对象{@link ResultCallback}<{@link LoginBean}>
     */
    public void login(String address, String uuid, String type, int tunnelNo, int userType, ResultCallback<LoginBean> resultCallback) {
        if (!pendingCallbacks.containsKey((short) 1000)) {
            // Address and tunnel number are saved even if the type turns out to be unknown.
            this.deviceAddress = address;
            this.tunnelNo = tunnelNo;
            pendingCallbacks.put((short) 1000, resultCallback);
            DeviceType deviceType = DeviceType.a(type);
            // When DeviceType.a gives null for type, error 5 is reported at once, which also frees
            // the login slot for the next call.
            if (deviceType == null) {
                dispatchError((short) 1000, 5, null);
            } else {
                bleClient.connect(uuid, deviceType, userType);
            }
        }
    }

    /**
     * 开始监测
     */
    public void startTest(int year, int month, int day, int second, ResultCallback resultCallback) {
        if (!pendingCallbacks.containsKey((short) 2000)) {
            pendingCallbacks.put((short) 2000, resultCallback);
            bleClient.startTest(year, month, day, second);
        }
    }

    /**
     * 取消当前操作
     */
    public void cancelOperation(int type, ResultCallback<Void> resultCallback) {
        if (!pendingCallbacks.containsKey((short) 2004)) {
            pendingCallbacks.put((short) 2004, resultCallback);
            bleClient.cancelOperation(type);
        }
    }
}
