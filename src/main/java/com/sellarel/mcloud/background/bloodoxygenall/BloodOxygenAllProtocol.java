/*
 * Declares the four operations a blood-oxygen device delegates to: response matching, frame
 * decoding, command encoding and the value the devices return as their response timeout.
 */
package com.sellarel.mcloud.background.bloodoxygenall;

import com.sellarel.mcloud.background.abHelper.Command2;
import com.sellarel.mcloud.background.abHelper.DeviceMessage;

public abstract class BloodOxygenAllProtocol {
	
	public abstract boolean isSupported(int scmd, int dcmd);
	
	public abstract DeviceMessage[] decode(int len, byte[] data);
	
	public abstract byte[] encode(Command2 cmd);
	
	public abstract int toDeviceCode(int scmd);
	
}
