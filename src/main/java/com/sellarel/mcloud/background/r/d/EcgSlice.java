/*
 * Decodes one ECG frame: a 4-byte timestamp, a packed format byte and up to 125 16-bit samples.
 * HolterRelay uses timestamp, samples.length and channel to advance its ECG cursor.
 */
package com.sellarel.mcloud.background.r.d;

import com.sellarel.mcloud.background.codec.ByteCodec;
import com.sellarel.mcloud.background.codec.TimeCodec;

public class EcgSlice {
	public short[] samples;
	public int timestamp;

	public byte mode;
	public byte speed;
	public byte accuracy = 1;
	public byte channel = 1;

	public static EcgSlice parse(byte[] ecg, int start, int len) {
		// Frames shorter than 25 bytes are rejected.
		if (ecg.length < 25) {
			return null;
		}
		if (ecg.length > 25 && len < 25) {
			return null;
		}
		EcgSlice slice = new EcgSlice();
		slice.timestamp = ByteCodec.readInt(ecg, start);

		
		// Byte 4 packs mode in bits 7-4, speed in bit 3, accuracy in bit 2 and channel in bits
		// 1-0; e.g. 0x25 gives mode 2, speed 0, accuracy 1, channel 1.
		slice.mode = (byte) ((ecg[start + 0x04] & 0xff) >> 4);
		slice.speed = (byte) ((ecg[start + 0x04] & 0xff) >> 3 & 0x1);
		slice.accuracy = (byte) ((ecg[start + 0x04] & 0xff) >> 2 & 0x1);
		slice.channel = (byte) ((ecg[start + 0x04] & 0xff) & 0x3);
		start = start + 0x05;
		len = len - 0x05;
		// Samples start after the 5-byte header; e.g. len 255 leaves 250 bytes, which is 125
		// samples, and longer frames are capped at that count.
		int count = Math.min(len / 2, 125);
		int min = 0x927C0;
		int max = -0x927C0;
		slice.samples = new short[count];
		for (int i = 0; i < count; i++) {
			slice.samples[i] = ByteCodec.readShort(ecg, start + 2 * i);
			if (slice.samples[i] > max) {
				max = slice.samples[i];
			} else if (slice.samples[i] < min) {
				min = slice.samples[i];
			}
		}
		return slice;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("timestamp   " + TimeCodec.fromTimestamp(timestamp) + "\r\n");
		if (accuracy == 0) {
			buf.append("accurcy     16bit\r\n");
		}
		if (speed == 0) {
			buf.append("speed     250S/S\r\n");
		}
		buf.append("mode        " + mode + "\r\n");
		buf.append("chanel      " + channel + "\r\n");
		buf.append("size        " + samples.length);
		return buf.toString();

	}
}
