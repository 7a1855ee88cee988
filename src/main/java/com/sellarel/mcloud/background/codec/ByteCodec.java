package com.sellarel.mcloud.background.codec;

import java.util.Date;
import java.util.Locale;

/**
 * Byte helpers of the channels and the Holter records: big-endian numbers, device times (see
 * TimeCodec) and hex text of raw bytes. shortToBytes is the ecg package's name for encodeShort.
 */
public class ByteCodec {

    /** The bytes as upper-case hex, two digits each, e.g. "A10203"; null gives "". */
    public static String bytesToString(byte[] data) {
        return data == null ? "" : encode(data, data.length);
    }

    public static String encode(byte[] data, int length) {
        StringBuilder text = new StringBuilder(length * 2);
        for (int i = 0; i < length; i++) {
            text.append(String.format(Locale.US, "%02X", data[i] & 0xff));
        }
        return text.toString();
    }

    /** The 4 bytes of value, e.g. a device time to send. */
    public static byte[] allocate(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    public static byte[] encodeShort(short value) {
        return new byte[]{(byte) (value >>> 8), (byte) value};
    }

    public static byte[] shortToBytes(short value) {
        return encodeShort(value);
    }

    public static short readShort(byte[] data, int offset) {
        return (short) ((data[offset] & 0xff) << 8 | data[offset + 1] & 0xff);
    }

    public static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16
                | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
    }

    /** The device time at offset. */
    public static int readTime(byte[] data, int offset) {
        return readInt(data, offset);
    }

    /** The device time at offset as a Date that far from the epoch. */
    public static Date readDate(byte[] data, int offset) {
        return new Date(TimeCodec.fromTimestamp(readInt(data, offset)));
    }

    /** The device time held in the first length bytes as h:mm:ss. */
    public static String readTimeText(byte[] data, int length) {
        int word = 0;
        for (int i = 0; i < length; i++) {
            word = word << 8 | data[i] & 0xff;
        }
        long seconds = TimeCodec.fromTimestamp(word) / 1000;
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
