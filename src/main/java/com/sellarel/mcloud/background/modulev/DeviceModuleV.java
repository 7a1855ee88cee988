package com.sellarel.mcloud.background.modulev;

/**
 * Only what BFactory's static block calls. Nothing in the code says which device this module is
 * (no type, id, channel or connection of it is named), so it registers nothing; its device is not
 * served.
 */
public class DeviceModuleV {

    public static void register() {
    }
}
