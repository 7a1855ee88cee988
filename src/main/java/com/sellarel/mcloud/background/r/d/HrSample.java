/*
 * Splits one heart-rate page into per-sample records. The header holds the start time, with the
 * sample interval in byte 3. Each following 2-byte pair becomes one HrSample, whose time is
 * derived from the base time and its index. HolterRelay reads the interval and first timestamp
 * from these records to work out where the next page starts.
 */
package com.sellarel.mcloud.background.r.d;

import com.sellarel.mcloud.background.codec.ByteCodec;
import com.sellarel.mcloud.background.codec.TimeCodec;

public class HrSample {

	
	public short heartRate;


	public boolean electrodeDrop;

	public boolean powerLow;
	public boolean hasEvent;

	public byte interval;

	public int timestamp;

	public static HrSample[] parseSamples(byte[] samples, int offset, int len) {
		// len is clamped to the array length, and then at least a 4-byte header is required.
		if (samples.length <= len)
			len = samples.length;
		int ts = 3;
		if (offset < 0 || len < ts + 1 || samples.length - offset < ts + 1) {
			return null;
		}
		int stamp = ByteCodec.readInt(samples, offset);
		// The lowest byte of the read int is cleared, leaving only the time part; the interval is
		// read separately from byte 3.
		stamp = stamp & 0xFFFFFF00;
		int size = (len - ts - 1) >> 1;
		if (size < 0) {
			return null;
		}
		long baseTimestamp = TimeCodec.fromTimestamp(stamp);
		byte interval = samples[offset + ts];// 1byte系数
		int start = offset + ts + 1;
		int count = 0;
		for (int i = 0; i < size; i++) {
			short drop = samples[start + i * 2 + 1];
			short low = samples[start + i * 2];
			// A pair of 0xFF bytes ends the page early; e.g. len 184 allows at most 90 pairs.
			if (drop == -1 && low == -1) {
				break;
			}
			count++;
		}

		HrSample[] result = new HrSample[count];
		for (int i = 0; i < count; i++) {
			short drop = samples[start + 1];// 底
			short low = samples[start];

			short electrodeDrop = (short) ((256 + drop) % 256);
			short powerLow = (short) (low & 0x01);

			HrSample sample = new HrSample();
			// heartRate is 256 times bit 0 of the first byte plus the second byte read unsigned;
			// e.g. 0x01 and 0x2C give 300.
			sample.heartRate = (short) (256 * powerLow + electrodeDrop);
			// Each sample's time is the base time plus interval * 1000 * i.
			sample.timestamp = TimeCodec.toTimestamp(baseTimestamp + interval * 1000 * i);
			sample.interval = interval;
			result[i] = sample;
			start = start + 2;
		}
		return result;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("timeStamp      " + (timestamp >> 16) + "\r\n");
		buf.append("heartRate         " + heartRate + "\r\n");
		buf.append("electrodeDrop         " + electrodeDrop + "\r\n");
		buf.append("powerLow" + powerLow + "\r\n");
		buf.append("hasEvent" + hasEvent + "\r\n");
		return buf.toString();
	}
}
