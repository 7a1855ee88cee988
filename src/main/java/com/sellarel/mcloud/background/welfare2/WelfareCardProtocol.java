/*
 * Device codec contract: the helper delegates framing, command encoding, ack matching and
 * per-command wait times to a subclass.
 */
package com.sellarel.mcloud.background.welfare2;

import com.sellarel.mcloud.background.abHelper.Command2;
import com.sellarel.mcloud.background.abHelper.DeviceMessage;

public abstract class WelfareCardProtocol {
    public abstract int getWaitTime(int command);

    public abstract boolean isResponseValid(int command, int code);

    public abstract DeviceMessage[] decodeFrames(int command, byte[] content);

    public abstract byte[] encodeCommand(Command2 command);
}
