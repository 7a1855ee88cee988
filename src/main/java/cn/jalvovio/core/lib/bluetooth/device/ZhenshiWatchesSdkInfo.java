/*
 * Connects the app's DeviceInfo interface to the PaceManager BLE library. The constructor tunes
 * the library's shared BleConfig and registers a connect listener. scanBluetooth and connectDevice
 * run Android LE scans filtered by the stored name, with connectDevice also requiring the exact
 * MAC, and connectDevice hands the matching device to PaceManager. Connection events go to the
 * stored MMBleGattCallback, and a successful connection starts getData. getData fires several
 * asynchronous protocol requests and sends step, calorie, distance and heart-rate figures as JSON
 * strings to the IDeviceCallback last stored. bleState and the running totals are shared by these
 * callbacks.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import cn.jalvovio.core.lib.bluetooth.IDeviceCallback;
import cn.jalvovio.core.lib.bluetooth.IScanCallback;
import cn.jalvovio.core.lib.bluetooth.MMBleGattCallback;
import cn.jalvovio.core.lib.bluetooth.MMBluetooth;
import cn.jalvovio.core.lib.bluetooth.log.BleLog;

import com.alvalin.PaceManager;
import com.alvalin.ble.device.PaceDevice;
import com.alvalin.ble.error.ConnectError;
import com.alvalin.ble.listener.ConnectListener;
import com.alvalin.blecore.common.BleConfig;
import com.alvalin.future.ChainFunction;
import com.alvalin.future.FailCallback;
import com.alvalin.future.Future;
import com.alvalin.future.Futures;
import com.alvalin.future.SuccessCallback;
import com.alvalin.protocal.IPaceProtocal;
import com.alvalin.protocal.PaceProtocolImpl;
import com.alvalin.protocal.exercise.ExerciseRecord;
import com.alvalin.protocal.model.result.HeartRateResult;
import com.alvalin.protocal.model.result.StepsResult;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class ZhenshiWatchesSdkInfo extends DeviceInfo {
    /**
     * Obtained once in the constructor from the application context; each scan call gets its
     * BluetoothAdapter from it.
     */
    private final BluetoothManager bluetoothManager;
    private IScanCallback mIScanCallback;
    private IDeviceCallback mIDeviceCallback;
    private final String TAG = ZhenshiWatchesSdkInfo.class.getSimpleName();
    private MMBleGattCallback callback;
    /**
     * Substring that an advertised device name must contain to pass either scan filter; it starts
     * as "Alvalin" and is replaced by setDevice or setDeviceName.
     */
    private String deviceName = "Alvalin";
    /**
     * Exact address connectDevice compares against, replaced by setDevice or setDeviceMac.
     */
    private String deviceMac = "";
    /**
     * State shared by both scans, the delayed connect timeout and closeBluetoothGatt. Starting a
     * scan or a connect, or closing the connection, sets 1; a connect match sets 2;
     * stopScanBluetooth sets 0. The connect timeout reports failure only while the value is still
     * 1.
     */
    private int bleState = 0;
    private Context mContext;
    /**
     * Bound to the main looper, so the delayed scan stops, the scan result and the timeout failure
     * all run on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Delegates with a null MMBluetooth.
     */
    public ZhenshiWatchesSdkInfo(Context context) {
        this(context, null);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public ZhenshiWatchesSdkInfo(final Context mContext, MMBluetooth mmBluetooth) {
        super(mContext, mmBluetooth);
        this.mContext = mContext;
        // Field initializers have already run at this point, so the default name and the empty MAC
        // are passed to the superclass as well.
        setDeviceName(deviceName);
        setDeviceMac(deviceMac);
        bluetoothManager = (BluetoothManager) mContext.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        // These settings are written to the library's shared config before init is called; the
        // timeouts, retry counts and intervals are passed as they stand.
        BleConfig config = PaceManager.getConfig();
        config.setFirstTimeout(-1);
        config.setConnectTimeout(10000);
        config.setScanTimeout(5000);
        config.setRetryCount(3);
        config.setRetryInterval(1000);
        config.setWriteRetryCount(3);
        config.setWriteInterval(1000);
        config.setReadRetryCount(3);
        PaceManager.getInstance().init(mContext.getApplicationContext());
        PaceManager.getInstance().setProtocolImpl(new PaceProtocolImpl());
        // Instance field initializers run before the constructor body, so mConnectListener is
        // already built when it is registered here.
        PaceManager.getInstance().setConnectListener(mConnectListener);
    }

    /**
     * Turns library connection events into calls on the MMBleGattCallback stored by connectDevice,
     * passing null in place of a gatt object. Failure, disconnect and hard-to-connect all become
     * onConnectFailure. Events that arrive before connectDevice has stored a callback are dropped.
     */
    private ConnectListener mConnectListener = new ConnectListener() {
        @Override
        public void onConnectFailure(ConnectError connectError) {
            if (callback != null) {
                callback.onConnectFailure(null);
            }
        }

        @Override
        public void onConnecting() {

        }

        @Override
        public void onConnected() {
            // Reports connect success and then service discovery, with the codes 2 and 3. The data
            // sync starts even when no callback is stored.
            if (callback != null) {
                callback.onConnectSuccess(null, 2);
                callback.onServicesDiscovered(null, 3);
            }
            getData();
        }

        @Override
        public void onDisconnected() {
            if (callback != null) {
                callback.onConnectFailure(null);
            }
        }

        @Override
        public void onMtuChanged(int mtu, int status) {

        }

        @Override
        public void onHardToConnect() {
            if (callback != null) {
                callback.onConnectFailure(null);
            }
        }
    };

    /**
     * Each of these I/O hooks only stores the callback; whichever was stored last receives all
     * JSON that getData produces.
     */
    @Override
    public void enableNotificationOfDescriptor(IDeviceCallback iDeviceCallback) {
        this.mIDeviceCallback = iDeviceCallback;
    }

    @Override
    public void readDataFromCharacteristic(IDeviceCallback iDeviceCallback) {
        this.mIDeviceCallback = iDeviceCallback;
    }

    @Override
    public void writeDataToCharacteristic(IDeviceCallback iDeviceCallback, byte[] data) {
        this.mIDeviceCallback = iDeviceCallback;
    }

    @Override
    public void readDataFromDescriptor(IDeviceCallback iDeviceCallback) {
        this.mIDeviceCallback = iDeviceCallback;
    }

    @Override
    public void writeDataToDescriptor(IDeviceCallback iDeviceCallback, byte[] data) {
        this.mIDeviceCallback = iDeviceCallback;
    }

    @Override
    public void enableNotificationOfCharacteristic(IDeviceCallback iDeviceCallback) {
        this.mIDeviceCallback = iDeviceCallback;
    }

    @Override
    public String parse(int type, String data) {
        return null;
    }

    @Override
    public void setDevice(String name, String mac) {
        // Besides the superclass call, this updates the local copies that the scan filters read.
        super.setDevice(name, mac);
        BleLog.e(TAG, "deviceName   " + name);
        BleLog.e(TAG, "deviceMac  " + mac);
        setDeviceName(name);
        setDeviceMac(mac);
    }

    @Override
    public void onServicesDiscovered(IDeviceCallback iDeviceCallback) {
        this.mIDeviceCallback = iDeviceCallback;
    }

    @Override
    public void setDeviceName(String name) {
        super.setDeviceName(name);
        this.deviceName = name;
    }

    @Override
    public void setDeviceMac(String mac) {
        super.setDeviceMac(mac);
        this.deviceMac = mac;
    }

    /**
     * Collects each device whose name contains deviceName for pauseTime milliseconds, then stops
     * the scan and hands the whole map to scanCallback. Unlike connectDevice, it ignores deviceMac
     * and never moves bleState past 1.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void scanBluetooth(final IScanCallback scanCallback, long pauseTime) {
        this.mIScanCallback = scanCallback;
        // Clears the results of an earlier scan, so the map holds only this scan's devices.
        mScanDeviceLists.clear();
        bleState = 1;
        final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        final BluetoothAdapter.LeScanCallback adapterLeScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
                // Devices with no advertised name are skipped. The match is a substring test, so
                // "Alvalin-01" passes with the default name.
                if (bluetoothDevice.getName() != null && bluetoothDevice.getName().contains(deviceName)) {
                    String name = bluetoothDevice.getName();
                    String mac = bluetoothDevice.getAddress();
                    // Each entry stores a null device plus the name and mac, under the key
                    // name:mac. A device that is seen again keeps its first entry.
                    HashMap map = new HashMap<>();
                    map.put("device", null);
                    map.put("name", name);
                    map.put("mac", mac);
                    if (!mScanDeviceLists.containsKey(name + ":" + mac)) {
                        mScanDeviceLists.put(name + ":" + mac, map);
                    }
                }
            }
        };
        bluetoothAdapter.startLeScan(adapterLeScanCallback);
        // The result is delivered once, after pauseTime, whether or not anything was found; with
        // no match the map is empty.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bluetoothAdapter.stopLeScan(adapterLeScanCallback);
                if (scanCallback != null) {
                    scanCallback.onScanResult(mScanDeviceLists);
                }
            }
        }, pauseTime);
    }

    /**
     * Scans until a device matches both deviceName and the exact deviceMac, then hands it to
     * PaceManager. The connection outcome arrives later through mConnectListener.
     */
    @Override
    public void connectDevice(MMBleGattCallback mmBleGattCallback, IScanCallback iScanCallback, final Activity mActivity, View view) {
        this.callback = mmBleGattCallback;
        this.mIScanCallback = iScanCallback;
        bleState = 1;
        final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        final BluetoothAdapter.LeScanCallback adapterLeScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                // The bleState != 2 test lets only the first matching result act; later reports
                // for the same device are ignored.
                if (device.getName() != null && device.getName().contains(deviceName) &&
                        device.getAddress().equals(deviceMac) && bleState != 2) {
                    bleState = 2;
                    // Wraps the Android device for the library, then stops the library's own scan
                    // and this adapter scan. stopLeScan(this) passes the same callback object that
                    // started the scan.
                    PaceManager.getInstance().setDevice(new PaceDevice(device));
                    PaceManager.getInstance().stopScan();
                    bluetoothAdapter.stopLeScan(this);
                }
            }
        };
        bluetoothAdapter.startLeScan(adapterLeScanCallback);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                bluetoothAdapter.stopLeScan(adapterLeScanCallback);
                // A match moves bleState to 2 and stopScanBluetooth moves it to 0, so failure is
                // reported only if the device was never matched and no stop was asked for. For
                // example, a device that is never seen within 15 s gives one onConnectFailure,
                // provided a callback is stored.
                if (bleState == 1 && callback != null) {
                    callback.onConnectFailure(null);
                }
            }
        };
        mainHandler.removeCallbacks(runnable);
        // Stops the scan after 15 s even if the device was never seen, and then tells the
        // connection callback of the failure. If it was already stopped on a match, this stops it
        // a second time.
        mainHandler.postDelayed(runnable, 15000);
    }

    @Override
    public void stopScanBluetooth() {
        bleState = 0;
        BleLog.e(TAG, "stopScanBluetooth 1 ");
    }

    @Override
    public void closeBluetoothGatt() {
        super.closeBluetoothGatt();
        PaceManager.getInstance().disconnect();
        bleState = 1;
    }

    // current UTC offset in seconds, including daylight saving time
    public static int getTimeZoneOffset() {
        Calendar cal = Calendar.getInstance();
        int zoneOffset = cal.get(Calendar.ZONE_OFFSET);
        int dstOffset = cal.get(Calendar.DST_OFFSET);
        // Both fields are in milliseconds. For example, a 3,600,000 zone offset plus a 3,600,000
        // DST offset gives 7200 seconds; a zone west of UTC gives a negative result.
        return (zoneOffset + dstOffset) / 1000;
    }

    /**
     * These totals restart at each getData call, which adds the sync's values onto them.
     */
    private int steps = 0;
    private int distance = 0;
    private int cal = 0;

    /**
     * Starts one time sync and four reads, all asynchronous, so their callbacks can run in any
     * order after this returns. Only the exercise and heart-rate callbacks send to
     * mIDeviceCallback, and the step value they send is whatever steps holds when they run.
     */
    public void getData() {
        steps = 0;
        distance = 0;
        cal = 0;

        // Sends the current time as epoch seconds, cast to int, together with the offset from
        // getTimeZoneOffset.
        Future<Void> future = PaceManager.getInstance().getProtocal().syncTime((int) (System.currentTimeMillis() / 1000), getTimeZoneOffset());
        future.setFailCallback(new FailCallback() {
            @Override
            public void onFail(Throwable throwable) {

            }
        });
        future.setSuccessCallback(new SuccessCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {

            }
        });
        // Covers the last 24 hours, 86,400,000 ms before now. Both ends are turned into epoch
        // seconds for the range queries below.
        long startMillis = System.currentTimeMillis() - 24 * 60 * 60 * 1000;
        long currentMillis = System.currentTimeMillis();
        Future<StepsResult> stepsFuture = PaceManager.getInstance().getProtocal().getSteps();
        stepsFuture.setFailCallback(new FailCallback() {
            @Override
            public void onFail(Throwable throwable) {
            }
        });
        stepsFuture.setSuccessCallback(new SuccessCallback<StepsResult>() {
            @Override
            public void onSuccess(StepsResult stepsResult) {
                // Adds to the count that getData restarted, so each sync reports its own total.
                steps = steps + stepsResult.getStepCount();
            }
        });

        Future<List<ExerciseRecord>> listFuture = PaceManager.getInstance().getProtocal().getExerciseRecords((int) (startMillis / 1000), (int) (currentMillis / 1000), 0, new IPaceProtocal.ProgressListener() {
            @Override
            public void onProgress(int progress, int total) {
            }

            public void onEnd(int code) {
            }
        });
        listFuture.setFailCallback(new FailCallback() {
            @Override
            public void onFail(Throwable throwable) {
                boolean isTimeOut = throwable instanceof TimeoutException;
                // On failure the current totals are still sent with deviceType 1, so a step count
                // already received is reported. Distance and calorie keep the 0 that getData set,
                // because only the success path adds to them.
                JSONObject jsObj = new JSONObject();
                try {
                    jsObj.put("deviceType", 1);
                    jsObj.put("step", steps);
                    jsObj.put("calorie", cal);
                    jsObj.put("dist", distance);
                    // With no I/O hook called yet, mIDeviceCallback is null and the JSON is built
                    // and dropped.
                    if (mIDeviceCallback != null) {
                        mIDeviceCallback.onParseCallback(0, jsObj.toString(), true);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        listFuture.setSuccessCallback(new SuccessCallback<List<ExerciseRecord>>() {
            @Override
            public void onSuccess(List<ExerciseRecord> exerciseRecords) {
                // An empty record list still runs once, with no text, so the steps are reported.
                for (int i = 0; i < exerciseRecords.size() || i == 0; i++) {
                    // distance and energy values are read from the record's text form
                    String datils = i < exerciseRecords.size() ? exerciseRecords.get(i).toString() : "";
                    // A comma-separated piece that contains "distance" is read from index 10
                    // onward, and one that contains "energy" from index 8 onward, each trimmed and
                    // parsed. A remainder that is not an integer makes parseInt throw
                    // NumberFormatException, which the JSONException catch below does not cover.
                    String[] dtls = datils.split(",");
                    for (String dtl : dtls) {
                        if (dtl.contains("distance")) {
                            distance = distance + Integer.parseInt(dtl.substring(10, dtl.length()).trim());
                        } else if (dtl.contains("energy")) {
                            cal = cal + Integer.parseInt(dtl.substring(8, dtl.length()).trim());
                        }
                    }
                    // Sends one message per record, each carrying the totals so far, so the last
                    // message holds the full sum.
                    JSONObject jsObj = new JSONObject();
                    try {
                        jsObj.put("deviceType", 1);
                        jsObj.put("step", steps);
                        jsObj.put("calorie", cal);
                        jsObj.put("dist", distance);
                        if (mIDeviceCallback != null) {
                            mIDeviceCallback.onParseCallback(0, jsObj.toString(), true);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        Future<HeartRateResult> rawHeartRateFuture = PaceManager.getInstance().getProtocal().getHeartRateRaw((int) (startMillis / 1000), (int) (currentMillis / 1000), 0, new IPaceProtocal.ProgressListener() {
            @Override
            public void onProgress(int progress, int total) {
            }

            public void onEnd(int param) {
            }
        }).then(new ChainFunction<HeartRateResult, HeartRateResult>() {
            @Override
            public Future<HeartRateResult> onResult(HeartRateResult heartRateResult) throws Exception {
                // Turns a null or empty sample array into a failed future, so the success callback
                // only ever sees a non-empty array.
                if (heartRateResult == null || heartRateResult.getHeartRates() == null || heartRateResult.getHeartRates().length == 0) {
                    return Futures.failure(new RuntimeException("invalid result"));
                }
                return Futures.success(heartRateResult);
            }
        });
        rawHeartRateFuture.setFailCallback(new FailCallback() {
            @Override
            public void onFail(Throwable throwable) {
            }
        });
        rawHeartRateFuture.setSuccessCallback(new SuccessCallback<HeartRateResult>() {
            @Override
            public void onSuccess(HeartRateResult r) {
            }
        });

        // Uses the same 24-hour window and the same validation as the raw request; only this
        // result is sent on.
        Future<HeartRateResult> heartRateFuture = PaceManager.getInstance().getProtocal().getHeartRate((int) (startMillis / 1000), (int) (currentMillis / 1000), 0, new IPaceProtocal.ProgressListener() {
            @Override
            public void onProgress(int progress, int total) {
            }

            public void onEnd(int ecode) {
                BleLog.i(TAG, "onEnd: " + ecode);
            }
        }).then(new ChainFunction<HeartRateResult, HeartRateResult>() {
            @Override
            public Future<HeartRateResult> onResult(HeartRateResult heartRateResult) throws Exception {
                if (heartRateResult == null || heartRateResult.getHeartRates() == null || heartRateResult.getHeartRates().length == 0) {
                    return Futures.failure(new RuntimeException("invalid result"));
                }
                return Futures.success(heartRateResult);
            }
        });
        heartRateFuture.setFailCallback(new FailCallback() {
            @Override
            public void onFail(Throwable throwable) {
            }
        });
        heartRateFuture.setSuccessCallback(new SuccessCallback<HeartRateResult>() {
            @Override
            public void onSuccess(HeartRateResult r1) {
                int[] value = r1.getHeartRates();
                // running average of the non-zero samples, starting from 68
                int hearte = 68;
                // For example, samples 70, 0, 80 give: 68 becomes (70+68)/2 = 69, the 0 is
                // skipped, then (80+69)/2 = 74 by integer division. Each later sample weighs as
                // much as all earlier ones together.
                for (int i = 0; i < value.length; i++) {
                    if (value[i] != 0) {
                        hearte = (value[i] + hearte) / 2;
                    }
                }

                try {
                    JSONObject jsObj = new JSONObject();
                    // Heart rate goes out as its own message with deviceType 8, apart from the
                    // deviceType 1 activity totals.
                    jsObj.put("deviceType", 8);
                    jsObj.put("HeartRate", hearte);
                    if (mIDeviceCallback != null) {
                        mIDeviceCallback.onParseCallback(0, jsObj.toString(), true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

}
