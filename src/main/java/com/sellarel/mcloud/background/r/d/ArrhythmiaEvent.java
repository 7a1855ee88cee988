/*
 * Parses arrhythmia event pages into 8-byte records, orders them and renders them as text.
 * parseEvents fills timestamp, flags and type. compareTo and toString then read flags, through the
 * parallel flag/label arrays and a fixed bit mask.
 */
package com.sellarel.mcloud.background.r.d;

import android.util.SparseArray;

import com.sellarel.mcloud.background.codec.ByteCodec;
import com.sellarel.mcloud.background.codec.TimeCodec;

public class ArrhythmiaEvent implements Comparable {
	public int timestamp;
	public int flags;
	public byte type;
	/**
	 * arrhythmiaFlags[i] is the bit for arrhythmiaNames[i], so both arrays must keep the same
	 * length and order.
	 */
	public static final int[] arrhythmiaFlags = {2, 1, 524288, 8388608, 1073741824, Integer.MIN_VALUE, 4194304, 2097152, 536870912, 268435456, 67108864, 33554432, 32};
	public static final String[] arrhythmiaNames = {"停搏", "室颤", "室速", "室性节律", "室性二连发", "室性多连发", "室早二联律", "室早三联律", "R-on-T", "不规则节律", "心动过速", "心动过缓", "漏搏"};

	public static final int[] symptomCodes = {2, 1, 524288, 67108864, 33554432};
	public static final String[] symptomNames = {"胸闷", "胸痛", "心悸", "头晕", "头痛", "其他"};

	public static ArrhythmiaEvent[] parseEvents(byte[] payload, int start, int len) {
		if (payload.length < len) {
			return null;
		}
		if (payload.length > len && payload.length - start < len) {
			return null;
		}
		// Trailing records made only of 0x00 or 0xFF bytes are dropped as padding. E.g. len 200
		// gives 25 records; three blank ones at the end leave 22, which HolterRelay treats as a
		// final page.
		int size = (len - start) / 8;
		int i = size - 1;
		for (; i >= 0; i--) {
			boolean valid = true;
			for (int j = 0; j < 8; j++) {
				byte t = payload[start + i * 8 + j];
				if (!(t == 0x00 || t == (byte) 0xff)) {
					valid = false;
					break;
				}
			}
			if (valid) {
				size--;
			} else {
				// 该条有数据
				break;
			}
		}

		ArrhythmiaEvent[] result = new ArrhythmiaEvent[size];
		for (i = 0; i < size; i++) {
			int base = start + i * 8;
			result[i] = new ArrhythmiaEvent();
			// Bytes 0-1 become the upper 16 bits of timestamp, flags comes from bytes 3-6 and type
			// from byte 7; byte 2 is not read.
			result[i].timestamp = ByteCodec.readShort(payload, base) << 16;
			result[i].flags = ByteCodec.readInt(payload, base + 3);
			result[i].type = payload[base + 7];
		}
		return result;
	}

	public int compareTo(Object other) {
		ArrhythmiaEvent event = (ArrhythmiaEvent) other;

		// Events with any bit of 0x6080003 set sort after those without; within each group the
		// order is by timestamp.
		if ((flags & 0x6080003) > 0 && (event.flags & 0x6080003) > 0
				|| (flags & 0x6080003) == 0 && (event.flags & 0x6080003) == 0) {
			return timestamp - event.timestamp;
		} else if ((flags & 0x6080003) > 0 && (event.flags & 0x6080003) == 0) {
			return 100;
		} else {
			return -100;
		}

	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		TimeCodec.fromTimestamp(timestamp);
		buf.append("时间: " + timestamp + "\r\n");
		for (int i = 0; i < arrhythmiaFlags.length; i++) {
			if ((flags & arrhythmiaFlags[i]) != 0) {
				buf.append(arrhythmiaNames[i] + " ");
			}
		}
		// Only type values 1 to 6 are looked up in symptomCodes.
		if (type > 0 && type < 7) {
			for (int i = 0; i < symptomCodes.length; i++) {
				if (type == symptomCodes[i]) {
					buf.append(symptomNames[i] + " ");
				}
			}
		}
		return buf.toString();
	}

	private static final SparseArray typemasks = new SparseArray();

}
