package com.sellarel.mcloud.background;

import com.sellarel.mcloud.background.MMeasureService.ConnectState;
import com.sellarel.mcloud.background.abHelper.CommandHelper;
import com.sellarel.mcloud.background.abHelper.ConnectionManager;

/**
 * What the service keeps of one requested connection, under its parent type in deviceMap.
 */
class DeviceInfo {
    ConnectState state;
    /** The parent type the client asked for, and the child type that is opened under it. */
    DeviceType deviceType;
    DeviceType childType;
    /** The address that is opened. */
    String address;
    /** The client's filter: an address, part of "name|address", or ":" for any device. */
    String filter;
    CommandHelper commandHelper;
    ConnectionManager connection;
}
