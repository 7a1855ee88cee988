/*
 * Contract for BloodPressureBtDevice's protocol field: response matching, decoding, encoding and
 * the value that device returns as its timeout.
 */
package com.sellarel.mcloud.background.bloodpressurebt;

import com.sellarel.mcloud.background.abHelper.DeviceMessage;
import com.sellarel.mcloud.background.abHelper.Command2;

public abstract class BloodPressureProtocol {

	public abstract boolean isSupported(int scmd, int dcmd);

	public abstract DeviceMessage[] decode(int len, final byte[] data);

	public abstract byte[] encode(Command2 cmd);

	public abstract int toDeviceCode(int scmd);

}
