package com.sellarel.mcloud.background.util;

import android.bluetooth.BluetoothAdapter;

/**
 * Checks a Bluetooth address as the adapter takes it: "00:11:22:AA:BB:CC", upper case.
 */
public class AddressValidator {

    public static boolean isValid(String address) {
        return address != null && BluetoothAdapter.checkBluetoothAddress(address);
    }
}
