/*
 * Connects an electronic scale's command channel to an Android Handler. Each decoded response is
 * posted as a what=200 message carrying its status and its content as a string. decodeResponse
 * always returns null, so no follow-up command is ever sent. Encoding, decoding, validity checks
 * and timeouts are delegated to a ScaleProtocol, and notifyListener ignores its options.
 */
package com.sellarel.mcloud.background.scale;

import android.os.Handler;
import android.os.Message;

import com.sellarel.mcloud.background.DeviceType;
import com.sellarel.mcloud.background.MeasureConfig;
import com.sellarel.mcloud.background.abHelper.BFactory;
import com.sellarel.mcloud.background.abHelper.Command2;
import com.sellarel.mcloud.background.abHelper.Connection;
import com.sellarel.mcloud.background.abHelper.CommandChannelBase;
import com.sellarel.mcloud.background.abHelper.DeviceMessage;

import java.util.HashMap;

public class ScaleHelper extends CommandChannelBase {

	private Handler handler;

	public ScaleHelper(Handler handler, Connection connection) {
		super(connection);
		this.handler = handler;
	}

	private ScaleProtocol protocol;

	@Override
	public boolean isResponseValid(int command, int ackCommand) {
		return protocol.checkCommandValid(command, ackCommand);
	}

	@Override
	public Command2 decodeResponse(DeviceMessage message) {
		Message msg = handler.obtainMessage();
		msg.what = 200;
		// Same packing as the holter end message: the resolved id goes in the low 16 bits and the
		// device id in the high bits.
		msg.arg1 = BFactory.resolveDeviceId(BFactory.getDeviceId(getDeviceType())) | BFactory.getDeviceId(getDeviceType()) << 16;
		msg.arg2 = message.command;
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("status", message.status);
		// Bytes are decoded with the platform default charset; null content stays null.
		args.put("detail", message.content == null ? null : new String(message.content));
		msg.obj = args;
		handler.sendMessageDelayed(msg, 100);
		// Returning null tells the channel there is no next command.
		return null;
	}

	@Override
	public void notifyListener(HashMap options) {

	}

	@Override
	public byte[] encodeCommand(Command2 command) {
		return protocol.encodeRequest(command);
	}

	@Override
	public DeviceMessage[] decodeFrames(int fromCommand, byte[] frame) {
		return protocol.decodeResponses(fromCommand, frame);
	}

	@Override
	public DeviceType getDeviceType() {
		return DeviceType.ELECTRONIC_SCALE;
	}

	@Override
	public int getResponseTimeout(int command) {
		return protocol.getPacketLength(command);
	}

	public static void register() {
		MeasureConfig config = new MeasureConfig();
		config.deviceType = DeviceType.ELECTRONIC_SCALE;
		// Registered as a BLE device with id 14 that opens automatically.
		config.deviceId = 14;
		config.channels = new int[] { config.deviceId };
		config.connectionType = BFactory.DeviceKind.BLE;
		config.autoOpen = true;
		config.deviceClass = ScaleHelper.class;
		BFactory.registerType(config);
	}
	
}
