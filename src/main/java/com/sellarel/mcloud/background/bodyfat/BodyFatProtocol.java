/*
 * Abstract protocol that the body fat channel delegates to: it checks responses, encodes commands
 * to bytes, splits received bytes into messages and gives per-command timeouts.
 */
package com.sellarel.mcloud.background.bodyfat;

import com.sellarel.mcloud.background.abHelper.Command2;
import com.sellarel.mcloud.background.abHelper.DeviceMessage;

public abstract class BodyFatProtocol {

    public abstract boolean isResponseValid(int category, int length);

    public abstract byte[] encodeCommand(Command2 command);

    public abstract DeviceMessage[] decodeFrames(int channelType, byte[] data);

    public abstract int getResponseTimeout(int command);
}
