/*
 * Adapts a BLE blood-oxygen device to the shared command channel. register() records its settings
 * with BFactory. encodeCommand, decodeFrames, isResponseValid and getResponseTimeout forward to
 * the protocol field. decodeResponse wraps each decoded DeviceMessage in an Android Message for
 * the Handler passed to the constructor, and never answers with a follow-up command.
 */
package com.sellarel.mcloud.background.bloodoxygenall;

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
 * @description 设备实现类
 */
public class BloodOxygenAllDevice extends CommandChannelBase {

	/**
	 * Receives every decoded result; the messages are handled on the thread of this Handler's
	 * Looper.
	 */
	private Handler handler;

	public BloodOxygenAllDevice(Handler handler, Connection connection) {
		super(connection);
		this.handler = handler;
	}

	private BloodOxygenAllProtocol protocol;

	/**
	 * 注册设备
	 */
	public static void register() {
		MeasureConfig config = new MeasureConfig();
		config.deviceType = DeviceType.BLOOD_OXYGEN_ALL;
		// 22 serves as both the deviceId and the only channel.
		config.deviceId = 22;
		config.channels = new int[] { 22 };
		config.connectionType = BFactory.DeviceKind.BLE;
		config.autoOpen = true;
		config.deviceClass = BloodOxygenAllDevice.class;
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
		// << binds tighter than |, so the id from getDeviceId goes in the upper 16 bits and
		// resolveDeviceId's value goes in the lower bits; ids 22 and 5 would give 1441792 | 5 =
		// 1441797.
		handlerMsg.arg1 = BFactory.resolveDeviceId(BFactory.getDeviceId(this.getDeviceType()))
				| BFactory.getDeviceId(this.getDeviceType()) << 16;
		handlerMsg.arg2 = msg.command;
		HashMap<String, Object> obj = new HashMap<String, Object>();
		obj.put("status", msg.status);
		// Null content stays null; other bytes are decoded with the platform default charset.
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
		return protocol.decode(command, bytes);
	}

	@Override
	public DeviceType getDeviceType() {
		return DeviceType.BLOOD_OXYGEN_ALL;
	}

	@Override
	public int getResponseTimeout(int scmd) {
		return protocol.toDeviceCode(scmd);
	}
}
