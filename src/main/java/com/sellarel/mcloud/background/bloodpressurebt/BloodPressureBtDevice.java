/*
 * Connects a classic Bluetooth blood-pressure device with id 1 to the shared command channel.
 * register() supplies BFactory with its MeasureConfig. The protocol field does the byte encoding,
 * frame decoding, response matching and timeout lookup, and decodeResponse sends each decoded
 * DeviceMessage to the stored Handler.
 */
package com.sellarel.mcloud.background.bloodpressurebt;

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

/**
 * 血压计蓝牙设备
 */
public class BloodPressureBtDevice extends CommandChannelBase {
	/**
	 * Typed as BloodPressureProtocol, declared in this package.
	 */
	private BloodPressureProtocol protocol;
	private Handler handler;

	public BloodPressureBtDevice(Handler handler, Connection connection) {
		super(connection);
		this.handler = handler;
	}

	/**
	 * 注册设备
	 */
	public static void register() {
		MeasureConfig config = new MeasureConfig();
		config.deviceType = DeviceType.BLOOD_PRESSURE;
		config.deviceId = 1;
		// Channel 1 also appears in BloodPressureAllBleDevice's channel list.
		config.channels = new int[] { 1 };
		// Classic Bluetooth; the other blood-pressure devices here register as BLE.
		config.connectionType = BFactory.DeviceKind.BLUETOOTH_CLASSIC;
		config.autoOpen = true;
		config.deviceClass = BloodPressureBtDevice.class;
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
		// arg1 keeps getDeviceId(BLOOD_PRESSURE) in its upper 16 bits and resolveDeviceId of that
		// id in the lower bits.
		handlerMsg.arg1 = BFactory.resolveDeviceId(BFactory.getDeviceId(this.getDeviceType()))
				| BFactory.getDeviceId(this.getDeviceType()) << 16;
		handlerMsg.arg2 = msg.command;
		HashMap<String, Object> obj = new HashMap<String, Object>();
		obj.put("status", msg.status);
		obj.put("detail", msg.content == null ? null : new String(msg.content));
		handlerMsg.obj = obj;
		handler.sendMessageDelayed(handlerMsg, 100);

		// Returning null means this device produces no Command2 in reply.
		return null;
	}

	@Override
	public void notifyListener(HashMap obj) {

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
		return DeviceType.BLOOD_PRESSURE;
	}

	@Override
	public int getResponseTimeout(int scmd) {
		// Whatever toDeviceCode gives for scmd is returned as the timeout.
		return protocol.toDeviceCode(scmd);
	}
}
