/*
 * Runs the worker's send and timeout loop on this handler's thread, reading and updating fields of
 * the static EarTemperatureWorker.instance. A 1000 message dequeues one command, sends it and
 * schedules a 1001 timeout; each 1001 resends the current command until the third timeout, which
 * reports a state instead. Replies cancel the timeout and, when over 500 ms after the previous
 * counted reply, schedule the next 1000.
 */
package com.sellarel.mcloud.background.temperature;

import android.os.Handler;
import android.os.Message;

import app.common.messaging.MessageNotifier;

import com.sellarel.mcloud.background.DeviceType;
import com.sellarel.mcloud.background.abHelper.BFactory;

/**
 * 处理 EarTemperatureWorker 的命令发送、超时重试与设备应答。
 */
class WorkerHandler extends Handler {

	/**
	 * 200/1012: 设备应答；1000: 发送队列中的下一条命令；1001: 命令超时；1013: 转发消息。
	 * 超时超过 2 次后不再重发，上报 1014（曾有应答）或 1013（从未应答）。
	 */
	@Override
	public void handleMessage(Message msg) {
		if (EarTemperatureWorker.instance == null) {
			return;
		}

		int command = 0;
		switch (msg.what) {
		case 200:
		case 1012: {
			// A reply with both args zero is dropped entirely, so the timeout stays armed.
			if (msg.arg1 == 0 && msg.arg2 == 0) {
				return;
			}
			EarTemperatureWorker.instance.recordReply(msg);

			// Replies within 500 ms of the last counted one are forwarded but schedule no send, so
			// a burst produces one 1000.
			if (System.currentTimeMillis() - EarTemperatureWorker.instance.lastReplyTime > 500) {
				EarTemperatureWorker.instance.lastReplyTime = System.currentTimeMillis();
				// Example: a reply 600 ms after the send schedules the next command 1400 ms later.
				long timeoutMessageDelay = EarTemperatureWorker.instance.lastReplyTime - EarTemperatureWorker.instance.lastSendTime;
				timeoutMessageDelay = 2000 - timeoutMessageDelay;
				if (timeoutMessageDelay <= 0) {
					timeoutMessageDelay = 0;
				}
				EarTemperatureWorker.messageHandler.sendEmptyMessageDelayed(1000, timeoutMessageDelay);
			}
		}
			break;
		case 1000: {
			synchronized (EarTemperatureWorker.instance.pendingQueue) {
				if (!EarTemperatureWorker.instance.pendingQueue.isEmpty()) {
					command = EarTemperatureWorker.instance.pendingQueue.remove();
				}
			}
			// command stays 0 when the queue is empty, so nothing is sent or armed; queued
			// commands must be positive to go out.
			if (command > 0) {
				// Reset so each new command gets its own retry budget.
				EarTemperatureWorker.instance.timeoutCount = 0;

				// 需要在多个地方使用该属性
				EarTemperatureWorker.instance.currentCommand = command;

				EarTemperatureWorker.instance.sendCommand(command);
				long timeoutMessageDelay = 4000;
				// 命令 2 的超时时间加倍
				if (command == 2) {
					timeoutMessageDelay = 8000;
				}
				EarTemperatureWorker.messageHandler.sendEmptyMessageDelayed(1001, timeoutMessageDelay);
			}

		}
			break;
		case 1001: {
			EarTemperatureWorker.instance.timeoutCount++;
			// Timeouts 1 and 2 resend; the third reports and schedules nothing more. With 4000 ms
			// waits that comes 12 s after the first send, or 24 s for command 2.
			if (EarTemperatureWorker.instance.timeoutCount > 2) {
				int returnedState = 1013;
				if (EarTemperatureWorker.instance.replied) {
					returnedState = 1014;
				}
				MessageNotifier.sendState("EarTemperatureWorker", EarTemperatureWorker.instance.handler, returnedState, BFactory.getDeviceId(DeviceType.TEMPERATURE), 0, null);
				break;
			}

			// 再次发送
			EarTemperatureWorker.instance.sendCommand(EarTemperatureWorker.instance.currentCommand);

			long timeoutMessageDelay = 4000;
			// 命令 2 的超时时间加倍
			if (EarTemperatureWorker.instance.currentCommand == 2) {
				timeoutMessageDelay = 8000;
			}
			EarTemperatureWorker.messageHandler.sendEmptyMessageDelayed(1001, timeoutMessageDelay);

		}
			break;
		case 1013:
			EarTemperatureWorker.instance.recordReply(msg);
			break;
		default:
			break;

		}

		// Reached after every case except the early returns above.
		super.handleMessage(msg);
	}
}
