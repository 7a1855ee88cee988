/*
 * Receives the GATT client events for DeviceChannelC on the Bluetooth callback thread and turns
 * them into state changes, handler steps and stream traffic. A connect schedules service
 * discovery, and discovered services schedule characteristic setup. A drop closes the client and
 * reports 1013 or 1014, depending on how far the connection had got. Values from the notify
 * characteristic go into the input stream, and acknowledged writes on the write characteristic are
 * counted for the output stream.
 */
package com.sellarel.mcloud.background.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.os.Message;

import com.sellarel.mcloud.background.abHelper.BFactory;
import com.sellarel.mcloud.background.ecg.EcgLogger;

class GattCallbackHandler extends BluetoothGattCallback {


    final DeviceChannelC owner;
    /**
     * Counts acknowledged writes since this object was created. The shown code never resets it,
     * and one instance serves every connection of its channel.
     */
    private int writeCount = 0;

    GattCallbackHandler(DeviceChannelC owner) {
        this.owner = owner;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        String addr = gatt.getDevice().getAddress();
        EcgLogger logger = EcgLogger.getInstance();

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            logger.logConnect("BLE disconnected, dev addr= " + addr);
            // connected
            owner.connectState = 3;
            // Discovery is left to the handler thread 500 ms later instead of starting from this
            // callback.
            owner.handler.sendEmptyMessageDelayed(DeviceChannelC.MSG_START_DISCOVERING, 500);

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // The client is closed before the address check, so this runs for every drop reported
            // here.
            owner.closeGatt();
            if (status == 133) {
                // Status 133 turns off Bluetooth for the whole device, not only this link.
                owner.adapter.disable();
            }
            logger.logConnect("BLE disconnected, dev addr= " + addr);
            // A drop for any address other than the last connectTo() target ends here, with
            // nothing sent to callbackHandler.
            if (!owner.connectAddress.equals(addr)) {
                return;
            }
            int state = owner.connectState;
            // nothing to report while idle or only a device was found
            if (state != 0 && state != 1) {
                Message msg = null;
                switch (state) {
                    // A drop while still connecting is reported as a failed connection, 1013.
                    case 2:

                        msg = owner.callbackHandler.obtainMessage();
                        msg.what = 1013;
                        msg.arg1 = BFactory.resolveDeviceId(owner.deviceType) | (owner.deviceType << 16);
                        msg.arg2 = 0;
                        msg.obj = gatt.getDevice().getAddress();
                        owner.callbackHandler.sendMessage(msg);
                        break;
                    // A drop after the link was up is reported as 1014.
                    case 3:
                        msg = owner.callbackHandler.obtainMessage();
                        msg.what = 1014;
                        msg.arg1 = BFactory.resolveDeviceId(owner.deviceType) | (owner.deviceType << 16);
                        msg.arg2 = 0;
                        msg.obj = gatt.getDevice().getAddress();
                        owner.callbackHandler.sendMessage(msg);
                        break;
                }
                // The state goes back to idle. Clearing the streams makes a connectTo() that is
                // still waiting report 1013.
                owner.connectState = 0;
                owner.writeCharacteristic = null;
                owner.notifyCharacteristic = null;
                owner.inputStream = null;
                owner.outputStream = null;
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        System.out.println("0the characteristic is: onServicesDiscovered" + status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            System.out.println("1 the characteristic is: onServicesDiscovered" + status);
            // Characteristic setup runs a second later on the handler thread. A failed discovery
            // schedules nothing, so connectTo() waits out its full 8 s.
            owner.handler.sendEmptyMessageDelayed(DeviceChannelC.MSG_START_DISCOVERY_CHARACTERISTIC, 1000);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);

        if (status == BluetoothGatt.GATT_SUCCESS) {
            String str = characteristic.getUuid().toString();
            // Reads of any characteristic other than the notify one are ignored.
            if (owner.notifyUuid.equals(str)) {
                byte[] b = characteristic.getValue();
                owner.inputStream.enqueue(b);
            }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        String str = characteristic.getUuid().toString();
        // Runs for each notification or indication, and enqueue() copies the value into chunks.
        if (owner.notifyUuid.equals(str)) {

            byte[] b = characteristic.getValue();
            owner.inputStream.enqueue(b);
        }

    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        // Acknowledgements that arrive before the streams exist, or when there is no write UUID,
        // are ignored and not counted.
        if (owner.outputStream == null || owner.writeUuid == null) {
            return;
        }

        if (characteristic.getUuid().toString().equals(owner.writeUuid)) {
            // notify() needs the stream's monitor. A writer waiting on the stream wakes only when
            // onPacketWritten returns true for the running count.
            synchronized (owner.outputStream) {
                if (owner.outputStream.onPacketWritten(++writeCount))
                    owner.outputStream.notify();
            }
        }
    }
}
