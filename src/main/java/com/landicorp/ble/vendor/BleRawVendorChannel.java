/*
 * Provides a single shared Bluetooth LE channel that connects to a device by MAC address, turns on
 * notifications for its characteristics and sends data in MTU-sized packets through a
 * BurstTransmitter. After service discovery, completed descriptor writes hand setup on from one
 * step to the next: the read characteristic, then the transmitter's enableNotifications on the
 * data characteristic, then health notifications, then enableBurst. Setup success or failure is
 * reported through descriptorEnabled, descriptorFailed and a notify on descriptorLock. Writes to
 * and notifications from the data characteristic move burstState from 0 to 4, and reaching 4 sets
 * burstComplete. writeData waits for burstComplete, then sends each packet and blocks on writeLock
 * until onCharacteristicWrite reports the result.
 */
package com.landicorp.ble.vendor;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;

import com.landicorp.burst.transfer.BurstTransmitter;
import com.landicorp.robert.comm.api.CommunicationManagerBase;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Declares a subclass of BleCommunicationBase, with one shared instance reached through
 * getInstance or peekInstance.
 */
@SuppressLint("NewApi")
public class BleRawVendorChannel extends BleCommunicationBase {
    private static BleRawVendorChannel instance = null;
    /**
     * Burst handshake step, from 0 after enableBurst succeeds up to 4; each step is taken by a
     * successful data-characteristic write or by a matching onData result.
     */
    private int burstState = 0;
    /**
     * Set only when burstState reaches 4; writeData polls it before sending.
     */
    private boolean burstComplete = false;
    protected final static UUID DATA_CHARACTERISTIC_UUID = UUID.fromString("49535343-aca3-481c-91ec-d85e28a60318");
    protected volatile int connectionState = BluetoothGatt.STATE_CONNECTED;
    /**
     * Cleared on each successful service discovery.
     */
    protected Set<UUID> pendingUuids = new HashSet<>();
    /**
     * Data characteristic of the primary service; enableNotifications receives it once the read
     * descriptor write completes.
     */
    protected volatile BluetoothGattCharacteristic airPatchCharacteristic = null;
    protected volatile BluetoothGattDescriptor notifyDescriptor = null;
    protected BurstTransmitter transmitter = new BurstTransmitter();

    /**
     * The first call with a non-null context creates the instance; later calls return it and
     * ignore their context. With no instance yet and a null context, the result is null.
     */
    public static synchronized BleRawVendorChannel getInstance(Context context) {
        if (BleRawVendorChannel.instance != null) {
            return BleRawVendorChannel.instance;
        }
        if (context != null) {
            BleRawVendorChannel.instance = new BleRawVendorChannel(context);
            return BleRawVendorChannel.instance;
        }
        return null;
    }

    /**
     * Returns the existing instance, or null, without creating one.
     */
    public static synchronized BleRawVendorChannel peekInstance() {
        if (BleRawVendorChannel.instance != null) {
            return BleRawVendorChannel.instance;
        } else {
            return null;
        }
    }

    protected BleRawVendorChannel(final Context context) {
        super(context);
    }

    @Override
    public CommunicationManagerBase.DeviceCommunicationChannel getDeviceCommunicationChannel() {
        return CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH_LOW_ENERGY_VENDOR_RAW;
    }

    protected final BluetoothGattCallback gattCallback = new BleGattCallback();
    @Override
    protected boolean connect(final String mac) {
        try {
            remoteDevice = BA.getRemoteDevice(mac);
            bluetoothGatt = remoteDevice.connectGatt(APP_CONTEXT, false, gattCallback);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    protected class BleGattCallback extends BaseGattCallback {

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Holding writeLock here is possible because writeData's wait releases it, and the
            // notify below wakes that wait.
            synchronized (writeLock) {
                if (characteristic.getUuid().equals(WRITE_CHARACTERISTIC_UUID)) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        byte[] dataWritten = characteristic.getValue();
                        // writeSuccess is true only when the status is success and the
                        // characteristic's value equals writeBuffer by equals.
                        if (dataWritten.equals(writeBuffer)) {
                            writeSuccess = true;
                        } else {
                            writeSuccess = false;
                        }
                    } else {
                        writeSuccess = false;
                    }
                    writeLock.notify();
                } else if (characteristic.getUuid().equals(DATA_CHARACTERISTIC_UUID)) {
                    // Failed writes to the data characteristic leave burstState as it was. Once it
                    // reaches 4, further writes change nothing.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if (burstState == 0) {
                            burstState = 1;
                        } else if (burstState == 1) {
                            transmitter.startBurst();
                            burstState = 2;
                        } else if (burstState == 2) {
                            burstState = 3;
                        } else if (burstState == 3) {
                            burstState = 4;
                            burstComplete = true;
                        }
                    }
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (characteristic.getUuid().equals(DATA_CHARACTERISTIC_UUID)) {
                // onData's result drives the handshake. Result 3 takes step 0 to 1 and step 1 to
                // 2, the latter also starting the burst. Result 4 takes step 2 to 3 and step 3 to
                // 4, which marks the burst complete. Other results, or a result that does not
                // match the current step, leave the state unchanged.
                int result = transmitter.onData(characteristic.getValue(), 0, characteristic.getValue().length, burstTarget);
                if (result == 3) {
                    if (burstState == 0) {
                        burstState = 1;
                    } else if (burstState == 1) {
                        transmitter.startBurst();
                        burstState = 2;
                    }
                } else if (result == 4) {
                    if (burstState == 2) {
                        burstState = 3;
                    } else if (burstState == 3) {
                        burstState = 4;
                        burstComplete = true;
                    }
                }
            } else if (characteristic.getUuid().equals(HEALTH_CHARACTERISTIC_UUID)) {
                String msg = "health onCharacteristicChanged len:" + characteristic.getValue().length;
                // Read into a local so that the null check and the call use the same reference.
                BleDataListener l = healthListener;
                if (l != null) {
                    l.onData(characteristic.getValue(), healthSource.get());
                }
            } else {
                super.onCharacteristicChanged(gatt, characteristic);
            }
        }

        // gatt callback for enabling descriptors
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // A non-success status, or a descriptor on any characteristic other than the three
            // handled ones, reports failure. The read branch signals only on failure, because
            // success continues with the data characteristic's own descriptor callback.
            synchronized (descriptorLock) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (descriptor.getCharacteristic().getUuid().equals(READ_CHARACTERISTIC_UUID)) {
                        if (!transmitter.enableNotifications(gatt, airPatchCharacteristic)) {
                            descriptorEnabled = false;
                            descriptorFailed = true;
                            descriptorLock.notify();
                        }
                    } else if (descriptor.getCharacteristic().getUuid().equals(HEALTH_CHARACTERISTIC_UUID)) {
                        if (transmitter.enableBurst()) {
                            descriptorEnabled = true;
                            descriptorFailed = false;
                            descriptorLock.notify();
                            burstState = 0;
                            burstComplete = false;
                        } else {
                            descriptorEnabled = false;
                            descriptorFailed = true;
                            descriptorLock.notify();
                        }
                    } else if (descriptor.getCharacteristic().getUuid().equals(DATA_CHARACTERISTIC_UUID)) {
                        // When health notifications are queued, this callback does nothing further
                        // and the health branch finishes setup. Without a health characteristic,
                        // or if queuing fails, the burst is enabled here instead.
                        if (!enableHealthNotifications(gatt)) {
                            if (transmitter.enableBurst()) {
                                descriptorEnabled = true;
                                descriptorFailed = false;
                                descriptorLock.notify();
                                burstState = 0;
                                burstComplete = false;
                            } else {
                                descriptorEnabled = false;
                                descriptorFailed = true;
                                descriptorLock.notify();
                            }
                        }
                    } else {
                        descriptorEnabled = false;
                        descriptorFailed = true;
                        descriptorLock.notify();
                    }
                } else {
                    descriptorEnabled = false;
                    descriptorFailed = true;
                    descriptorLock.notify();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Each failure path marks setup failed and notifies. Several paths can notify in one
            // call, for instance a missing read descriptor followed by a missing data
            // characteristic.
            synchronized (descriptorLock) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    primaryService = gatt.getService(PRIMARY_SERVICE_UUID);
                    if (primaryService == null) {
                        descriptorEnabled = false;
                        descriptorFailed = true;
                        descriptorLock.notify();
                    } else {
                        connectionState = BluetoothGatt.STATE_CONNECTED;
                        pendingUuids.clear();
                        readCharacteristic = primaryService.getCharacteristic(READ_CHARACTERISTIC_UUID);
                        if (readCharacteristic == null) {
                            descriptorEnabled = false;
                            descriptorFailed = true;
                            descriptorLock.notify();
                        } else {
                            // The read characteristic's configuration descriptor is looked up with
                            // HEALTH_DESCRIPTOR_UUID.
                            readDescriptor = readCharacteristic.getDescriptor(HEALTH_DESCRIPTOR_UUID);
                            if (readDescriptor == null) {
                                descriptorEnabled = false;
                                descriptorFailed = true;
                                descriptorLock.notify();
                            } else {
                                // Success only queues the descriptor write. The result arrives in
                                // onDescriptorWrite, which carries on with the data
                                // characteristic.
                                if (!(gatt.setCharacteristicNotification(readCharacteristic, true)
                                        && readDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                                        && gatt.writeDescriptor(readDescriptor))
                                        ) {
                                    descriptorEnabled = false;
                                    descriptorFailed = true;
                                    descriptorLock.notify();
                                }
                            }
                        }

                        // Looked up even when the read characteristic step has already failed.
                        airPatchCharacteristic = primaryService.getCharacteristic(DATA_CHARACTERISTIC_UUID);
                        if (airPatchCharacteristic == null) {
                            descriptorEnabled = false;
                            descriptorFailed = true;
                            descriptorLock.notify();
                        }
                    }

                    // setup health service
                    healthService = null;
                    // Cleared first so that no health objects from an earlier discovery survive if
                    // the lookup below finds nothing.
                    healthCharacteristic = null;
                    healthDescriptor = null;
                    // A missing health service or characteristic is not a setup failure. It only
                    // makes enableHealthNotifications return false later.
                    healthService = gatt.getService(HEALTH_SERVICE_UUID);
                    if (healthService == null) {
                        String msg = "[XXX] no this health server UUID." + HEALTH_SERVICE_UUID;
                    } else {
                        healthCharacteristic = healthService.getCharacteristic(HEALTH_CHARACTERISTIC_UUID);
                        if (healthCharacteristic == null) {
                            String msg = "[XXX] no this health characteristic UUID:" + HEALTH_CHARACTERISTIC_UUID;
                        }
                    }
                } else {
                    descriptorEnabled = false;
                    descriptorFailed = true;
                    descriptorLock.notify();
                }
            }
        }

    }

    @Override
    protected int writeData(final byte[] input) {
        // Switches the write characteristic to write without response, changing it only when
        // needed.
        if (writeCharacteristic.getWriteType() != BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) {
            writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        }

        // Polls every 10 ms, at most 1000 times (about 10 s), for burstComplete. If the burst is
        // still incomplete after that, sending continues anyway.
        for (int i = 0; i < 1000; i++) {
            if (burstComplete) {
                break;
            } else {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        int mtu = transmitter.getMtuSize();

        if (input == null) {
            return -1;
        }

        // Ceiling division: 45 bytes with an MTU of 20 gives (45+19)/20 = 3 packets of 20, 20 and
        // 5 bytes, at offsets 0, 20 and 40.
        final int packet_count = (input.length + mtu - 1) / mtu;
        int packet_index = 1;
        int offset = 0;

        final BluetoothGatt gatt = bluetoothGatt;
        final BluetoothGattCharacteristic c = writeCharacteristic;

        if (gatt == null || c == null) {
            return -2;
        }

        // Return codes: 0 when every packet is acknowledged, -8 when the transmitter is not ready
        // after about 6 s (600 polls of 10 ms), -3 when sendPacket refuses the packet, -4 when the
        // wait throws, and -5 when no successful write callback arrives.
        synchronized (writeLock) {
            while (offset < input.length) {
                int size = packet_index == packet_count ? input.length - offset : mtu;
                for (int i = 0; i < 600; i++) {
                    if (transmitter.isReady()) {
                        break;
                    } else {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (!transmitter.isReady()) {
                    return -8;
                }
                // A new buffer is made for each packet, because onCharacteristicWrite compares the
                // written value against writeBuffer.
                writeBuffer = new byte[size];
                System.arraycopy(input, offset, writeBuffer, 0, size);
                writeSuccess = false;

                if (!transmitter.sendPacket(writeBuffer, c)) {
                    return -3;
                }

                try {
                    // Releases writeLock until onCharacteristicWrite notifies or 6 s pass. On a
                    // timeout, writeSuccess stays false and the method returns -5.
                    writeLock.wait(6000L);
                } catch (Exception e) {
                    e.printStackTrace();
                    return -4;
                }

                if (!writeSuccess) {
                    return -5;
                }
                // Only the last packet is shorter, so advancing by a full MTU ends the loop right
                // after it.
                offset += mtu;
                packet_index++;
            }
            return 0;
        }
    }

    /**
     * Returns true only when the notification descriptor write was queued; completion arrives in
     * onDescriptorWrite's health branch. It returns false when the health characteristic or its
     * descriptor is absent, or when enabling notifications or writing the descriptor fails.
     */
    public boolean enableHealthNotifications(final BluetoothGatt gatt) {
        if (healthCharacteristic == null)
            return false;

        healthDescriptor = healthCharacteristic.getDescriptor(HEALTH_DESCRIPTOR_UUID);
        if (healthDescriptor == null) {
            return false;
        }
        if (!gatt.setCharacteristicNotification(healthCharacteristic, true)) {
            return false;
        }
        healthDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!gatt.writeDescriptor(healthDescriptor)) {
            return false;
        }
        return true;
    }

}
