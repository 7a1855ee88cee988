/*
 * Contract for a serial device protocol: subclasses check modes and commands against a vcc value,
 * size payloads per mode, encode commands and decode incoming bytes into messages.
 */
package com.sellarel.mcloud.background.ecg;

import com.sellarel.mcloud.background.abHelper.Command2;
import com.sellarel.mcloud.background.abHelper.DeviceMessage;

public abstract class SerialProtocol {

	public abstract boolean isValid(int mode, int vcc);

	public abstract int getPayloadSize(int mode);

	/**
	 * 指令合法性检查
	 */
	public abstract boolean isSupported(int vcc, int command);

	/**
	 * 指令编码
	 */
	public abstract byte[] encode(Command2 cmd);

	/**
	 * 处理来自设备的数据
	 */
	public abstract DeviceMessage[] decode(int vcc, byte[] buffer);
}
