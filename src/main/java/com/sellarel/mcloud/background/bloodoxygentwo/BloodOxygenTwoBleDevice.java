/*
 * Binds a BLE blood-oxygen device with id 21 to the shared command channel. register() hands its
 * MeasureConfig to BFactory, and the codec and timeout methods forward to the protocol field.
 * decodeResponse reports each DeviceMessage to the Handler stored by the constructor instead of
 * producing a reply command.
 */
package com.sellarel.mcloud.background.bloodoxygentwo;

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
 * 血氧二代
 */
public class BloodOxygenTwoBleDevice extends CommandChannelBase {

	private Handler handler;

	public BloodOxygenTwoBleDevice(Handler handler, Connection connection) {
		super(connection);
		this.handler = handler;
	}

	/**
	 * Declared as BloodOxygenTwoProtocol, a subtype of BloodOxygenAllProtocol with no extra
	 * members.
	 */
	private BloodOxygenTwoProtocol protocol;

	/**
	 * 注册设备
	 */
	public static void register() {

		MeasureConfig config = new MeasureConfig();
		config.deviceType = DeviceType.BLOOD_OXYGEN_TWO;
		config.deviceId = 21;
		config.channels = new int[] { 21 };
		config.connectionType = BFactory.DeviceKind.BLE;
		config.autoOpen = true;
		config.deviceClass = BloodOxygenTwoBleDevice.class;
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
		// Combines two ids: getDeviceId(BLOOD_OXYGEN_TWO) shifted left 16 bits is OR-ed with
		// resolveDeviceId of that id; for example, 21 and 3 give 1376256 | 3 = 1376259.
		handlerMsg.arg1 = BFactory.resolveDeviceId(BFactory.getDeviceId(this.getDeviceType()))
				| BFactory.getDeviceId(this.getDeviceType()) << 16;
		handlerMsg.arg2 = msg.command;
		HashMap<String, Object> obj = new HashMap<String, Object>();
		obj.put("status", msg.status);
		// The map carries the status and a detail string that is null when the message had no
		// content.
		obj.put("detail", msg.content == null ? null : new String(msg.content));
		handlerMsg.obj = obj;
		handler.sendMessageDelayed(handlerMsg, 100);
		return null;
	}

	@Override
	public void notifyListener(HashMap params) {

	}

	@Override
	public byte[] encodeCommand(Command2 cmd) {
		return protocol.encode(cmd);
	}

	@Override
	public DeviceMessage[] decodeFrames(int command, byte[] bytes) {
		// The caller's command value is passed as decode's first parameter.
		return protocol.decode(command, bytes);
	}

	@Override
	public DeviceType getDeviceType() {
		return DeviceType.BLOOD_OXYGEN_TWO;
	}

	@Override
	public int getResponseTimeout(int scmd) {
		return protocol.toDeviceCode(scmd);
	}
}
