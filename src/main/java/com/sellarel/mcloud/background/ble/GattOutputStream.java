package com.sellarel.mcloud.background.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Adaptation of Output Stream class for GATT characteristics: each write goes to the write
 * characteristic in packets of at most 20 bytes (the default ATT payload), one at a time, each
 * waiting until GattCallbackHandler reports it written.
 */
public class GattOutputStream extends OutputStream {

    private static final int PACKET_SIZE = 20;
    private static final long WRITE_TIMEOUT = 1000;

    private final BluetoothGatt gatt;
    private final BluetoothGattCharacteristic characteristic;
    private boolean pending;

    GattOutputStream(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
        this.gatt = gatt;
        this.characteristic = c;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public synchronized void write(byte[] data, int offset, int length) throws IOException {
        for (int start = offset; start < offset + length; start += PACKET_SIZE) {
            characteristic.setValue(Arrays.copyOfRange(data, start, Math.min(start + PACKET_SIZE, offset + length)));
            pending = true;
            if (!gatt.writeCharacteristic(characteristic)) {
                pending = false;
                throw new IOException("write refused");
            }
            long end = System.currentTimeMillis() + WRITE_TIMEOUT;
            while (pending) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    pending = false;
                    throw new IOException("write not confirmed");
                }
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        }
    }

    /**
     * Called, holding this stream, for each completed write (count: all writes so far); true
     * wakes the writer waiting for its packet.
     */
    boolean onPacketWritten(int count) {
        boolean waiting = pending;
        pending = false;
        return waiting;
    }
}
