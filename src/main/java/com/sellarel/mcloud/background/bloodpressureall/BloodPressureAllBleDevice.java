/*
 * Puts a BLE blood-pressure device on the shared command channel, and its register() maps four
 * channels to this class. Encoding, frame decoding, response matching and timeout lookup go to the
 * protocol field. Decoded DeviceMessages reach the app as delayed Handler messages built in
 * decodeResponse.
 */
package com.sellarel.mcloud.background.bloodpressureall;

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
 * @description 全蓝牙血压计
 */
public class BloodPressureAllBleDevice extends CommandChannelBase {
	/**
	 * Typed as BloodPressureAllProtocol, which shares no base type with the other protocols here.
	 */
	private BloodPressureAllProtocol protocol;
	private Handler handler;

	public BloodPressureAllBleDevice(Handler handler, Connection connection) {
		super(connection);
		this.handler = handler;
	}

	/**
	 * 注册设备
	 */
	public static void register() {
		MeasureConfig config = new MeasureConfig();
		config.deviceType = DeviceType.BLOOD_PRESSURE_ALL;
		config.deviceId = 13;
		// Besides its own id 13, the list includes 1 and 12, the deviceIds that
		// BloodPressureBtDevice and BloodPressureArmBleDevice register.
		config.channels = new int[] { 1, 11, 12, 13 };
		config.connectionType = BFactory.DeviceKind.BLE;
		config.autoOpen = true;
		config.deviceClass = BloodPressureAllBleDevice.class;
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
		// Same packing as the other devices: the getDeviceId result goes in bits 16 and up, and
		// the resolveDeviceId result goes in the low bits.
		handlerMsg.arg1 = BFactory.resolveDeviceId(BFactory.getDeviceId(this.getDeviceType()))
				| BFactory.getDeviceId(this.getDeviceType()) << 16;
		handlerMsg.arg2 = msg.command;
		HashMap<String, Object> obj = new HashMap<String, Object>();
		obj.put("status", msg.status);
		obj.put("detail", msg.content == null ? null : new String(msg.content));
		handlerMsg.obj = obj;
		// Delayed by at least 100 ms; the map travels as handlerMsg.obj.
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
		return DeviceType.BLOOD_PRESSURE_ALL;
	}

	@Override
	public int getResponseTimeout(int scmd) {
		return protocol.toDeviceCode(scmd);
	}
}
