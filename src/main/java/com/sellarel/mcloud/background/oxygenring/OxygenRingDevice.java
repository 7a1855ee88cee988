/*
 * Acts as the BLE command channel for the oxygen ring. Request encoding, frame decoding, response
 * matching and the per-command timeout are all delegated to an OxygenRingDriver. Each decoded
 * response is forwarded to the handler as message 200, carrying the command and a map with status
 * and detail, and nothing is returned to the base class. Listener events are discarded.
 * registerDevice records the BLE config with BFactory.
 */
package com.sellarel.mcloud.background.oxygenring;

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

public class OxygenRingDevice extends CommandChannelBase {

	private Handler handler;

	public OxygenRingDevice(Handler handler, Connection connection) {
		super(connection);
		this.handler = handler;
	}

	private OxygenRingDriver driver;

	@Override
	public boolean isResponseValid(int command, int ackCommand) {
		return driver.checkPacket(command, ackCommand);
	}

	@Override
	public Command2 decodeResponse(DeviceMessage msg) {
		Message message = handler.obtainMessage();
		message.what = 200;
		// The low 16 bits hold the resolved device id and the high 16 bits the raw id, combined as
		// a | (b << 16).
		message.arg1 = BFactory.resolveDeviceId(BFactory.getDeviceId(getDeviceType())) | BFactory.getDeviceId(getDeviceType()) << 16;
		message.arg2 = msg.command;
		HashMap map = new HashMap();
		map.put("status", msg.status);
		// Content bytes become a string in the platform default charset; absent content stays
		// null.
		map.put("detail", msg.content == null ? null : new String(msg.content));
		message.obj = map;
		handler.sendMessageDelayed(message, 100);
		return null;
	}

	@Override
	public void notifyListener(HashMap event) {

	}

	@Override
	public byte[] encodeCommand(Command2 command) {
		return driver.encodeRequest(command);
	}

	@Override
	public DeviceMessage[] decodeFrames(int command, byte[] content) {
		return driver.decodePackets(command, content);
	}

	@Override
	public DeviceType getDeviceType() {
		return DeviceType.OXYGEN_RING;
	}

	@Override
	public int getResponseTimeout(int command) {
		// The per-command timeout is whatever the driver's convertStatus returns for that command.
		return driver.convertStatus(command);
	}

	public static void registerDevice() {
		// Registers the ring with BFactory as an auto-opened BLE device built from this class.
		MeasureConfig msrCfg = new MeasureConfig();
		msrCfg.deviceType = DeviceType.OXYGEN_RING;
		// Both the device id and the single channel are 200.
		msrCfg.deviceId = 200;
		msrCfg.channels = new int[] { 200 };
		msrCfg.connectionType = BFactory.DeviceKind.BLE;
		msrCfg.autoOpen = true;
		msrCfg.deviceClass = OxygenRingDevice.class;
		BFactory.registerType(msrCfg);
	}
}
