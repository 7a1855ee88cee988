/*
 * Connects a classic Bluetooth blood-oxygen device to the shared command channel. register() gives
 * BFactory the type, id 2 and connection kind. Encoding, frame decoding, response checks and
 * timeouts are all passed to the protocol field, while decodeResponse posts each decoded
 * DeviceMessage to the constructor's Handler as a what=200 Message.
 */
package com.sellarel.mcloud.background.bloodoxygenbt;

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

public class BloodOxygenBtDevice extends CommandChannelBase {
    private Handler handler;

    public BloodOxygenBtDevice(Handler handler, Connection connection) {
        super(connection);
        this.handler = handler;
    }

    /**
     * Typed as BloodOxygenBtProtocol, which adds nothing to BloodOxygenAllProtocol.
     */
    private BloodOxygenBtProtocol protocol;

    /**
     * 注册设备
     */
    public static void register() {
        MeasureConfig config = new MeasureConfig();
        config.deviceType = DeviceType.BLOOD_OXYGEN;
        config.deviceId = 2;
        config.channels = new int[] {2};
        // Classic Bluetooth, whereas the other blood-oxygen devices here register as BLE.
        config.connectionType = BFactory.DeviceKind.BLUETOOTH_CLASSIC;
        config.autoOpen = true;
        config.deviceClass = BloodOxygenBtDevice.class;
        BFactory.registerType(config);
    }

    @Override
    public boolean isResponseValid(int scmd, int dcmd) {
        return protocol.isSupported(scmd, dcmd);
    }

    @Override
    public Command2 decodeResponse(DeviceMessage msg) {
        Message handlerMsg = handler.obtainMessage();
        handlerMsg.what = 200;
        // The upper 16 bits hold getDeviceId for BLOOD_OXYGEN and the lower bits hold
        // resolveDeviceId of that id; the two stay apart only while that value fits in 16 bits.
        handlerMsg.arg1 = BFactory.resolveDeviceId(BFactory.getDeviceId(this.getDeviceType())) | BFactory.getDeviceId(this.getDeviceType()) << 16;
        handlerMsg.arg2 = msg.command;
        HashMap<String, Object> obj = new HashMap<>();
        obj.put("status", msg.status);
        obj.put("detail", msg.content == null ? null : new String(msg.content));
        handlerMsg.obj = obj;
        // Posted for delivery no sooner than 100 ms from now.
        handler.sendMessageDelayed(handlerMsg, 100);

        // Null means no command is returned in reply.
        return null;
    }

    @Override
    public void notifyListener(HashMap detail) {

    }

    @Override
    public byte[] encodeCommand(Command2 cmd) {
        return protocol.encode(cmd);
    }

    @Override
    public DeviceMessage[] decodeFrames(int command, byte[] bytes) {
        return protocol.decode(command, bytes);
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.BLOOD_OXYGEN;
    }

    @Override
    public int getResponseTimeout(int scmd) {
        return protocol.toDeviceCode(scmd);
    }
}
