/*
 * Lists the four operations BloodPressureAllBleDevice delegates to; because it extends no class,
 * it cannot be assigned to the other protocol types here.
 */
package com.sellarel.mcloud.background.bloodpressureall;

import com.sellarel.mcloud.background.abHelper.Command2;
import com.sellarel.mcloud.background.abHelper.DeviceMessage;

public abstract class BloodPressureAllProtocol {
	public abstract boolean isSupported(int scmd, int dcmd);
	
	public abstract DeviceMessage[] decode(int len, byte[] data);

	public abstract int toDeviceCode(int scmd);
	
	public abstract byte[] encode(Command2 cmd);
}
