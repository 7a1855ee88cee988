/*
 * Singleton that owns the BLE client and routes all device traffic. A connect goes through
 * connectDeviceWithType, and its ConnectResponseHandler later calls enableNotify. From then on
 * each notification is turned into an operation name and dispatched, either to an SDK handler
 * through operateRouter and infoCache or to a protocol operator paired with a listener field that
 * the read methods set beforehand. Command methods store their inputs in infoStore or infoCache,
 * then call the matching routed handler against the current deviceAddress. getInstance must run
 * first, because it fills the static stores and the client that every other method uses.
 */
package app.ble;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.veepoo.protocol.operate.g_2;
import com.veepoo.protocol.operate.i;
import com.veepoo.protocol.operate.j;
import com.veepoo.protocol.operate.l;
import com.veepoo.protocol.operate.p;
import com.veepoo.protocol.operate.r;
import com.veepoo.protocol.operate.s;

import app.ble.callback.ConnectStateListener;
import app.ble.operate.SleepDataOperate;
import app.ble.operate.HeartRateSetting;
import app.ble.operate.SportModelOperate;
import app.ble.operate.SportOperate;
import app.ble.operate.SportListener;
import app.ble.operate.HeartRateType;
import app.ble.operate.MeasureOperate;
import app.ble.operate.HrvOperate;
import app.ble.operate.BatteryOperate;
import app.ble.operate.PersonInfoOperate;
import app.ble.operate.AlarmInfo;
import app.ble.operate.AlarmOperate;
import app.ble.bean.SdkInfo;
import app.ble.bean.PersonInfoBean;
import app.ble.param.SleepParam;
import app.ble.param.ParamObject;
import app.ble.util.UploadTask;
import app.ble.util.Logger;
import app.ble.util.DataStore;
import app.ble.util.BytesUtil;
import app.ble.constant.ByteUtil;
import app.ble.constant.Constants;
import app.ble.store.InfoStore;
import app.ble.store.SettingStore;
import app.ble.callback.OperateCallback;
import app.ble.callback.ResponseCallback;
import app.ble.callback.ReadCallback;
import app.ble.callback.MeasureListener;
import app.ble.callback.ActionCallback;
import app.ble.callback.NotifyListener;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class DeviceManager {
    /**
     * Holds the listeners and settings handed in by doVerifyPassword, readCurrentSport and
     * syncPersonInfo, and receives SDK notification bytes from dispatchOperate together with the
     * routed handler.
     */
    final InfoCache infoCache = new InfoCache();
    /**
     * Set from the first getInstance call and null before it, so the static helpers only work
     * after getInstance has run.
     */
    public static Context appContext;
    static InfoStore infoStore;
    private static com.inuker.bluetooth.library.a_2 bleClient;
    static SettingStore settingStore;
    /**
     * volatile so the unsynchronized first check in getInstance sees the latest assignment.
     */
    private static volatile DeviceManager instance;
    static DataStore storage;
    /**
     * Maps operation names to BaseBleHandler instances; getInstance initialises it with the
     * application context.
     */
    static OperateRouter operateRouter = new OperateRouter();
    /**
     * Overwritten by connectDeviceWithType and enableNotify; every command method targets whatever
     * address it last held.
     */
    String deviceAddress;
    /**
     * Each operator below is paired with the listener field of the same topic further down;
     * dispatchOperate passes raw bytes to an operator only while its listener is non-null.
     */
    p sleepOperator = new p();
    j batteryOperator = new j();
    i alarmOperator = new i();
    s sportOperator = new s();
    r sportModelOperator = new r();
    g_2 hrvOperator = new g_2();

    /**
     * Optional; when set, it gets every raw notification before the bytes are dispatched.
     */
    NotifyListener notifyListener;
    SleepDataOperate sleepListener;
    BatteryOperate batteryListener;
    AlarmOperate alarmListener;
    SportListener sportListener;
    SportModelOperate sportModelListener;
    HrvOperate hrvListener;

    /**
     * Set by ConnectResponseHandler on each successful connect; while it is true, uploadSdkInfo
     * returns without uploading.
     */
    boolean ready = false;

    /**
     * Picks the consumer by operation name. Names the SDK recognises go to infoCache with their
     * routed handler; the listed names go to their operator only if the listener is registered.
     * Any other name, or a null listener, drops the data silently. Example: "read_battery_sleep"
     * with sleepListener null returns at once.
     */
    private void dispatchOperate(String operate, byte[] value) {
        if (ByteUtil.isSdkOperate(operate)) {
            BaseBleHandler handler = operateRouter.getHandler(operate);
            infoCache.handleOperate(operate, value, handler);
        } else if (operate.equals("read_battery_sleep")) {
            if (sleepListener == null) return;
            sleepOperator.r(value, sleepListener);
        } else if (operate.equals("read_battery_original")) {
            if (batteryListener == null) return;
            batteryOperator.w(value, batteryListener);
        } else if (operate.equals("multi_alarm_oprate")) {
            if (alarmListener == null) return;
            alarmOperator.n(deviceAddress, appContext, alarmListener, value);
        } else if (operate.equals("sport_model_origin_oprate")) {
            if (sportListener == null) return;
            sportOperator.d(value, sportListener);
        } else if (operate.equals("sport_model_origin_oprate")) {
            if (sportModelListener == null) return;
            sportModelOperator.d(value, sportModelListener);
        } else if (operate.equals("hrv_origan_oprate")) {
            if (hrvListener == null) return;
            hrvOperator.d(value, hrvListener);
        }
    }

    public static DeviceManager getInstance(Context context) {
        // The application context is stored so the singleton does not hold on to the caller's
        // context; a null argument throws here.
        context = context.getApplicationContext();
        if (instance == null) {
            synchronized (DeviceManager.class) {
                if (instance == null) {
                    // Statics are filled under the lock in this order because DataStore needs
                    // settingStore, and initSdkInfo needs appContext and infoStore.
                    appContext = context;
                    instance = new DeviceManager();
                    infoStore = InfoStore.getInstance(appContext);
                    settingStore = SettingStore.getInstance(appContext);
                    storage = new DataStore(settingStore, appContext);
                    bleClient = new com.inuker.bluetooth.library.a_2(context);
                    operateRouter.init(context);
                    initSdkInfo();
                }
            }
        }
        return instance;
    }

    /**
     * Looks the store up again through its own getInstance instead of using the static
     * settingStore field.
     */
    private SettingStore getSettingStore() {
        return SettingStore.getInstance(appContext);
    }

    /**
     * Reads the package name, label and version name, saves them to infoStore and returns them as
     * a map. If a package lookup throws, the trace is printed and the map comes back empty, since
     * every put happens after both lookups.
     */
    private static Map<String, String> collectAppInfo(Context context) {
        Map<String, String> infos = new HashMap<String, String>();
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            String versionName = packageInfo.versionName;
            String appName = packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)).toString();
            infos.put("AppPackageName", packageName);
            infos.put("AppName", appName);
            infos.put("AppVersion", versionName);
            infoStore.saveAppInfo(packageName, appName, versionName);
            Logger.log("appPackageName=" + packageName + ",appName=" + appName
                    + ",appVersion=" + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return infos;
    }

    /**
     * Saves app info, device model, OS release and API level as strings, plus a fixed SDK version
     * string; it needs infoStore already set.
     */
    private static void initSdkInfo() {
        collectAppInfo(appContext);
        infoStore.savePhoneInfo(Build.MODEL + "",
                Build.VERSION.RELEASE + "", Build.VERSION.SDK_INT + "");
        infoStore.saveSdkVersion("1.2.2");
    }

    /**
     * Subscribes to the notify characteristic of mac and records mac as the current device. Each
     * notification goes to notifyListener first, then to dispatchOperate; a password-confirm reply
     * also triggers uploadSdkInfo. The subscription result reaches callback.notifyState, and only
     * status 0 is logged as success.
     */
    final void enableNotify(final String mac, final ActionCallback callback) {
        deviceAddress = mac;
        bleClient.d(mac, Constants.serviceUuid, Constants.notifyUuid, new com.inuker.bluetooth.library.j.k.c_2() {
            @Override
            public void a(UUID service, UUID character, byte[] value) {
                if (notifyListener != null) {
                    notifyListener.onNotify(service, character, value);
                }
                String operate = ByteUtil.getOperate(Constants.notifyUuid, value);
                com.inuker.bluetooth.library.m.a_2.d("onNotify,operate=" + operate + ",value=" + BytesUtil.bytesToHex(value));
                dispatchOperate(operate, value);

                // Checked after dispatch, so the routed SDK handler sees the confirm bytes before
                // the upload parses them.
                if (operate.equals("pwd_comfirm_oprate")) {
                    uploadSdkInfo(value);
                }
            }

            @Override
            public void onResponse(int status) {
                callback.notifyState(status);
                if (status == 0) {
                    com.inuker.bluetooth.library.m.a_2.d("onNotify,onResponse,success");
                }
            }
        });
    }

    /**
     * Builds SdkInfo from the confirm bytes and uploads it with the user id, address and app info
     * on a new thread. collectAppInfo runs before the ready check, so app info is saved even when
     * nothing is uploaded. Only a response code from 200 to 300 inclusive stores the result text.
     */
    private void uploadSdkInfo(final byte[] value) {
        final String userId = settingStore.getUserId();
        SdkInfo sdkInfo = new l().l(value);
        final Map<String, String> appInfos = collectAppInfo(appContext);
        if (ready) return;
        // 全零版本号不上传
        if (sdkInfo != null && !sdkInfo.getDeviceVersion().equals("00.00.00.00") && !sdkInfo.getFirmwareVersion().equals("00.00.00")) {
            final SdkInfo info = sdkInfo;
            // deviceAddress is read when the thread runs, not when it is created, so a connect to
            // another device in between changes the address sent.
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    UploadTask task = new UploadTask();
                    task.upload(info, userId, deviceAddress, appInfos, new ResponseCallback() {
                        @Override
                        public void onResult(int responseCode, String result) {
                            Logger.log("连接成功，updateSdkInfo responseCode=" + responseCode);
                            if (200 <= responseCode && responseCode <= 300) {
                                Logger.log("连接成功，信息上传成功");
                                infoStore.saveUploadResult(result);
                            }
                        }
                    });
                }
            });
            th.start();
        }
    }


    /**
     * Verifies with a null ParamObject, then refreshes the InfoStore singleton.
     */
    public void verifyPassword(OperateCallback callback, AlarmInfo alarmInfo, MeasureOperate measureOperate, HeartRateSetting hrWarning, HeartRateType hrType, String password, boolean synData) {
        Logger.log("**调用密码验证");
        doVerifyPassword(callback, alarmInfo, measureOperate, hrWarning, hrType, password, synData, null);
        InfoStore.getInstance(appContext).refresh();
    }

    public void doVerifyPassword(OperateCallback callback, AlarmInfo alarmInfo, MeasureOperate measureOperate, HeartRateSetting hrWarning, HeartRateType hrType, String password, boolean synData, ParamObject paramObject) {
        // Only lengths above four are rejected, so shorter strings, including an empty one, pass;
        // a null password throws NullPointerException here.
        if (password.length() > 4) {
            throw new IllegalArgumentException("密码的长度应该是4位数字");
        } else {
            // The password and the four settings are stored before the confirm handler is
            // notified, so they are in place when the reply is dispatched.
            infoStore.savePassword(password);
            infoCache.setAlarmInfo(alarmInfo);
            infoCache.setMeasureOperate(measureOperate);
            infoCache.setHeartRateSetting(hrWarning);
            infoCache.setHeartRateType(hrType);
            operateRouter.getHandler("pwd_comfirm_oprate").onNotify(bleClient, deviceAddress, callback, password, synData, paramObject);
        }
    }


    public void connectDevice(String mac, ConnectStateListener connectStateListener, ActionCallback callback) {
        connectDeviceWithType(mac, "none", connectStateListener, callback);
    }

    /**
     * Synchronized so concurrent connect calls can't interleave the address update with the state
     * check.
     */
    synchronized public void connectDeviceWithType(String mac, final String deviceType, final ConnectStateListener connectStateListener, final ActionCallback callback) {
        // Updated even when the method then returns early because the client reports state 2 for
        // mac; in that case neither listener nor callback is invoked.
        deviceAddress = mac;
        boolean isConnected = bleClient.h(mac) == 2;
        if (isConnected) {
            Logger.log("connectDevice,have connected");
            return;
        }
        com.inuker.bluetooth.library.j.i.a_2.b_2 builder = new com.inuker.bluetooth.library.j.i.a_2.b_2();
        // Fixed option values; the built options and a new ConnectResponseHandler carry the rest
        // of the connect flow.
        builder.f(3);
        builder.g(30000);
        builder.h(3);
        builder.i(20000);
        com.inuker.bluetooth.library.j.i.a_2 options = builder.e();
        Logger.log("connectDevice,connect");
        bleClient.e(mac, options, new ConnectResponseHandler(this, deviceType, mac, callback, connectStateListener));
        // Runs right after the connect request is issued, before its result arrives.
        infoStore.refresh();
    }

    public void disconnectWatch(OperateCallback callback) {
        Logger.log("**调用断开手表");
        // The disconnect is requested first, then the handler routed under the language operation
        // runs its onDisconnect hook with callback.
        bleClient.disconnect(deviceAddress);
        operateRouter.getHandler("change_watch_language_oprate").onDisconnect(bleClient, deviceAddress, callback);
    }

    public void readSleepData(OperateCallback callback, SleepDataOperate sleepDataListener, SleepParam sleepParam) {
        Logger.log("**调用读取睡眠数据");
        // Must be set before the read starts, because replies reach sleepOperator through
        // dispatchOperate only while sleepListener is non-null.
        sleepListener = sleepDataListener;
        sleepOperator.y(bleClient, deviceAddress, callback, sleepParam);
    }

    public void readSleepDataWithParams(OperateCallback callback, SleepDataOperate sleepDataListener, int day, int getOffLineHealthData) {
        // Example: day 0 with flag 1 becomes new SleepParam(0, true, 1).
        readSleepData(callback, sleepDataListener, new SleepParam(day, true, getOffLineHealthData));
    }

    public void readCurrentSport(OperateCallback callback, SportOperate sportDataListener) {
        infoCache.setSportOperate(sportDataListener);
        // The stored sport-model flag picks both the route and the hook: onReadSportModel on the
        // sport-model route when true, otherwise onRead on the plain route.
        if (getSettingStore().isSportModel()) {
            Logger.log("**调用读取计步[运动模式]");
            operateRouter.getHandler("read_current_sport_sportmodel_oprate").onReadSportModel(bleClient, deviceAddress, callback);
        } else {
            Logger.log("**调用读取计步");
            operateRouter.getHandler("read_current_sport_oprate").onRead(bleClient, deviceAddress, callback);
        }
    }

    public void setMeasureListener(MeasureListener measureListener) {
        bleClient.g(measureListener);
    }

    public void writeData(String value, ReadCallback readCallback) {
        bleClient.f(value, readCallback);
    }

    /**
     * Scans with a request built from fixed values and forwards only devices whose scan record
     * passes BytesUtil.isValidScanRecord. If that check throws, pass stays false and the device is
     * dropped. Start, stop and cancel events go straight to listener.
     */
    public void searchDevices(final com.inuker.bluetooth.library.l.l.b_2 listener) {
        com.inuker.bluetooth.library.l.g_2.b_2 builder = new com.inuker.bluetooth.library.l.g_2.b_2();
        builder.c(6000, 1);
        com.inuker.bluetooth.library.l.g_2 mSearchRequest = builder.a();
        bleClient.c(mSearchRequest, new com.inuker.bluetooth.library.l.l.b_2() {
            @Override
            public void onDeviceFounded(com.inuker.bluetooth.library.l.h device) {
                byte[] scanRecord = device.b();
                boolean pass = false;
                try {
                    pass = BytesUtil.isValidScanRecord(scanRecord);
                } catch (Exception e) {
                }
                if (pass) {
                    listener.onDeviceFounded(device);
                }
            }

            @Override
            public void onSearchStarted() {
                listener.onSearchStarted();
            }

            @Override
            public void onSearchStopped() {
                listener.onSearchStopped();
            }

            @Override
            public void onSearchCanceled() {
                listener.onSearchCanceled();
            }
        });
    }

    public void stopHeartRateTest(OperateCallback callback) {
        // Does nothing unless storage reports a measurement in progress; the flag is cleared in
        // infoStore before the stop command goes out.
        if (!storage.isMeasuring()) return;
        Logger.log("**调用结束手动测量心率");
        infoStore.setMeasuring(false);
        operateRouter.getHandler("heart_read_oprate").onStopMeasure(bleClient, deviceAddress, callback);
    }

    public void syncPersonInfo(OperateCallback callback, PersonInfoOperate personInfoListener, PersonInfoBean personInfoBean) {
        Logger.log("**调用同步个人信息");
        // The info is saved and the listener cached before onSync is called, so both are in place
        // when a reply is dispatched.
        infoStore.savePersonInfo(personInfoBean.getInfo());
        infoCache.setPersonInfoOperate(personInfoListener);
        operateRouter.getHandler("person_info_oprate").onSync(bleClient, deviceAddress, callback, personInfoBean);
    }
}
