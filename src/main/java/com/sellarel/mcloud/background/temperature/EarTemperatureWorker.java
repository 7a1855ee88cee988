/*
 * Drives an ear thermometer over an audio link. send queues a command, and the shared static
 * messageHandler later takes commands one at a time, sends them through AudioCommunicator and arms
 * a timeout that triggers resends. The handler works on the static instance field, which the
 * constructor sets to the newest worker; after uninit clears it, the handler ignores every
 * message. Device replies are forwarded to this worker's handler and cancel the pending timeout.
 */
package com.sellarel.mcloud.background.temperature;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.common.messaging.MessageNotifier;

import com.dalravik.communicate.AudioCommunicator;
import com.sellarel.mcloud.background.DeviceType;
import com.sellarel.mcloud.background.MeasureConfig;
import com.sellarel.mcloud.background.abHelper.BFactory;
import com.sellarel.mcloud.background.abHelper.CommandHelper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

/**
 * 耳温枪的音频通信 Worker：命令按队列依次发送，超时后重发，超过重试次数时上报超时状态。
 */
public class EarTemperatureWorker implements CommandHelper {

	/**
	 * 待发送的命令队列。
	 */
	Queue<Integer> pendingQueue;
	int timeoutCount;
	long lastSendTime, lastReplyTime;
	int currentCommand;

	/**
	 * 是否已收到硬件应答。
	 */
	boolean replied;

	static EarTemperatureWorker instance;

	private AudioCommunicator audioCommunicator;

	/**
	 * 通过Handler 去处理Worker所需要处理的各种情况。
	 */
	static Handler messageHandler = new WorkerHandler();

	/**
	 * 向 BFactory 注册耳温枪的配置。
	 */
	public static void registerWorker() {
		MeasureConfig config = new MeasureConfig();

		config.deviceType = DeviceType.TEMPERATURE;
		config.deviceId = 3;
		config.channels = new int[] { 3 };
		config.connectionType = BFactory.DeviceKind.AUDIO;
		config.autoOpen = true;

		config.deviceClass = EarTemperatureWorker.class;

		/**
		 * 注册
		 */
		BFactory.registerType(config);
	}

	/**
	 * 接收应答与状态通知的 handler。
	 */
	Handler handler;

	/**
	 * BFactory's constructor for an AUDIO channel: states and replies go to handler. The
	 * communicator hands the device's replies to messageHandler; AudioCommunicator leaves nothing
	 * to implement.
	 */
	public EarTemperatureWorker(Context context, Handler handler) {
		this.handler = handler;
		pendingQueue = new LinkedList<Integer>();
		// Replies are posted to the shared static messageHandler, not to the handler passed in.
		audioCommunicator = new AudioCommunicator(context, messageHandler) {
		};
		// Replaces any earlier worker; WorkerHandler acts only on this newest one.
		instance = this;
	}

	@Override
	public int init(String address, int timeout) {

		// Address and timeout are ignored; command 1 is queued and goes out under the same
		// 2-second spacing as any send.
		send(1, null);

		return 0;
	}

	@Override
	public int uninit() {
		// 1000: 发送命令，1001: 命令超时
		messageHandler.removeMessages(1000);
		// Both pending message kinds are dropped before the communicator is released, so no queued
		// send or retry reaches it afterwards.
		messageHandler.removeMessages(1001);
		// 关闭监听
		audioCommunicator.release();
		audioCommunicator = null;

		// 还是要回收的
		synchronized (pendingQueue) {
			pendingQueue.clear();
			// send must not be called after this, because it synchronizes on the queue, which is
			// now null.
			pendingQueue = null;
		}
		// 将实例清空
		instance = null;

		return 0;
	}

	/**
	 * 添加命令到执行队列，距上次发送满 2 秒后通过Handler发送。
	 */
	@Override
	public int send(int cmd, HashMap extra) {
		synchronized (pendingQueue) {
			pendingQueue.add(cmd);
		}

		// The delay is 2000 ms minus the time since the last send, floored at 0: sent 500 ms ago
		// gives 1500 ms, sent 3 s ago (or never, with lastSendTime 0) gives 0.
		long timeoutMessageDelay = System.currentTimeMillis() - lastSendTime;
		timeoutMessageDelay = 2000 - timeoutMessageDelay;
		if (timeoutMessageDelay <= 0) {
			timeoutMessageDelay = 0;
		}
		// 请求发送下一条命令，发送给Handler处理
		messageHandler.sendEmptyMessageDelayed(1000, timeoutMessageDelay);
		return 0;
	}

	@Override
	public int post(int cmd, HashMap extra) {
		// not use, return ASAP
		return 0;
	}

	@Override
	public int cancelRelay(int cmd) {
		// not use, return ASAP
		return 0;
	}

	/**
	 * 通过AudioCommunicator向硬件设备发送命令，并记录发送时间。
	 * 
	 * @param command
	 */
	final void sendCommand(int command) {
		// This time drives the 2-second spacing both here in send and in the reply path of
		// WorkerHandler.
		lastSendTime = System.currentTimeMillis();

		audioCommunicator.startWithMode(command);
	}

	/**
	 * 记录已应答，将消息转发给 handler，并取消超时。
	 * 
	 * @param msg
	 */
	final void recordReply(Message msg) {
		// Once set, replied stays true, so a later final timeout reports 1014 instead of 1013.
		replied = true;

		MessageNotifier.sendMessage("EarTemperatureWorker", instance.handler, msg.what, msg.arg1, msg.arg2, msg.obj);
		// Removing the pending 1001 ends the resend loop for the current command.
		messageHandler.removeMessages(1001);
	}

}
