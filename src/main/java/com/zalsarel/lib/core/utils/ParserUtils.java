/*
 * Writes bytes from a GATT characteristic, a descriptor or a raw array as uppercase hex pairs
 * joined by dashes, prefixed "(0x) ". Null or empty input gives "".
 */
package com.zalsarel.lib.core.utils;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public class ParserUtils {
	private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

	public static String parse(BluetoothGattCharacteristic characteristic) {
		return parse(characteristic.getValue());
	}

	public static String parse(BluetoothGattDescriptor descriptor) {
		return parse(descriptor.getValue());
	}

	public static String parse(byte[] data) {
		if (data == null) {
			return "";
		} else if (data.length == 0) {
			return "";
		}
		// Three chars per byte minus the last dash: {0x0A, 0xFF} gives "(0x) 0A-FF".
		final char[] out = new char[data.length * 3 - 1];
		for (int j = 0; j < data.length; j++) {
			// The mask turns negative bytes into 0–255 so both table indexes stay within 0–15.
			int v = data[j] & 0xFF;
			out[j * 3] = HEX_ARRAY[v >>> 4];
			out[j * 3 + 1] = HEX_ARRAY[v & 0x0F];
			if (j != data.length - 1) {
				out[j * 3 + 2] = '-';
			}
		}
		return "(0x) " + new String(out);
	}
}
