/*
 * Adapts a wearable to the app's DeviceInfo contract by driving the SDK singleton for connecting
 * and reading data, instead of using raw GATT calls. The constructor configures and initializes
 * the SDK and registers mConnectListener. connectDevice scans for the stored name and MAC, hands
 * the matching device to the SDK, and relays the SDK's connection events to the MMBleGattCallback
 * it stored. On each connection, getData syncs the clock and issues history requests; their
 * callbacks build JSON readings for the most recently stored IDeviceCallback. The GATT-style
 * overrides only record that callback, so one of them must run before readings can be delivered.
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

import com.alvalin.b.b.a_2;
import com.alvalin.b.c.b_2;
import com.alvalin.future.c_2;
import com.alvalin.future.d_2;
import com.alvalin.future.e_2;
import com.alvalin.future.g_2;
import com.alvalin.protocal.IPaceProtocal;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device adapter that drives the com.alvalin SDK singleton instead of raw GATT calls. Readings
 * come back as JSON strings through mIDeviceCallback.onParseCallback, with deviceType 1 for steps,
 * 8 for heart rate and 2 for sleep.
 */
public class ZhenshiSportSdkInfo extends DeviceInfo {

    private final String TAG = ZhenshiSportSdkInfo.class.getSimpleName();
    /**
     * Substring that advertised names must contain to pass either scan filter; the constructor
     * also pushes this default to the superclass.
     */
    private String deviceName = "Alvalin";
    /**
     * Target MAC that connectDevice compares with equals; the empty default matches no scanned
     * address, so setDevice or setDeviceMac has to run before connecting.
     */
    private String deviceMac = "";
    private final BluetoothManager bluetoothManager;
    /**
     * Set by connectDevice and null before that; every relay in mConnectListener and the connect
     * timeout checks it first.
     */
    private MMBleGattCallback callback;
    private int bleState = 0; //0: 停止扫描, 1: 正在扫描，准备连接  2：连接

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public ZhenshiSportSdkInfo(Context context, MMBluetooth mmBluetooth) {
        super(context,mmBluetooth);
        mContext = context;
        setDeviceName(deviceName);
        setDeviceMac(deviceMac);
        // Kept for its adapter, which each scan method fetches when it is called.
        bluetoothManager = (BluetoothManager) context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);


        /* SDK 参数配置 */
        com.alvalin.blecore.common.a_2 config = com.alvalin.a_2.o();
        // Settings go onto the SDK's shared config object before the singleton is initialized with
        // the application context below.
        config.i(-1);
        config.d(10000);
        config.h(5000);
        config.b(3);
        config.c(1000);
        config.f(3);
        config.g(1000);
        config.e(3);

        /* 初始化, 传入ApplicationContext() */
        com.alvalin.a_2.t().w(context.getApplicationContext());
        /* 设置协议实现 */
        com.alvalin.a_2.t().B(new com.alvalin.protocal.b_2());
        // Registering mConnectListener routes the singleton's connection events into this
        // instance's callback field.
        com.alvalin.a_2.t().z(mConnectListener);

    }

    /**
     * Maps SDK connection events onto MMBleGattCallback: failure, disconnect and hard-to-connect
     * all become onConnectFailure(null), while connecting and MTU changes are ignored.
     */
    private b_2 mConnectListener = new b_2() {
        @Override
        public void onConnecting() {
        }

        @Override
        public void onConnectFailure(a_2 error) {
            if (callback != null) {
                callback.onConnectFailure(null);
            }
        }

        @Override
        public void onConnected() {
            // Connection success (state 2) and services discovered (state 3) are reported
            // together, one straight after the other.
            if (callback != null) {
                callback.onConnectSuccess(null, 2);
                callback.onServicesDiscovered(null, 3);
            }
            // getData runs on each onConnected event and zeroes the running totals before issuing
            // its requests.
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

    @Override
    public void onServicesDiscovered(IDeviceCallback iDeviceCallback) {

        // Only the callback is stored; readings arrive later from getData's futures, and they go
        // to whichever callback any of these overrides stored last.
        mIDeviceCallback = iDeviceCallback;
    }

    @Override
    public void writeDataToCharacteristic(IDeviceCallback iDeviceCallback, byte[] bytes) {
        // The bytes go nowhere; like the other overrides here, this one only refreshes
        // mIDeviceCallback.
        mIDeviceCallback = iDeviceCallback;
    }

    @Override
    public void writeDataToDescriptor(IDeviceCallback iDeviceCallback, byte[] bytes) {
        mIDeviceCallback = iDeviceCallback;
    }

    @Override
    public void enableNotificationOfCharacteristic(IDeviceCallback iDeviceCallback) {
        mIDeviceCallback = iDeviceCallback;
    }

    @Override
    public void enableNotificationOfDescriptor(IDeviceCallback iDeviceCallback) {
        mIDeviceCallback = iDeviceCallback;
    }

    @Override
    public void readDataFromCharacteristic(IDeviceCallback iDeviceCallback) {
        mIDeviceCallback = iDeviceCallback;
    }

    @Override
    public void readDataFromDescriptor(IDeviceCallback iDeviceCallback) {
        mIDeviceCallback = iDeviceCallback;
    }

    /**
     * Running totals for the daily step reading, zeroed at the start of getData and added to by
     * its callbacks.
     */
    private int steps = 0;
    private int distance = 0;
    private int cal = 0;
    /**
     * Reads the array as a big-endian value, so {0x01, 0x02} gives 0x0102 = 258 and an empty array
     * gives 0. Four bytes with a high first bit give a negative int, and longer arrays fold back
     * into the low bits because Java masks int shift counts to five bits.
     */
    public int bytes2Int(byte[] bytes) {
        int value = 0;
        for (int i = 0; i < bytes.length; i++) {
            value |= (bytes[i] & 0xff) << (((bytes.length - 1) - i) * 8);
        }
        return value;
    }
    /**
     * Bound to the main looper, so the scan and connect timers run on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private IDeviceCallback mIDeviceCallback;

    private IScanCallback mIScanCallback;

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void scanBluetooth(final IScanCallback iScanCallback, long pauseTime) {
        mIScanCallback = iScanCallback;
        // Results are rebuilt for each scan and handed over once, after pauseTime milliseconds.
        mScanDeviceLists.clear();

        // Nothing in this method resets the flag; stopScanBluetooth, a match in connectDevice or
        // closeBluetoothGatt change it afterwards.
        bleState = 1;
        final BluetoothAdapter adapter = bluetoothManager.getAdapter();

        final BluetoothAdapter.LeScanCallback mAdapter = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice bluetoothDevice, int i, byte[] bytes) {
                // The name filter is a substring match on deviceName, which is "Alvalin" until
                // setDevice or setDeviceName changes it.
                if (bluetoothDevice.getName() != null && bluetoothDevice.getName().contains(deviceName)) {
                    String deviceName = bluetoothDevice.getName();
                    String mac = bluetoothDevice.getAddress();
                    // Each entry carries a null device, so consumers get only the name and MAC;
                    // connecting later scans again for the actual BluetoothDevice.
                    HashMap mScanDeviceList = new HashMap<String, Object>();
                    mScanDeviceList.put("device",null);
                    mScanDeviceList.put("name", deviceName);
                    mScanDeviceList.put("mac", mac);

                    // The key joins name and MAC, so repeated advertisements from one device keep
                    // only the first entry.
                    if (!mScanDeviceLists.containsKey(deviceName + ":" + mac)) {
                        mScanDeviceLists.put(deviceName + ":" + mac, mScanDeviceList);
                    }
                }


            }
        };

        adapter.startLeScan(mAdapter);

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.stopLeScan(mAdapter);

                // The map is delivered even when empty; with a null callback the scan simply ends.
                if (iScanCallback != null)
                    iScanCallback.onScanResult(mScanDeviceLists);
            }
        }, pauseTime);

    }

    @Override
    public void stopScanBluetooth() {
        // Only the state flag is reset; a scan started by scanBluetooth or connectDevice still
        // ends on its own timer. Setting 0 also stops connectDevice's timeout from reporting
        // failure.
        bleState = 0;
        BleLog.e(TAG,"stopScanBluetooth 1 ");
    }

    @Override
    public String parse(int i, String s) {


        // Readings are built in getData and pushed through onParseCallback, so raw-string parsing
        // yields null here.
        return null;
    }

    @Override
    public void closeBluetoothGatt() {
        // The superclass close runs before the SDK singleton is told to disconnect; bleState is
        // then left at 1.
        super.closeBluetoothGatt();
        /* 断开连接 */
        com.alvalin.a_2.t().n();
        bleState = 1;
    }

    @Override
    public void setDeviceMac(String deviceMac) {
        super.setDeviceMac(deviceMac);
        // The local copy is what connectDevice's filter compares against with equals.
        this.deviceMac = deviceMac;
    }

    @Override
    public void setDeviceName(String deviceName) {
        super.setDeviceName(deviceName);
        // The local copy drives both scan filters as a substring test, so an empty name would let
        // any named device through.
        this.deviceName = deviceName;
    }

    private Context mContext;

    @Override
    public void setDevice(String deviceName, String deviceMac) {
        // Name and MAC reach the superclass here and again through the overrides, which also
        // update the local filter copies.
        super.setDevice(deviceName, deviceMac);
        BleLog.e(TAG,"deviceName   "+deviceName);
        BleLog.e(TAG,"deviceMac  "+deviceMac);
        setDeviceName(deviceName);
        setDeviceMac(deviceMac);
    }


    @Override
    public void connectDevice(MMBleGattCallback mmBleGattCallback, IScanCallback iScanCallback, Activity QN_BindActicity, View mQN_BindView) {
        // Both callbacks are stored first, so the timeout and the relayed connection events can
        // reach them.
        this.callback = mmBleGattCallback;
        this.mIScanCallback = iScanCallback;
        // State 1 is what the timeout checks to decide whether the search failed.
        bleState = 1;

        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        final BluetoothAdapter.LeScanCallback mAdapter = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice bluetoothDevice, int i, byte[] bytes) {
                // A device must contain the name substring and match the stored MAC exactly.
                if (bluetoothDevice.getName() != null && bluetoothDevice.getName().contains(deviceName) && bluetoothDevice.getAddress().equals(deviceMac)) {
                    // Moving to state 2 makes the hand-off run once, even if the device advertises
                    // again before the scan stops.
                    if (bleState != 2) {
                        bleState = 2;
                        /* 扫描到目标设备时连接 */
                        com.alvalin.a_2.t().A(new com.alvalin.b.d.a_2(bluetoothDevice));
                        com.alvalin.a_2.t().p();
                        // The scan stops from inside its own callback once the device is handed to
                        // the SDK, so the 15-second timer later finds state 2 and reports no
                        // failure.
                        adapter.stopLeScan(this);

                    }
                }
            }
        };
        adapter.startLeScan(mAdapter);
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                adapter.stopLeScan(mAdapter);
                // Only state 1 counts as failure: state 2 means the device was matched, and state
                // 0 means stopScanBluetooth ran in the meantime.
                if (bleState == 1 && callback != null) {
                    callback.onConnectFailure(null);
                }
            }
        };
        mainHandler.removeCallbacks(runnable);
        // The scan ends after 15 seconds whether or not the device was found; if it wasn't, the
        // connection callback is told of the failure.
        mainHandler.postDelayed(runnable, 15000);

    }

    /**
     * Returns the zone offset plus the daylight-saving offset in seconds; UTC+8 without DST gives
     * 28800000 ms / 1000 = 28800.
     */
    public static int getTimeZoneOffset() {
        final Calendar instance = Calendar.getInstance();
        return (instance.get(Calendar.ZONE_OFFSET) + instance.get(Calendar.DST_OFFSET)) / 1000;
    }

    public void getData() {
        steps = 0;
        distance = 0;
        cal = 0;
        // The clock sync sends the current time in whole seconds together with that offset.
        d_2<Void> syncTimeFuture = com.alvalin.a_2.t().v().b((int) (System.currentTimeMillis() / 1000), getTimeZoneOffset());

        syncTimeFuture.c(new com.alvalin.future.b_2() {
            @Override
            public void onFail(Throwable throwable) {
            }
        });

        syncTimeFuture.d(new g_2<Void>() {
            @Override
            public void onSuccess(Void result) {
            }
        });
        /* 构造开始结束时间待使用 */
        long start = System.currentTimeMillis() - 86400000;
        // The request window covers the last 24 hours (86400000 ms) up to now; both ends are
        // divided down to seconds before they reach the SDK.
        long end = System.currentTimeMillis();
        d_2<com.alvalin.protocal.c.a.b_2> futureSteps = com.alvalin.a_2.t().v().g();

        futureSteps.c(new com.alvalin.future.b_2() {
            @Override
            public void onFail(Throwable throwable) {

            }
        });

        futureSteps.d(new g_2<com.alvalin.protocal.c.a.b_2>() {
            @Override
            public void onSuccess(com.alvalin.protocal.c.a.b_2 stepRecord) {
                // steps, distance and cal restart at each getData call, so each sync reports its own
                // totals.
                steps = steps + stepRecord.a();
            }
        });

        // Run-history records over the window. This success handler emits the deviceType 1
        // reading, using whatever steps holds when it runs, which is 0 if the step future has not
        // completed yet.
        d_2<List<com.alvalin.protocal.c.b.g_2>> feture = com.alvalin.a_2.t().v().i((int) (start / 1000), (int) (end / 1000), 0, new IPaceProtocal.d_2() {
            @Override
            public void onProgress(int count, int progress) {
                BleLog.i(TAG, "\u6b63\u5728\u83b7\u53d6\u8dd1\u6b65\u5386\u53f2\u8bb0\u5f55: " + progress + "/" + count);
            }

            public void onEnd(int code) {
            }
        });

            /* 添加回调 */
        feture.c(new com.alvalin.future.b_2() {
            @Override
            public void onFail(Throwable e) {
                if (e instanceof TimeoutException) {
                } else {
                }
            }
        });
        feture.d(new g_2<List<com.alvalin.protocal.c.b.g_2>>() {
            @Override
            public void onSuccess(List<com.alvalin.protocal.c.b.g_2> records) {

                // A record counts only if its toString contains today's date as yyyy-MM-dd in the
                // default time zone. Entries from yesterday that still fall inside the 24-hour
                // window are therefore skipped.
                for (int i = 0;i < records.size();i++){
                    String recod = records.get(i).toString();
                    String[] datas = recod.split(",");
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                    Date curDate = new Date(System.currentTimeMillis());
                    String str = formatter.format(curDate);

                    if (recod.contains(str)) {
                        for (String data : datas) {
                            if (data.contains("distance")) {
                                // Distance is read from index 10 of the comma-split token and
                                // trimmed, and energy from index 8. A remainder that is not an
                                // integer throws NumberFormatException out of onSuccess, and then
                                // no reading is sent.
                                int dista = Integer.parseInt(data.substring(10, data.length()).trim());
                                distance = distance + dista;
                            }else if (data.contains("energy")) {
                                int calInt = Integer.parseInt(data.substring(8, data.length()).trim());
                                cal = cal + calInt;
                            }
                        }
                    }
                }
                // The reading is sent even when no record matched; distance and calorie are then
                // 0.
                JSONObject json = new JSONObject();
                try {
                    json.put("deviceType", 1);
                    json.put("step", steps);
                    json.put("calorie", cal);
                    json.put("dist", distance);
                    if (mIDeviceCallback!=null)
                        mIDeviceCallback.onParseCallback(0,json.toString(),true);
                } catch (JSONException e) {

                    e.printStackTrace();
                }
            }
        });
        // Bounds in seconds, shared by the sample, heart-rate and sleep requests.
        int startTime  = (int) (start / 1000l);
        int endTime  = (int) (end / 1000l);
        // The continuation returns a failed future for a null record or a null or empty sample
        // array, and passes any other record on unchanged.
        d_2<com.alvalin.protocal.c.a.a_2> stepratef = com.alvalin.a_2.t().v().c(startTime, endTime, 0, new IPaceProtocal.d_2() {

            @Override
            public void onProgress(int all, int progress) {

            }

            public void onEnd(int code) {

            }
        }).a(new c_2<com.alvalin.protocal.c.a.a_2, com.alvalin.protocal.c.a.a_2>() {
            @Override
            public d_2<com.alvalin.protocal.c.a.a_2> onResult(com.alvalin.protocal.c.a.a_2 input) throws Exception {
                if (input != null && input.a() != null && input.a().length != 0) {
                    return e_2.b(input);
                } else {
                    return e_2.a(new RuntimeException("invalid result"));
                }
            }
        });
        stepratef.c(new com.alvalin.future.b_2() {
            @Override
            public void onFail(Throwable throwable) {

            }
        });
        stepratef.d(new g_2<com.alvalin.protocal.c.a.a_2>() {
            @Override
            public void onSuccess(com.alvalin.protocal.c.a.a_2 sampleRecord) {
            }
        });

        d_2<Integer> bvaaatf = com.alvalin.a_2.t().v().j();
        bvaaatf.c(new com.alvalin.future.b_2() {
            @Override
            public void onFail(Throwable throwable) {

            }
        });
        bvaaatf.d(new g_2<Integer>() {
            @Override
            public void onSuccess(Integer integer) {

            }
        });

        d_2<com.alvalin.protocal.c.a.a_2> heartf = com.alvalin.a_2.t().v().d(startTime, endTime, 0, new IPaceProtocal.d_2() {
            @Override
            public void onProgress(int count, int progress) {

                BleLog.i(TAG, "\u6b63\u5728\u83b7\u53d6\u5fc3\u7387\u5386\u53f2\u8bb0\u5f55: " + progress + "/" + count);
            }

            public void onEnd(int code) {
                BleLog.i(TAG, "onEnd: " + code);
            }
        }).a(new c_2<com.alvalin.protocal.c.a.a_2, com.alvalin.protocal.c.a.a_2>() {
            @Override
            public d_2<com.alvalin.protocal.c.a.a_2> onResult(com.alvalin.protocal.c.a.a_2 input) throws Exception {
                // Same check as the sample request; the success handler below is attached to the
                // future that a() returns.
                if (input != null && input.a() != null && input.a().length != 0) {
                    return e_2.b(input);
                } else {
                    return e_2.a(new RuntimeException("invalid result"));
                }
            }
        });
        heartf.c(new com.alvalin.future.b_2() {
            @Override
            public void onFail(Throwable throwable) {
                BleLog.i(TAG, "\u83b7\u53d6\u5fc3\u7387\u5386\u53f2\u8bb0\u5f55\u5931\u8d25: " + throwable.toString());
            }
        });

        heartf.d(new g_2<com.alvalin.protocal.c.a.a_2>() {
            @Override
            public void onSuccess(com.alvalin.protocal.c.a.a_2 sampleRecord) {


                final int[] values = sampleRecord.a();
                // The value starts at 68 and moves halfway toward each non-zero sample in turn, so
                // later samples weigh most. With integer division, {70, 0, 80} gives (68+70)/2 =
                // 69, then (69+80)/2 = 74; all-zero samples leave 68.
                int heartrate = 68;
                for (int i = 0; i < values.length; i++) {
                    int v = values[i];
                    if (v != 0) {
                        heartrate = (heartrate + v)/2;
                    }
                }
                try {
                    JSONObject json = new JSONObject();
                    json.put("deviceType", 8);
                    json.put("HeartRate", heartrate);
                    if (mIDeviceCallback!=null)
                        mIDeviceCallback.onParseCallback(0, json.toString(), true);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        // Unlike the two requests above, the sleep future is used without a validating
        // continuation, so onSuccess gets the record as the SDK delivers it.
        d_2<com.alvalin.protocal.c.a.a_2> sleepFuture = com.alvalin.a_2.t().v().a(startTime, endTime, 0, new IPaceProtocal.d_2() {
            @Override
            public void onProgress(int all, int progress) {
            }

            public void onEnd(int code) {

                BleLog.i(TAG, "onEnd: " + code);
            }
        });
        sleepFuture.c(new com.alvalin.future.b_2() {
            @Override
            public void onFail(Throwable throwable) {

            }
        });
        sleepFuture.d(new g_2<com.alvalin.protocal.c.a.a_2>() {
            @Override
            public void onSuccess(com.alvalin.protocal.c.a.a_2 sampleRecord) {
                BleLog.i(TAG, "\u83b7\u53d6\u7761\u7720\u5386\u53f2\u8bb0\u5f55\u6210\u529f: " + sampleRecord);
                int s = 0;
                int e = -1;

                int deep = 0;
                int light = 0;
                long durationStart = 0;
                boolean isFind = false;

                final int[] values = sampleRecord.a();
                long baseTime = sampleRecord.b();
                // Each sample is one 60-second slot counted from baseTime in seconds. s and e mark
                // the first and last non-zero slots; 1 counts as light sleep and 2 as deep sleep.
                for (int i = 0; i < values.length; i++) {
                    int v = values[i];
                    if (v !=  0) {
                        if (!isFind) {
                            durationStart = baseTime + i * 60;
                            s = i;
                            isFind = true;
                        }
                        if (v == 1) {
                            light = light + 60;
                        } else if (v == 2) {
                            deep = deep + 60;
                        }
                        e = i;
                    }
                }
                // With {0,1,3,2} and baseTime B, s=1 and e=3, so light=60, deep=60, duration=180,
                // takeOff=60, start_at=(B+60)*1000 and end_at=(B+240)*1000, the end of the last
                // slot. If every slot is zero, start_at is 0, end_at is B*1000 and duration is 0.
                long durationEnd = baseTime + (e + 1) * 60;
                JSONObject json = new JSONObject();
                try {
                    json.put("deviceType", 2);
                    json.put("deepSleep", deep);
                    json.put("lightSleep", light);
                    json.put("effectDuration", deep + light);
                    // Zero slots between s and e, and non-zero slots other than 1 or 2, make up
                    // the part of the span not spent asleep, which is reported as takeOff.
                    int wakeUp = (e - s + 1) * 60 - deep - light;
                    json.put("duration", (e - s + 1) * 60);
                    json.put("takeOff", wakeUp);
                    // Times are converted from seconds to milliseconds for the JSON.
                    json.put("start_at", durationStart * 1000);
                    json.put("end_at", durationEnd * 1000);
                    if (mIDeviceCallback!=null)
                        mIDeviceCallback.onParseCallback(0,json.toString(),true);

                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }
}
