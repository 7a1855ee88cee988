/*
 * Declares the operations OxygenRingDevice delegates: response matching, request encoding,
 * splitting received bytes into messages, and a per-command timeout value.
 */
package com.sellarel.mcloud.background.oxygenring;

import com.sellarel.mcloud.background.abHelper.Command2;
import com.sellarel.mcloud.background.abHelper.DeviceMessage;

public abstract class OxygenRingDriver {
	public abstract boolean checkPacket(int context, int packet);

	public abstract byte[] encodeRequest(Command2 command);

	public abstract DeviceMessage[] decodePackets(int flags, byte[] packet);

	public abstract int convertStatus(int status);
}
