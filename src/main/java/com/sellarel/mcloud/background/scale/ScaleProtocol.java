/*
 * Codec that ScaleHelper delegates to for encoding requests, decoding frames, validity checks and
 * packet lengths; it has no resend check.
 */
package com.sellarel.mcloud.background.scale;

import com.sellarel.mcloud.background.abHelper.Command2;
import com.sellarel.mcloud.background.abHelper.DeviceMessage;

public abstract class ScaleProtocol {

	public abstract byte[] encodeRequest(Command2 request);

	public abstract DeviceMessage[] decodeResponses(int resultCode, byte[] frame);

	public abstract boolean checkCommandValid(int resultCode, int commandId);

	public abstract int getPacketLength(int commandId);
}
