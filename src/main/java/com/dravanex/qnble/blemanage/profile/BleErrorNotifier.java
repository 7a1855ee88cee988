/*
 * Sends a BLE error code to in-app receivers as a local broadcast. Receivers filter on
 * BROADCAST_BLE_ERROR and read EXTRA_ERROR_CODE as an int.
 */
package com.dravanex.qnble.blemanage.profile;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * 通知蓝牙错误：a LocalBroadcast BROADCAST_BLE_ERROR with the code in EXTRA_ERROR_CODE.
 */
public class BleErrorNotifier {
    public static final String BROADCAST_BLE_ERROR = "com.dravanex.ble.BROADCAST_BLE_ERROR";
    public static final String EXTRA_ERROR_CODE = "com.dravanex.ble.EXTRA_ERROR_CODE";

    public static void notifyError(Context context, int code) {
        Intent intent = new Intent(BROADCAST_BLE_ERROR);
        intent.putExtra(EXTRA_ERROR_CODE, code);
        // Local broadcasts reach only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
