/*
 * Receives the outcome of a connection attempt started by DeviceManager.connectDeviceWithType. On
 * code 0 it works out whether the device profile is supported, saves that with the address and
 * device type, and schedules ConnectRetryTask one second later to turn on notifications. The state
 * listener is told the code in every case.
 */
package app.ble;

import android.os.Handler;

import com.inuker.bluetooth.library.j.k.a_2;
import com.inuker.bluetooth.library.k.b_2;

import app.ble.callback.ConnectStateListener;
import app.ble.callback.ActionCallback;
import app.ble.util.BytesUtil;
import app.ble.util.Logger;

class ConnectResponseHandler implements a_2 {
    final DeviceManager deviceManager;
    final String deviceType;
    final String deviceAddress;
    final ActionCallback actionCallback;
    final ConnectStateListener stateListener;

    ConnectResponseHandler(DeviceManager deviceManager, String deviceType,
                           String address, ActionCallback callback, ConnectStateListener connectStateListener) {
        this.deviceManager = deviceManager;
        this.deviceType = deviceType;
        this.deviceAddress = address;
        this.actionCallback = callback;
        this.stateListener = connectStateListener;
    }

    @Override
    public void a(int code, b_2 data) {
        Logger.log("connectDevice,connect Response");
        if (code == 0) {
            // On a non-zero code ready is left as it was, so the listener gets whatever value an
            // earlier connection left behind.
            deviceManager.ready = BytesUtil.isSupportedProfile(data);
            DeviceManager.infoStore.saveConnectInfo(deviceManager.deviceAddress, deviceType, deviceManager.ready);
            new Handler().postDelayed(new ConnectRetryTask(this), 1000);
        }
        stateListener.connectState(code, data, deviceManager.ready);
    }
}
