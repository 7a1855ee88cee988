package com.sellarel.mcloud.background.bluetooth;

/**
 * Timing of the Bluetooth channels: the margin CommandChannelBase adds to every connect timeout,
 * for the connect thread to start and the stack to answer its first request.
 */
public class ClockUtil {

    private static final long DELAY_OFFSET = 1000;

    public static long getDelayOffset() {
        return DELAY_OFFSET;
    }
}
