/*
 * A BLE blood pressure channel on the command channel base, passing validation, encoding, frame
 * decoding and timeouts to a protocol object. `decodeResponse` turns each decoded message into a
 * handler message with `what` 200, a packed device id in `arg1`, the command in `arg2` and a
 * status/detail map, delivered 100 ms later, and returns null. `register()` enlists it as an
 * auto-opened BLE device with id and channel 11.
 */
package com.sellarel.mcloud.background.bloodpressure;

import android.os.Handler;
import android.os.Message;

import com.sellarel.mcloud.background.DeviceType;
import com.sellarel.mcloud.background.MeasureConfig;
import com.sellarel.mcloud.background.abHelper.BFactory;
import com.sellarel.mcloud.background.abHelper.CommandChannelBase;
import com.sellarel.mcloud.background.abHelper.Command2;
import com.sellarel.mcloud.background.abHelper.Connection;
import com.sellarel.mcloud.background.abHelper.DeviceMessage;

import java.util.HashMap;

public class BloodPressureTwoDevice extends CommandChannelBase {

    private BloodPressureProtocol protocol;

    private Handler messageHandler;

    public BloodPressureTwoDevice(Handler handler, Connection connection) {
        super(connection);
        this.messageHandler = handler;
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.BLOOD_PRESSURE_TWO;
    }

    public static void register() {
        MeasureConfig config = new MeasureConfig();
        config.deviceType = DeviceType.BLOOD_PRESSURE_TWO;
        config.deviceId = 11;
        config.channels = new int[] { 11 };
        config.connectionType = BFactory.DeviceKind.BLE;
        config.autoOpen = true;
        config.deviceClass = BloodPressureTwoDevice.class;
        BFactory.registerType(config);
    }

    @Override
    public boolean isResponseValid(int command, int ackCommand) {
        return protocol.isResponseValid(command, ackCommand);
    }

    /**
     * Left empty: results reach the app only through `messageHandler` in `decodeResponse`.
     */
    @Override
    public void notifyListener(HashMap data) {
    }

    @Override
    public byte[] encodeCommand(Command2 command) {
        return protocol.encodeCommand(command);
    }

    @Override
    public DeviceMessage[] decodeFrames(int command, byte[] data) {
        return protocol.decodeFrames(command, data);
    }

    @Override
    public Command2 decodeResponse(DeviceMessage message) {
        Message networkMessage = messageHandler.obtainMessage();
        networkMessage.what = 200;
        int deviceId = BFactory.getDeviceId(this.getDeviceType());

        // `arg1` packs the raw factory id into the high 16 bits and the resolved id into the low
        // bits. If 11 resolved to 3, `arg1` would be (11 << 16) | 3 = 720899.
        int message_device = BFactory.getDeviceId(this.getDeviceType());
        message_device = message_device << 0x10;
        deviceId = BFactory.resolveDeviceId(deviceId);
        networkMessage.arg1 = deviceId | message_device;

        networkMessage.arg2 = message.command;
        HashMap data = new HashMap();
        data.put("status", message.status);
        // Content bytes are decoded with the platform default charset, and null content gives a
        // null detail.
        data.put("detail", (message.content == null ? null : new String(message.content)));
        networkMessage.obj = data;
        // Delivered on the handler's thread after 100 ms. The method then returns null.
        messageHandler.sendMessageDelayed(networkMessage, 100);
        return null;
    }

    @Override
    public int getResponseTimeout(int command) {
        return protocol.getResponseTimeout(command);
    }

}
