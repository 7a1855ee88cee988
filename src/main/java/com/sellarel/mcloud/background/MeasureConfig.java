/*
 * Holds one device setup in public mutable fields: link kind, device type and id, channels,
 * connection, command helper and an auto-open flag.
 */
package com.sellarel.mcloud.background;

import com.sellarel.mcloud.background.abHelper.BFactory;
import com.sellarel.mcloud.background.abHelper.CommandHelper;
import com.sellarel.mcloud.background.abHelper.ConnectionManager;

public class MeasureConfig {

    public BFactory.DeviceKind connectionType;
    public DeviceType deviceType;
    public int deviceId;
    public int channels[];
    public ConnectionManager connection;
    public Class deviceClass;
    public CommandHelper commandHelper;
    public boolean autoOpen;

}
