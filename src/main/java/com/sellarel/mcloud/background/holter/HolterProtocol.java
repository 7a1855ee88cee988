/*
 * Device-specific codec that HolterHelper delegates to: encoding requests, splitting frames into
 * messages, resend and validity checks, and per-command packet lengths.
 */
package com.sellarel.mcloud.background.holter;

import com.sellarel.mcloud.background.abHelper.Command2;
import com.sellarel.mcloud.background.abHelper.DeviceMessage;

public abstract class HolterProtocol {

    public abstract byte[] encodeRequest(Command2 request);

    public abstract DeviceMessage[] decodeResponses(int resultCode, byte[] frame);

    public abstract boolean checkRelayAllowed(int resultCode, int commandId);

    public abstract boolean checkCommandValid(int resultCode, int commandId);

    public abstract int getPacketLength(int commandId);

}
