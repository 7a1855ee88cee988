/*
 * Buffers bytes that arrive from a GATT characteristic so they can be read as an InputStream.
 * enqueue(), called from the GATT callback thread, logs each packet and splits it into chunks of
 * at most 256 bytes held in a list. read(byte[], int, int) removes bytes from the front of that
 * list, and available() adds up what is left. Each method that touches the list holds the list's
 * lock, so the callback thread and a reader can run at the same time.
 */
package com.sellarel.mcloud.background.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.sellarel.mcloud.background.ecg.EcgLogger;
import com.sellarel.mcloud.background.codec.ByteCodec;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Adaptation of Input Stream class for GATT characteristics
 *
 */
public class GattInputStream extends InputStream {


    private EcgLogger logger = null;

    /**
     * The largest chunk enqueue() stores.
     */
    private int bufferSize = 256;

    private byte[] buffer = new byte[256];

    /**
     * Received bytes in arrival order; no chunk is empty or longer than bufferSize.
     */
    private ArrayList<byte[]> pendingChunks = new ArrayList<>();


    GattInputStream(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
        super();
        logger = EcgLogger.getInstance();
    }

    @Override
    public int available() throws IOException {
        int len = 0;
        synchronized (pendingChunks) {
            // An empty queue gives 0; otherwise the result is the sum of the chunk lengths, for
            // example 256 + 88 = 344 after a 344-byte packet.
            if (pendingChunks.size() == 0) {
                return 0;
            }
            for (byte[] chars : pendingChunks) {
                len += chars.length;
            }
        }
        return len;
    }

    @Override
    public void close() {
    }

    /**
     * Add data to the read buffer
     *
     * @param data
     */
    public void enqueue(byte[] data) {
        // Each packet is logged in ByteCodec's encoding before it is queued.
        logger.logCommand(ByteCodec.encode(data, data.length), data.length);
        synchronized (pendingChunks) {
            int len = data.length;
            // len counts the bytes still to copy, so data.length - len is where the next chunk
            // starts. For example, 600 bytes become chunks of 256, 256 and 88.
            while (len > 0) {
                if (len > bufferSize) {
                    byte[] buf = new byte[bufferSize];
                    System.arraycopy(data, data.length - len, buf, 0, bufferSize);
                    pendingChunks.add(buf);
                    len -= bufferSize;
                } else {
                    byte[] buf = new byte[len];
                    System.arraycopy(data, data.length - len, buf, 0, len);
                    pendingChunks.add(buf);
                    len = 0;
                }
            }
        }
    }

    @Override
    public int read() throws IOException {
        return 0;
    }

    @Override
    public int read(byte[] buf) throws IOException {
        return read(buf, 0, buf.length);
    }

    /**
     * Read from the buffer
     *
     * @param buf
     * @param offset
     * @param length
     * @return The no. of bytes read
     * @throws IOException
     */
    @Override
    public int read(byte[] buf, int offset, int length) throws IOException {
        // When nothing is queued this returns 0, never -1, so callers must poll instead of waiting
        // for end of stream. Bytes come from the front: with chunks of 10 and 8 and a length of
        // 12, the first chunk is taken whole and 2 bytes come from the second. Its last 6 bytes
        // stay at the head, and 12 is returned.
        synchronized (pendingChunks) {
            if (pendingChunks.size() == 0) {
                return 0;
            }
            int n = pendingChunks.size();
            int read = 0;
            for (int i = 0; i < n; i++) {
                byte[] chunk = pendingChunks.get(0);
                int l = Math.min(length - read, chunk.length);
                System.arraycopy(chunk, 0, buf, offset + read, l);
                read += l;

                // A chunk copied only in part means the caller's space is full, so the rest
                // becomes the new head and the loop stops.
                if (l != chunk.length) {
                    byte[] rem = new byte[chunk.length - l];
                    System.arraycopy(chunk, l, rem, 0, chunk.length - l);
                    pendingChunks.set(0, rem);
                    break;
                } else {
                    pendingChunks.remove(0);
                }

            }
            return read;
        }
    }

    /**
     * Reset the input stream
     */
    @Override
    public synchronized void reset() throws IOException {
        // This discards all queued data. No mark is kept, so InputStream's reset, which always
        // throws, is not called.
        synchronized (pendingChunks) {
            Arrays.fill(buffer, (byte) 0);
            pendingChunks.clear();
        }
    }
}
