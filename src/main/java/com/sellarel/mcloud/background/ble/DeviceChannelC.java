/*
 * Drives one Bluetooth LE device through scanning, a GATT connection and setup of the
 * characteristics its type uses, then exposes them as an input and an output stream. prepare()
 * picks the UUIDs for the type and starts a 5 s scan whose matches LeScanListener reports.
 * connect() or connectTo() then opens the client and blocks for up to 8 s while
 * GattCallbackHandler and ConnectionMessageHandler discover services and call
 * discoverCharacteristics(), which wakes the waiter once both characteristics are found. Progress
 * and results go out as numbered messages on callbackHandler. The helper objects share this
 * object's package-private fields, and the only locking is the wait and notify on this object.
 */
package com.sellarel.mcloud.background.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import com.sellarel.mcloud.background.DeviceType;
import com.sellarel.mcloud.background.abHelper.BFactory;
import com.sellarel.mcloud.background.abHelper.Connection;
import com.sellarel.mcloud.background.abHelper.ConnectionManager;
import com.sellarel.mcloud.background.util.AddressValidator;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

/**
 * ble 的设备接口
 *
 */
@SuppressLint("NewApi")
public class DeviceChannelC implements Connection, ConnectionManager {

    /**
     * Same string as commandUuidFfb2, so the types that use this pair write to and listen on one
     * characteristic.
     */
    public static String commandNotifyUuidFfb2 = "0000ffb2-0000-1000-8000-00805f9b34fb";
    /**
     * This is the standard Client Characteristic Configuration descriptor.
     * discoverCharacteristics() writes the notify or indicate value into it so the device starts
     * sending updates.
     */
    public static String clientConfigDescriptorUuid = "00002902-0000-1000-8000-00805f9b34fb";

    public static String commandUuidFff6 = "0000fff6-0000-1000-8000-00805f9b34fb";
    /**
     * Same string as commandUuidFff6, so the types that use this pair write to and listen on one
     * characteristic.
     */
    public static String commandNotifyUuidFff6 = "0000fff6-0000-1000-8000-00805f9b34fb";
    public static String baseTemperatureWriteUuid = "00013165-6e6f-7a64-654d-676e6f6c7553";
    public static String baseTemperatureNotifyUuid = "00023165-6e6f-7a64-654d-676e6f6c7553";


    /**
     * Characteristic that receives pendingData; configureUuids sets it as extraUuid for most types
     * that send initCommand.
     */
    public static String uuidFca2 = "0000fca2-0000-1000-8000-00805f9b34fb";


    //体脂秤
    public static String uuidFff1 = "0000fff1-0000-1000-8000-00805f9b34fb";
    public static String uuidFff4 = "0000fff4-0000-1000-8000-00805f9b34fb";
    /**
     * Only for ELECTRONIC_SCALE is this characteristic set up with indications instead of
     * notifications.
     */
    public static String uuid2a9c = "00002a9c-0000-1000-8000-00805f9b34fb";


    private static UUID uuid1 = UUID.fromString("922B2219-43AA-44ED-8662-ADD206969907");
    private static UUID uuid2a = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static UUID uuid2b = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    private static UUID uuid2c = UUID.fromString("00001801-0000-1000-8000-00805f9b34fb");
    private static UUID uuid2e = UUID.fromString("00002a05-0000-1000-8000-00805f9b34fb");
    private static UUID uuid2d = UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb");



    public static String commandUuidFfb2 = "0000ffb2-0000-1000-8000-00805f9b34fb";

    /**
     * Message codes handled by ConnectionMessageHandler through handler.
     */
    static final int MSG_SCANNING_STOP = 0;
    static final int MSG_WRITE_COMMAND = 1;
    static final int MSG_START_DISCOVERING = 2;
    static final int MSG_DISCONNECT = 3;
    static final int MSG_START_DISCOVERY_CHARACTERISTIC = 4;
    /**
     * Receives every status message that this channel and its helpers send; it is supplied in the
     * constructor.
     */
    Handler callbackHandler;
    Context context;


    /**
     * Both streams are set together, once both the write and notify characteristics are found.
     * They are cleared by a new connectTo() or by a disconnect, and connectTo() judges success
     * from inputStream alone.
     */
    GattInputStream inputStream = null;
    GattOutputStream outputStream = null;

    /**
     * LeScanListener sets this on a match and each scan start clears it. It is read when the scan
     * timeout fires.
     */
    boolean deviceFound = false;
    boolean scanning;


    // 0 idle, 1 device found, 2 connecting, 3 connected
    int connectState = 0;
    /**
     * These hold lowercase strings, the form UUID.toString() produces, because
     * discoverCharacteristics() compares them with equals.
     */
    String writeUuid = null;
    String notifyUuid = null;
    private String extraUuid = null;
    int deviceType;
    private String deviceAddress;
    BluetoothAdapter adapter;
    String connectAddress;
    BluetoothGattCharacteristic writeCharacteristic;
    BluetoothGattCharacteristic notifyCharacteristic;
    BluetoothGattCharacteristic extraCharacteristic;
    BluetoothGatt gatt;
    /**
     * MSG_WRITE_COMMAND writes these bytes to extraCharacteristic. For the types that use it, this
     * field refers to the initCommand array itself.
     */
    byte[] pendingData = null;


    /**
     * Start command for the types with an extra characteristic. The array is public and shared, so
     * changing it changes what every channel sends.
     */
    public static byte[] initCommand = new byte[]{(byte) 0x96, (byte) 0xAD, (byte) 0x7B, (byte) 0x4C, (byte) 0x0F, 0x01, (byte) 0x05, 0x00, 0x05, 0x00, 0x00, 0x00, 0x00, 0x00, 0x68};

    /**
     * True only for ELECTRONIC_SCALE; it selects indications instead of notifications in the
     * client configuration descriptor.
     */
    private boolean useIndication = false;

    public DeviceChannelC(Handler handler) {
        this.callbackHandler = handler;
    }

    @Override
    public int connect(DeviceType type, String addr) {
        // The UUIDs are chosen first so the discovery that connectTo() sets off looks for this
        // type's characteristics.
        configureUuids(type);
        deviceType = BFactory.getDeviceId(type);
        // connectTo() returns false only before any attempt: no adapter, no address, or an address
        // AddressValidator rejects. In those cases 1013 is sent here after 100 ms, while a
        // timed-out attempt returns true and reports itself.
        if (!connectTo(addr)) {
            Message msg = callbackHandler.obtainMessage();
            // connect failed
            msg.what = 1013;
            // The halves are swapped compared with prepare(): the id sits in the high 16 bits and
            // the resolved value in the low ones. Id 5 with resolved value 3 gives 3 | 327680 =
            // 327683.
            msg.arg1 = BFactory.resolveDeviceId(deviceType) | (deviceType << 16);
            msg.obj = this.deviceAddress;
            callbackHandler.sendMessageDelayed(msg, 100);
        }
        // Always returns 0; the outcome is reported only through callbackHandler.
        return 0;
    }


    @Override
    public int open(DeviceType type, String addr) {
        return 0;
    }

    // type 设备类型
    private void configureUuids(DeviceType type) {
        // Only useIndication is reset for every type. A case that does not assign writeUuid,
        // notifyUuid, extraUuid or pendingData keeps the value left by an earlier call.
        useIndication = false;
        switch (type) {
            case BASE_TEMPERATURE:
                writeUuid = baseTemperatureWriteUuid;
                notifyUuid = baseTemperatureNotifyUuid;
                extraUuid = uuidFca2;
                pendingData = initCommand;

                break;
            case BLOOD_PRESSURE:
                writeUuid = commandUuidFfb2;
                notifyUuid = commandNotifyUuidFfb2;
                extraUuid = uuidFca2;
                pendingData = initCommand;

                break;
            case BODAY_FAT:
                writeUuid = uuidFff1;
                notifyUuid = uuidFff4;
                break;
            case ELECTRONIC_SCALE:
                writeUuid = uuidFff1;
                notifyUuid = uuid2a9c;
                useIndication = true;
                break;
            case OXYGEN_RING:
                writeUuid = commandUuidFfb2;
                notifyUuid = commandNotifyUuidFfb2;
                extraUuid = uuidFca2;
                pendingData = initCommand;
                break;
            case BLOOD_OXYGEN_TWO:
                writeUuid = commandUuidFff6;
                notifyUuid = commandNotifyUuidFff6;

                extraUuid = uuidFca2;
                pendingData = initCommand;
                break;
            case HOLTER:
                writeUuid = commandUuidFfb2;
                notifyUuid = commandNotifyUuidFfb2;
                extraUuid = null;
                pendingData = null;
                break;
            case HOLTER2:
                writeUuid = commandUuidFfb2;
                notifyUuid = commandNotifyUuidFfb2;
                extraUuid = null;
                pendingData = null;
                break;
            case SJM:
                writeUuid = commandUuidFfb2;
                notifyUuid = commandNotifyUuidFfb2;
                extraUuid = uuidFca2;
                pendingData = initCommand;
                break;
            case URINE_ANALYSIS:
                writeUuid = commandUuidFfb2;
                notifyUuid = commandNotifyUuidFfb2;
                extraUuid = null;
                pendingData = null;
                break;
            case BLOOD_PRESSURE_TWO:
                writeUuid = commandUuidFff6;
                notifyUuid = commandNotifyUuidFff6;
                extraUuid = uuidFca2;
                pendingData = initCommand;
                break;
            case BLOOD_PRESSURE_ALL:
                // This case sets only the name list and its codes, so the UUIDs and pendingData
                // stay as they were before.
                deviceNames = new String[]{"mCloud-P", "mCloud-P4"};
                deviceNameCodes = new int[]{1, 12};
                break;

            case BLOOD_PRESSURE_ARM:
                writeUuid = commandUuidFff6;
                notifyUuid = commandNotifyUuidFff6;

                extraUuid = uuidFca2;
                pendingData = initCommand;
                break;

        }
    }

    @Override
    public int bind(Context context) {
        this.context = context;
        // The result is dropped, and bind() returns 0 even when no adapter was obtained; prepare()
        // then reports 1008.
        enableBluetooth();
        return 0;
    }

    @Override
    public int unbind(Context context) {
        return 0;
    }

    // 准备连接，启动扫描设备
    @Override
    public int prepare(DeviceType dev, String addr) {
        configureUuids(dev);
        BFactory.setEnabled(true);

        deviceType = BFactory.getDeviceId(dev);
        // STATE_DISCONNECTED is 0, which is the idle state here.
        connectState = BluetoothProfile.STATE_DISCONNECTED;
        // Only enableBluetooth() sets adapter, so prepare() needs an earlier bind() with a context
        // whose device has BLE.
        if (adapter == null) {
            Message msg = callbackHandler.obtainMessage();
            msg.arg1 = deviceType | (BFactory.getValueById(deviceType) << 16);
            msg.what = 1008;
            callbackHandler.sendMessage(msg);
            return -1;
        }

        // Starts the scan and its 5 s timeout; matches arrive through LeScanListener.
        scanLeDevice(true);
        return 0;
    }

    @Override
    public boolean isAvailable(String addr) {
        return false;
    }

    @Override
    public OutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    public InputStream getInputStream() {
        return inputStream;
    }

    final void closeGatt() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        // Removing any queued MSG_DISCONNECT keeps it from reaching ConnectionMessageHandler's
        // disconnect case, which calls gatt without checking it, after gatt has been cleared.
        handler.removeMessages(MSG_DISCONNECT);
    }

    @Override
    public int close() {
        // This only queues the disconnect. The client is closed later, when the state callback
        // sees the link drop.
        disconnect();
        return 0;
    }

    @Override
    public int cancel() {
        scanLeDevice(false);
        return 0;
    }


    /**
     * One listener and one GATT callback serve every scan and connection of this channel.
     */
    private BluetoothAdapter.LeScanCallback scanCallback = new LeScanListener(this);
    private BluetoothGattCallback gattCallback = new GattCallbackHandler(this);


    /**
     * It is created without a looper, so it runs on the looper of the thread that constructs this
     * channel, and that thread must have one. connectTo() must not block that thread, or discovery
     * cannot run until the wait times out.
     */
    Handler handler = new ConnectionMessageHandler(this);
    private String[] deviceNames;
    private int[] deviceNameCodes;


    /**
     * Blocks the calling thread; an interrupt ends the sleep early.
     */
    final void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs on the handler thread about a second after services are discovered, and matches
     * characteristics by UUID string. One characteristic can match both the write and the notify
     * UUID, as with the ffb2 pair. In that case the notify branch enables updates, but
     * writeCharacteristic is still null from connectTo(), so no streams are made. The write branch
     * then sets it, builds both streams and wakes connectTo().
     */
    final void discoverCharacteristics() {
        if (gatt == null)
            return;
        List<BluetoothGattService> list = gatt.getServices();
        for (BluetoothGattService gattService : list) {

            List<BluetoothGattCharacteristic> charList = gattService.getCharacteristics();

            for (BluetoothGattCharacteristic characteristic : charList) {
                String cUuid = characteristic.getUuid().toString();

                if (cUuid.equals(notifyUuid)) {
                    notifyCharacteristic = characteristic;
                    // This only enables delivery on the phone side. The descriptor write below
                    // asks the device itself to send updates.
                    gatt.setCharacteristicNotification(characteristic, true);
                    BluetoothGattDescriptor clientConfig = characteristic
                            .getDescriptor(UUID.fromString(clientConfigDescriptorUuid));
                    clientConfig.setValue(useIndication ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                            : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(clientConfig);
                    // Streams are built in whichever branch sees the second of the two
                    // characteristics, because services can list them in any order.
                    if (writeCharacteristic != null && notifyCharacteristic != null) {
                        inputStream = new GattInputStream(gatt, notifyCharacteristic);
                        outputStream = new GattOutputStream(gatt, writeCharacteristic);
                        // notify() needs the monitor of this object, which is the one connectTo()
                        // waits on.
                        synchronized (this) {
                            this.notify();
                        }
                    }
                }
                if (cUuid.equals(writeUuid)) {
                    writeCharacteristic = characteristic;
                    if (writeCharacteristic != null && notifyCharacteristic != null) {
                        inputStream = new GattInputStream(gatt, notifyCharacteristic);
                        outputStream = new GattOutputStream(gatt, writeCharacteristic);
                        synchronized (this) {
                            this.notify();
                        }
                    }
                }
                if (cUuid.equals(extraUuid)) {
                    extraCharacteristic = characteristic;
                    // The start command goes out 600 ms later through MSG_WRITE_COMMAND. A GATT
                    // client runs one operation at a time, and the descriptor write issued just
                    // before would otherwise still be in progress.
                    handler.sendEmptyMessageDelayed(MSG_WRITE_COMMAND, 600);
                }
            }
        }
    }

    public void scanLeDevice(boolean enable) {
        if (adapter == null)
            return;

        if (enable) {
            // Removing the pending timeout before posting a new one restarts the 5 s timeout when
            // a scan is started again.
            handler.removeMessages(MSG_SCANNING_STOP);

            handler.sendEmptyMessageDelayed(MSG_SCANNING_STOP, 5000);
            scanning = true;
            deviceFound = false;
            Message msg = callbackHandler.obtainMessage();
            // 1002 announces the start of the scan. obj is the address from the last connectTo(),
            // or null before any connection.
            msg.what = 1002;
            msg.arg1 = deviceType | (BFactory.getValueById(deviceType) << 16);
            msg.obj = this.deviceAddress;
            callbackHandler.sendMessage(msg);

            adapter.startLeScan(scanCallback);
            adapter.startLeScan(scanCallback);
        } else {
            // Clearing scanning first makes a timeout that is already queued do nothing.
            scanning = false;
            handler.removeMessages(MSG_SCANNING_STOP);
            adapter.stopLeScan(scanCallback);
        }
    }

    /**
     * Returns true only when BLE is present and the adapter is already on. If the adapter is off,
     * this turns it on, blocks the caller for 3 s, broadcasts ACTION_REQUEST_ENABLE if it is still
     * off, and returns false in both cases, though adapter stays set.
     */
    public boolean enableBluetooth() {

        if (context == null)
            return false;
        if (!context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }
        final BluetoothManager bluetoothManager = (BluetoothManager) context
                .getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bluetoothManager.getAdapter();

        if (adapter == null) {
            return false;
        }
        if (!adapter.isEnabled()) {
            adapter.enable();
            sleep(3000);
            if (!adapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                context.sendBroadcast(enableBtIntent);
            }
            return false;
        }
        connectState = BluetoothProfile.STATE_DISCONNECTED;
        return true;
    }

    /**
     * This call blocks until the 8 s wait ends or discoverCharacteristics() wakes it sooner. A
     * true result means only that an attempt was made; whether it worked arrives as 1012 or 1013.
     */
    public boolean connectTo(String address) {

        if (adapter == null || address == null) {
            return false;
        }

        if (!AddressValidator.isValid(address))
            return false;


        this.connectAddress = address;
        // Stopping the scan also removes its pending timeout.
        scanLeDevice(false);
        Message msg = callbackHandler.obtainMessage();
        msg.what = 1011;
        msg.arg1 = BFactory.resolveDeviceId(deviceType) | (deviceType << 16);
        // obj still holds the previous address here, because deviceAddress is updated only after
        // connectGatt.
        msg.obj = this.deviceAddress;
        callbackHandler.sendMessage(msg);
        final BluetoothDevice device = adapter.getRemoteDevice(address);
        // Any earlier client is closed so that only one GATT connection is held. Its
        // characteristics and streams are dropped: only this connection's own can report it open.
        closeGatt();
        writeCharacteristic = null;
        notifyCharacteristic = null;
        inputStream = null;
        outputStream = null;
        // autoConnect false asks for a direct connection, and events go to the shared
        // GattCallbackHandler.
        gatt = device.connectGatt(context, false, gattCallback);
        this.deviceAddress = address;
        // connecting
        connectState = 2;
        // wait until both characteristics are found or the timeout passes
        synchronized (this) {
            try {
                // If the notify came before this wait started, it is missed and the full 8 s pass.
                // The result below is read from inputStream, so it is still reported correctly.
                this.wait(8000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
        Message msg1 = callbackHandler.obtainMessage();
        // 1012 is sent when the streams exist and 1013 otherwise. A disconnect during the wait
        // also clears inputStream, so that case gives 1013.
        msg1.what = (inputStream != null) ? 1012 : 1013;
        msg1.arg1 = BFactory.resolveDeviceId(deviceType) | (deviceType << 16);
        msg1.obj = this.deviceAddress;

        callbackHandler.sendMessageDelayed(msg1, 100);
        return true;
    }


    public void disconnect() {
        if (gatt != null) {
            // Queued with a 100 ms delay, and closeGatt() removes it if the client closes first.
            // Without a client, nothing is queued.
            handler.sendEmptyMessageDelayed(MSG_DISCONNECT, 100);
        }
    }
}
