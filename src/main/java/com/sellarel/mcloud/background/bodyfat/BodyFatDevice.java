/*
 * A BLE body fat scale channel built like the blood pressure one: protocol calls are delegated,
 * each response is posted to the handler after 100 ms as `what` 200 with a packed device id, and
 * `register()` enlists it with id 9 on channels 9 and 14. `decodeFrames` also watches command 3.
 * An empty payload arms a 9-second delayed message 0 on `timeoutHandler`, and a non-empty payload
 * removes it, so a result arriving within 9 seconds cancels the pending timeout.
 */
package com.sellarel.mcloud.background.bodyfat;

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

public class BodyFatDevice extends CommandChannelBase {

	@Override
	public DeviceType getDeviceType() {
		return DeviceType.BODAY_FAT;
	}

	private BodyFatProtocol protocol;

	private Handler messageHandler;

	public BodyFatDevice(Handler handler, Connection connection) {
		super(connection);
		this.messageHandler = handler;
	}

	/**
	 * Receives message `what` 0 after 9000 ms. It must be non-null whenever a command 3 frame is
	 * decoded.
	 */
	Handler timeoutHandler;

	public static void register() {
		MeasureConfig config = new MeasureConfig();
		config.deviceType = DeviceType.BODAY_FAT;
		config.deviceId = 9;
		config.channels = new int[] { 9, 14 };
		config.connectionType = BFactory.DeviceKind.BLE;
		config.autoOpen = true;
		config.deviceClass = BodyFatDevice.class;
		BFactory.registerType(config);
	}

	@Override
	public boolean isResponseValid(int command, int ackCommand) {
		return protocol.isResponseValid(command, ackCommand);
	}

	@Override
	public void notifyListener(HashMap data) {
	}

	@Override
	public byte[] encodeCommand(Command2 command) {
		return protocol.encodeCommand(command);
	}

	@Override
	public DeviceMessage[] decodeFrames(int command, byte[] data) {
		DeviceMessage[] messages = protocol.decodeFrames(command, data);

		// Command 3 with empty content schedules a timeout; any content cancels it
		for (DeviceMessage m : messages) {
			if (m.command == 3) {
				// Each empty command 3 frame queues one more delayed message, while one non-empty
				// frame removes every pending `what`-0 message.
				if (m.content.length == 0) {
					timeoutHandler.sendEmptyMessageDelayed(0, 9000);
				} else {
					timeoutHandler.removeMessages(0);
				}
			}
		}

		return messages;
	}

	@Override
	public Command2 decodeResponse(DeviceMessage message) {
		Message networkMessage = messageHandler.obtainMessage();
		networkMessage.what = 200;
		int deviceId = BFactory.getDeviceId(this.getDeviceType());

		// Example: if id 9 resolved to 2, `arg1` would be (9 << 16) | 2 = 589826, with the raw id
		// recoverable as `arg1 >> 16`.
		int message_device = BFactory.getDeviceId(this.getDeviceType());
		message_device = message_device << 0x10;
		deviceId = BFactory.resolveDeviceId(deviceId);
		networkMessage.arg1 = deviceId | message_device;

		networkMessage.arg2 = message.command;
		HashMap data = new HashMap();
		data.put("status", message.status);
		// A null content gives a null detail; otherwise the bytes are decoded with the platform
		// default charset.
		data.put("detail", (message.content == null ? null : new String(message.content)));
		networkMessage.obj = data;
		messageHandler.sendMessageDelayed(networkMessage, 100);
		return null;
	}

	@Override
	public int getResponseTimeout(int command) {
		return protocol.getResponseTimeout(command);
	}

}
