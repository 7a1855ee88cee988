/*
 * Abstract contract behind BloodPressureArmBleDevice: the supported-response test, decoding,
 * encoding and the value that device returns as its timeout.
 */
package com.sellarel.mcloud.background.bloodpressurearm;

import com.sellarel.mcloud.background.abHelper.Command2;
import com.sellarel.mcloud.background.abHelper.DeviceMessage;

/**
 * 臂式血压计协议
 */
public abstract class BloodPressureArmProtocol {

	public abstract boolean isSupported(int scmd, int dcmd);

	public abstract DeviceMessage[] decode(int len, final byte[] data);

	public abstract byte[] encode(Command2 cmd);

	public abstract int toDeviceCode(int scmd);

}
