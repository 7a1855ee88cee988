/*
 * Declares operations keyed by device type and target, an availability check per target, and
 * binding to and unbinding from an Android Context.
 */
package com.sellarel.mcloud.background.abHelper;

import android.content.Context;

import com.sellarel.mcloud.background.DeviceType;

public interface ConnectionManager {

    public abstract int prepare(DeviceType type, String target);
    public abstract int open(DeviceType type, String target);
    public abstract int cancel();

    public abstract boolean isAvailable(String target);

    public abstract int bind(Context context);
    public abstract int unbind(Context context);
}
