/*
 * Transport contract: connect returns 0 on success, after which the channel reads and writes
 * through the two streams.
 */
package com.sellarel.mcloud.background.abHelper;

import com.sellarel.mcloud.background.DeviceType;

import java.io.InputStream;
import java.io.OutputStream;

public interface Connection {
	public abstract int connect(DeviceType type, String address);

	public abstract int close();

	public abstract InputStream getInputStream();

	public abstract OutputStream getOutputStream();
}
