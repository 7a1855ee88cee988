package com.sellarel.mcloud.background.modulex;

/**
 * Only what BFactory's static block calls. Nothing in the code says which device this module is
 * (no type, id, channel or connection of it is named), so it registers nothing; its device is not
 * served.
 */
public class DeviceModuleX {

    public static void register() {
    }
}
