package com.sellarel.mcloud.background.welfare;

import com.sellarel.mcloud.background.abHelper.DeviceCommand;
import com.sellarel.mcloud.background.abHelper.DeviceMessage;

/**
 * Device-specific framing for the welfare card. WelfareCardChannel delegates timeouts, encoding,
 * decoding and length checks to it.
 */
public abstract class WelfareCardBackend {
    public abstract int mapCommand(int command);

    public abstract DeviceMessage[] decodeResponse(int command, byte[] datagram);

    public abstract byte[] encodeCommand(DeviceCommand command);

    public abstract boolean isValidCommand(int command, int datagram_len);
}
