/*
 * Handles each LE scan result for DeviceChannelC. A device whose advertised name BFactory.matchId
 * accepts for the channel's device type is announced by an ACTION_FOUND_DEVICE broadcast and a
 * 12288 message on callbackHandler. A match also marks the channel as having found a device, which
 * decides the message sent when the scan times out.
 */
package com.sellarel.mcloud.background.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Message;

import com.sellarel.mcloud.background.abHelper.BFactory;

class LeScanListener implements BluetoothAdapter.LeScanCallback {

    final DeviceChannelC owner;

    LeScanListener(DeviceChannelC owner) {
        this.owner = owner;
    }

    @Override
    public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
        // Devices without a name are skipped, because matching works on the name.
        if (device != null && device.getName() != null) {
            String name = device.getName();
            device.getBluetoothClass();
            int matchedId = BFactory.matchId(BFactory.getTypeById(owner.deviceType), name);


            if (matchedId > 0) {
                Intent intent = new Intent("ACTION_FOUND_DEVICE");
                intent.putExtra("DEVICE", device);
                owner.context.sendBroadcast(intent);
                Message msg = owner.callbackHandler.obtainMessage();
                msg.what = 12288;
                // The shift binds tighter than |, so the device id sits in the low 16 bits and the
                // matched id above them. Matched id 2 with device id 5 gives 131072 | 5 = 131077.
                msg.arg1 = matchedId << 16 | owner.deviceType;
                msg.arg2 = rssi;
                msg.obj = device.getName() + "|" + device.getAddress();
                owner.callbackHandler.sendMessage(msg);
                // The MSG_SCANNING_STOP case reads this to choose 12290. The scan is not stopped
                // here; it ends at the timeout or when connectTo() starts.
                owner.deviceFound = true;
                // device found
                owner.connectState = 1;
            }
        }
    }


}
