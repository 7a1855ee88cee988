/*
 * Fronts a BleConnection for connecting, sending and disconnecting, and passes data and
 * auto-connect events on to listeners. initialize must run first: until it stores the connection,
 * isDeviceNull makes connect, send, sendWithCallback, disconnect and setConnectStateListener log
 * an error and return. send and sendWithCallback fill a missing service, characteristic and type
 * with defaults. They then send data that passes isValidFrame through the connection's command
 * queue and write anything else directly. setAutoConnect saves its settings to preferences, and
 * the notify methods forward events to the listeners set last.
 */
package com.android.mltcode.blecorelib.manager;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.android.mltcode.blecorelib.bean.BleDataBean;
import com.android.mltcode.blecorelib.cmd.Command;
import com.android.mltcode.blecorelib.listener.AutoConnectListener;
import com.android.mltcode.blecorelib.listener.CommandCallback;
import com.android.mltcode.blecorelib.listener.ConnectStateListener;
import com.android.mltcode.blecorelib.listener.DataListener;

import vendor.ble.core.base.connection.BleConnection;
import vendor.ble.core.base.constants.BleConstants;
import vendor.ble.core.base.prefs.PreferenceUtils;
import vendor.ble.core.base.util.BleLog;

public class BleDeviceManager implements IBleDevice {

    private BleConnection bleConnector;

    private static BleDeviceManager instance;
    /**
     * Creation happens under this lock, so concurrent getInstance calls share one instance.
     */
    private static Object lock = new Object();
    private DataListener dataListener;
    private AutoConnectListener autoConnectListener;

    public BleDataBean data;

    public static BleDeviceManager getInstance(){
        synchronized (lock){
            if(null==instance){
                instance = new BleDeviceManager();
            }
        }
        return instance;
    }

    @Override
    public void connect(BluetoothDevice device) {
        if(isDeviceNull()) return;
        // The auto-connect flag is read from the connection, not passed in by the caller.
        bleConnector.connect(device, bleConnector.isAutoConnect());
    }

    @Override
    public void send(Command command) {
        if(isDeviceNull()) return;

        // Defaults are written into the caller's Command object, so the same instance keeps them
        // afterwards.
        if(null==command.serviceUuid){
            command.serviceUuid = BleConstants.SERVICE_UUID;
        }
        if(null==command.characteristicUuid){
            command.characteristicUuid = BleConstants.WRITE_UUID;
        }
        if(null==command.type){
            command.type = Command.CommandType.WRITE;
        }

        if(isValidFrame(command.data)){
            // 协议帧交给命令队列发送
            bleConnector.commandQueue.enqueue(command);
        }else{
            bleConnector.writeCommand(command);
        }
    }

    @Override
    public void setAutoConnect(boolean autoConnect, int coutMax, AutoConnectListener listener) {
        autoConnectListener = listener;
        // Only saves the flag and coutMax under these keys; this call neither starts nor stops
        // connecting.
        PreferenceUtils.getInstance().putBoolean("key_auto_connect", autoConnect);
        PreferenceUtils.getInstance().putInt("key_auto_connect_cout", coutMax);
    }

    @Override
    public void sendWithCallback(CommandCallback callback, Command command) {
        if(isDeviceNull())return;

        if(null==command.serviceUuid){
            command.serviceUuid = BleConstants.SERVICE_UUID;
        }
        if(null==command.characteristicUuid){
            command.characteristicUuid = BleConstants.WRITE_UUID;
        }
        if(null==command.type){
            command.type = Command.CommandType.WRITE;
        }
        // A valid frame is queued without the callback, so the callback reaches the connection
        // only for data that is not a frame.
        if(isValidFrame(command.data)){
            // 协议帧交给命令队列发送
            bleConnector.commandQueue.enqueue(command);
        }else{
            bleConnector.writeCommandWithCallback(callback, command);
        }
    }

    @Override
    public void disconnect() {
        if(isDeviceNull()) return;

        bleConnector.disconnect();
    }

    @Override
    public void setConnectStateListener(ConnectStateListener listener) {
        if(isDeviceNull())return;

        bleConnector.setConnectStateListener(listener);
    }

    @Override
    public void setDataListener(DataListener listener) {
        dataListener = listener;
    }


    /**
     * Can be called again; each call replaces bleConnector with
     * BleConnection.getInstance(context).
     */
    public BleConnection initialize(Context context){

        bleConnector = BleConnection.getInstance(context);
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            Bundle mBundle = null;
            if (appInfo != null) {
                mBundle = appInfo.metaData;

                if (mBundle !=null){
                    mBundle.getString("CHANNEL_ID");
                    mBundle.getString("PRODUCT_ID");
                }

            }

        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is only printed; the connection is still stored and returned.
            e.printStackTrace();
        }


        return bleConnector;
    }

    private boolean isDeviceNull(){
        if(null==bleConnector){
            BleLog.error("DeviceManager", "Device is null");
            return true;
        }
        return false;
    }

    public void notifyAutoConnectState(boolean isAutoConnecting, int curCount){
        if(autoConnectListener != null){
            autoConnectListener.onAutoConnectStateChange(isAutoConnecting, curCount);
        }
    }

    /**
     * With no listener set, the data is dropped and only an error line is logged.
     */
    public void notifyData(DeviceData data){
        if(dataListener != null){
            dataListener.onDataCallback(data);
        }else{
            BleLog.error("BleDataListener", "listener is null");
        }
    }

    /**
     * 判断是否为协议帧：长度至少 6，帧头 0xAE，类型字节在 0x20 到 0x29 之间
     */
    private boolean isValidFrame(byte[] cmd){
        // Null input and input shorter than 6 bytes are rejected first, so indexes 0 and 3 are
        // always in range.
        if (cmd == null) {
            return false;
        }
        if (cmd.length < 6) return false;
        // 0xAE is 174, which is -82 as a signed Java byte (174 - 256).
        if (cmd[0] != -82) {
            return false;
        }
        // For example, a byte 3 of 0x25 passes, while 0x2A (42) fails.
        if (cmd[3] < 32 || cmd[3] > 41){
            return false;
        }
        return true;
    }
}
