/*
 * Drives a BLE blood-pressure device with id 12 over the shared command channel. register() stores
 * its MeasureConfig in BFactory. Command encoding, frame decoding, response checks and the timeout
 * figure all come from the protocol field. decodeResponse passes each decoded DeviceMessage to the
 * constructor's Handler as a what=200 Message rather than replying.
 */
package com.sellarel.mcloud.background.bloodpressurearm;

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
 * @description 臂式血压计
 */
public class BloodPressureArmBleDevice extends CommandChannelBase {
	private BloodPressureArmProtocol protocol;
	/**
	 * All decoded results are posted here, and they are handled on this Handler's Looper thread.
	 */
	private Handler handler;

	public BloodPressureArmBleDevice(Handler handler, Connection connection) {
		super(connection);
		this.handler = handler;
	}

	/**
	 * 注册设备
	 */
	public static void register() {
		MeasureConfig config = new MeasureConfig();
		config.deviceType = DeviceType.BLOOD_PRESSURE_ARM;
		config.deviceId = 12;
		// Only channel 12, which BloodPressureAllBleDevice also lists among its channels.
		config.channels = new int[] { 12 };
		config.connectionType = BFactory.DeviceKind.BLE;
		config.autoOpen = true;
		config.deviceClass = BloodPressureArmBleDevice.class;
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
		// If getDeviceId returns 12 and resolveDeviceId returns, say, 2, then (12 << 16) | 2 =
		// 786432 | 2 = 786434.
		handlerMsg.arg1 = BFactory.resolveDeviceId(BFactory.getDeviceId(this.getDeviceType()))
				| BFactory.getDeviceId(this.getDeviceType()) << 16;
		handlerMsg.arg2 = msg.command;
		HashMap<String, Object> obj = new HashMap<String, Object>();
		obj.put("status", msg.status);
		// A null content array yields a null detail, not an empty string.
		obj.put("detail", msg.content == null ? null : new String(msg.content));
		handlerMsg.obj = obj;
		handler.sendMessageDelayed(handlerMsg, 100);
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
		return DeviceType.BLOOD_PRESSURE_ARM;
	}

	@Override
	public int getResponseTimeout(int scmd) {
		return protocol.toDeviceCode(scmd);
	}
}
