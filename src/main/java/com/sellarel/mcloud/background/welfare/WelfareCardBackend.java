/*
 * Abstract codec for WelfareCardChannel, which delegates command encoding, response decoding,
 * response matching and per-command timeouts to it.
 */
package com.sellarel.mcloud.background.welfare;

import com.sellarel.mcloud.background.abHelper.Command2;
import com.sellarel.mcloud.background.abHelper.DeviceMessage;

public abstract class WelfareCardBackend {
    public abstract int mapCommand(int command);

    public abstract DeviceMessage[] decodeResponse(int command, byte[] datagram);

    public abstract byte[] encodeCommand(Command2 command);

    public abstract boolean isValidCommand(int command, int datagram_len);
}
