// Stand-in for the scale vendor's core library (sdk.core), which no registry serves: reports a
// scale's events to the app as LocalBroadcasts, each with the scale's MAC in EXTRA_DEVICE_ADDRESS:
// BROADCAST_SCALE_STATE (EXTRA_STATE), BROADCAST_SCALE_WEIGHT (EXTRA_WEIGHT, EXTRA_WEIGHT_KG),
// BROADCAST_SCALE_DATA (EXTRA_MEASURE_DATA, a list; EXTRA_STORED true for stored results) and
// BROADCAST_SCALE_ERROR (EXTRA_ERROR_MSG, EXTRA_ERROR_CODE). Only the members the app's code calls.
package sdk.core.scale.callback;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.scale.model.ScaleMeasureData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ScaleEventNotifier {
    public static final String BROADCAST_SCALE_STATE = "com.dravanex.scale.constant.BROADCAST_SCALE_STATE";
    public static final String BROADCAST_SCALE_WEIGHT = "com.dravanex.scale.constant.BROADCAST_SCALE_WEIGHT";
    public static final String BROADCAST_SCALE_DATA = "com.dravanex.scale.constant.BROADCAST_SCALE_DATA";
    public static final String BROADCAST_SCALE_ERROR = "com.dravanex.scale.constant.BROADCAST_SCALE_ERROR";
    public static final String EXTRA_DEVICE_ADDRESS = "com.dravanex.ble.EXTRA_DEVICE_ADDRESS";
    public static final String EXTRA_STATE = "com.dravanex.scale.constant.EXTRA_STATE";
    public static final String EXTRA_WEIGHT = "com.dravanex.scale.constant.EXTRA_WEIGHT";
    public static final String EXTRA_WEIGHT_KG = "com.dravanex.scale.constant.EXTRA_WEIGHT_KG";
    public static final String EXTRA_MEASURE_DATA = "com.dravanex.scale.constant.EXTRA_MEASURE_DATA";
    public static final String EXTRA_STORED = "com.dravanex.scale.constant.EXTRA_STORED";
    public static final String EXTRA_ERROR_MSG = "com.dravanex.scale.constant.EXTRA_ERROR_MSG";
    public static final String EXTRA_ERROR_CODE = "com.dravanex.scale.constant.EXTRA_ERROR_CODE";

    private final Context context;
    private String mac;

    public ScaleEventNotifier(String mac, Context context) {
        this.mac = mac;
        this.context = context;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void notifyState(int state) {
        send(new Intent(BROADCAST_SCALE_STATE).putExtra(EXTRA_STATE, state));
    }

    public void notifyWeight(double weight, double weightKg) {
        send(new Intent(BROADCAST_SCALE_WEIGHT).putExtra(EXTRA_WEIGHT, weight).putExtra(EXTRA_WEIGHT_KG, weightKg));
    }

    public void notifyStoredData(List<ScaleMeasureData> result) {
        sendData(result, true);
    }

    public void notifyMeasureData(ScaleMeasureData data) {
        sendData(Collections.singletonList(data), false);
    }

    public void notifyError(String msg, int code) {
        send(new Intent(BROADCAST_SCALE_ERROR).putExtra(EXTRA_ERROR_MSG, msg).putExtra(EXTRA_ERROR_CODE, code));
    }

    private void sendData(List<ScaleMeasureData> data, boolean stored) {
        send(new Intent(BROADCAST_SCALE_DATA).putExtra(EXTRA_MEASURE_DATA, new ArrayList<>(data)).putExtra(EXTRA_STORED, stored));
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent.putExtra(EXTRA_DEVICE_ADDRESS, mac));
    }
}
