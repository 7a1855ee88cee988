/*
 * Runs the delayed steps of a DeviceChannelC on the looper of the thread that built it. The
 * channel and its GATT callback post message codes here: the scan timeout, service and
 * characteristic discovery after a link comes up, the write of the start command to the extra
 * characteristic, and a disconnect. Each case reads and changes the owner's fields directly, and
 * any result goes back through the owner's callbackHandler.
 */
package com.sellarel.mcloud.background.ble;

import android.os.Handler;
import android.os.Message;

import com.sellarel.mcloud.background.abHelper.BFactory;

class ConnectionMessageHandler extends Handler {
    final DeviceChannelC owner;

    ConnectionMessageHandler(DeviceChannelC owner) {
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message m) {
        switch (m.what) {
            case DeviceChannelC.MSG_SCANNING_STOP:
                // The timeout can arrive after cancel() or connectTo() has already stopped the
                // scan, and this check then drops it. 12290 is sent if the scan callback set
                // deviceFound, and 12289 if it did not.
                if (owner.scanning) {
                    owner.scanLeDevice(false);
                    Message msg = null;
                    if (!owner.deviceFound) {
                        msg = owner.callbackHandler.obtainMessage();
                        // arg1 holds the device id in its low 16 bits and BFactory's value for it
                        // above them, so id 5 with value 3 gives 5 | 196608 = 196613.
                        msg.arg1 = owner.deviceType | (BFactory.getValueById(owner.deviceType) << 16);
                        msg.what = 12289;
                    } else {
                        msg = owner.callbackHandler.obtainMessage();
                        msg.arg1 = owner.deviceType | (BFactory.getValueById(owner.deviceType) << 16);
                        msg.what = 12290;

                    }
                    owner.callbackHandler.sendMessage(msg);
                }
                break;
            case DeviceChannelC.MSG_WRITE_COMMAND:
                // Only the types that configureUuids gives an extra characteristic set
                // pendingData. Without both the characteristic and the data, nothing is written.
                if (owner.extraCharacteristic != null && owner.pendingData != null) {
                    owner.extraCharacteristic.setValue(owner.pendingData);
                    owner.gatt.writeCharacteristic(owner.extraCharacteristic);
                }
                break;
            case DeviceChannelC.MSG_START_DISCOVERING:
                if (owner.gatt != null) {
                    //discover the services of this connection
                    owner.gatt.discoverServices();
                }
                break;
            case DeviceChannelC.MSG_DISCONNECT:
                // The 200 ms sleep blocks this handler's thread. The client is closed later, when
                // GattCallbackHandler sees the link drop.
                owner.gatt.disconnect();
                owner.sleep(200);
                break;
            case DeviceChannelC.MSG_START_DISCOVERY_CHARACTERISTIC:
                owner.discoverCharacteristics();
                break;
        }

        super.handleMessage(m);
    }
}
