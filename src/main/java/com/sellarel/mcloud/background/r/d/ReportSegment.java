/*
 * Reads report segments as 10-byte records: a 2-byte id followed by start and end values, which
 * are also decoded as Dates. parseAll cuts a buffer into these records for HolterRelay's command
 * 15 relay. That relay continues while a page holds at least 18 segments.
 */
package com.sellarel.mcloud.background.r.d;

import com.sellarel.mcloud.background.codec.ByteCodec;

import java.util.Date;

public class ReportSegment {
	public long start;
	public long end;
	public short id;

	public Date startTime;
	public Date endTime;

	public static ReportSegment parse(byte[] data, int offset) {
		if (data.length < 2) {
			return null;
		}
		if (data.length > 2 && data.length - offset < 2) {
			return null;
		}
		ReportSegment segment = new ReportSegment();
		int start = offset + 0;
		// Bytes 0-1 give id, bytes 2-5 start and bytes 6-9 end; the Date fields reread the same
		// offsets through ByteCodec.readDate.
		segment.id = ByteCodec.readShort(data, start);
		start = offset + 2;
		segment.start = ByteCodec.readInt(data, start);
		start = offset + 6;
		segment.end = ByteCodec.readInt(data, start);
		start = offset + 2;
		segment.startTime = ByteCodec.readDate(data, start);
		start = offset + 6;
		segment.endTime = ByteCodec.readDate(data, start);
		return segment;
	}

	public static ReportSegment[] parseAll(byte[] data, int offset, int len) {
		if (data.length <= len) {
			len = data.length;
		}
		// The record count is len / 10 rounded down; e.g. 185 bytes give 18 records, and the
		// trailing 5 bytes are ignored.
		int count = len / 10;
		if (count < 0) {
			return null;
		}
		ReportSegment[] result = new ReportSegment[count];
		for (int i = 0; i < count; i++) {
			result[i] = parse(data, offset + i * 10);
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// start and end are re-encoded with ByteCodec.allocate and passed to readTimeText at
		// offset 4; a null startTime or endTime makes the line below throw NullPointerException.
		final byte[] b = ByteCodec.allocate((int) start);
		final byte[] b1 = ByteCodec.allocate((int) end);
		StringBuffer buf = new StringBuffer();
		buf.append("ID " + id + ":");
		buf.append(ByteCodec.readTimeText(b, 4) + "~" + ByteCodec.readTimeText(b1, 4) + "\r\n");
		buf.append(startTime.toLocaleString() + "~" + endTime.toLocaleString() + "\r\n");
		return buf.toString();
	}

}
