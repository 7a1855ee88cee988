/*
 * Returns the device's ANDROID_ID setting, or an empty string when the resolver gives null.
 */
package com.caldanor.nmg.util;

import android.content.Context;
import android.provider.Settings;

/**
 * 设备信息。
 */
public class DeviceUtil {

    /**
     * 设备标识（ANDROID_ID），取不到时为空串。
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
