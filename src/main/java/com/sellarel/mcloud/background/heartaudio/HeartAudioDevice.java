/*
 * Drives the fetal-heart audio channel for BFactory. registerDevice records its config, init
 * creates the AudioSession and posts a start message, and send maps commands 2, 3 and 6 to
 * starting recording, stopping everything and starting writing. Recording runs three threads and
 * writing a fourth, each task given this device, while results go back to the handler as delayed
 * status messages. init must come before send, because the recorder that stopAll and startWriting
 * use is created there.
 */
package com.sellarel.mcloud.background.heartaudio;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.sellarel.mcloud.background.DeviceType;
import com.sellarel.mcloud.background.MeasureConfig;
import com.sellarel.mcloud.background.abHelper.BFactory;
import com.sellarel.mcloud.background.abHelper.CommandHelper;

import java.util.HashMap;

public class HeartAudioDevice implements CommandHelper {

	/**
	 * Created in init and dropped in uninit, so it is null outside that span.
	 */
	AudioSession recorder;
	private Handler handler;
	private Thread recordingThread;
	private Thread processingThread;
	private Thread waveThread;
	private Thread writingThread;
	/**
	 * stopAll checks this flag rather than writingThread to decide whether writing must be
	 * stopped.
	 */
	private boolean isWriting;

	/**
	 * BFactory's constructor for an AUDIO channel: the device's messages go to handler.
	 */
	public HeartAudioDevice(Context context, Handler handler) {
		this.handler = handler;
	}

	private void sendStartMessage() {
		Message message = handler.obtainMessage();
		message.what = 1012;
		// arg1 carries the device id in both its low and high 16 bits; with an id of 5 that is 5 |
		// 327680 = 327685.
		message.arg1 = BFactory.getDeviceId(DeviceType.FETAL_HEART) | BFactory.getDeviceId(DeviceType.FETAL_HEART) << 16;
		message.arg2 = 0;
		handler.sendMessageDelayed(message, 100);
	}

	/**
	 * Reports a command result as message 200, with arg1 the device id, arg2 the command and a map
	 * holding status and detail, delivered 100 ms later.
	 */
	private void sendStatusMessage(int command, int status, String content) {
		Message message = handler.obtainMessage();
		message.what = 200;
		message.arg1 = BFactory.getDeviceId(DeviceType.FETAL_HEART);
		message.arg2 = command;

		HashMap map = new HashMap();
		map.put("status", status);
		map.put("detail", content);
		message.obj = map;
		handler.sendMessageDelayed(message, 100);
	}

	/**
	 * Each stage is torn down only if it was started; recording stops through the session alone,
	 * while the other three threads are also interrupted. Always returns 0.
	 */
	public int stopAll() {
		if (recordingThread != null) {
			recorder.stopRecording();
			recordingThread = null;
		}
		if (isWriting) {
			recorder.stopWriting();
			writingThread.interrupt();
			writingThread = null;
			isWriting = false;
		}
		if (processingThread != null) {
			recorder.stopProcessing();
			processingThread.interrupt();
			processingThread = null;
		}
		if (waveThread != null) {
			recorder.stopWaveData();
			waveThread.interrupt();
			waveThread = null;
		}
		return 0;
	}

	public static void registerDevice() {
		MeasureConfig msrCfg = new MeasureConfig();
		msrCfg.deviceType = DeviceType.FETAL_HEART;
		// Device id and the single channel are both 5, reached over the audio connection kind.
		msrCfg.deviceId = 5;
		msrCfg.channels = new int[] { 5 };
		msrCfg.connectionType = BFactory.DeviceKind.AUDIO;
		msrCfg.autoOpen = true;
		msrCfg.deviceClass = HeartAudioDevice.class;
		BFactory.registerType(msrCfg);
	}

	@Override
	public int init(String address, int timeout) {
		recorder = new AudioSession(handler);
		sendStartMessage();
		return 0;
	}

	@Override
	public int send(int command, HashMap args) {
		int status;
		switch (command) {
		case 2: {
			status = startRecording();
			break;
		}
		case 3: {
			status = stopAll();
			break;
		}
		case 6: {
			startWriting();
			return 0;
		}
		default: {
			return 0;
		}
		}
		sendStatusMessage(command, status, null);
		return 0;
	}

	@Override
	public int post(int command, HashMap args) {
		return 0;
	}

	@Override
	public int cancelRelay(int command) {
		return 0;
	}

	/**
	 * Returns 1 without starting anything if any of the three threads already exists, so a second
	 * start while running is a no-op; otherwise starts recording at maximum priority, then
	 * processing and wave threads, and returns 0.
	 */
	public int startRecording() {
		if (recordingThread != null)
			return 1;
		if (processingThread != null)
			return 1;
		if (waveThread != null)
			return 1;
		recordingThread = new Thread(new RecordingTask(this), "auidoRecordingThread");
		recordingThread.setPriority(Thread.MAX_PRIORITY);
		recordingThread.start();
		processingThread = new Thread(new ProcessingTask(this), "auidoDataProcessingThread");
		processingThread.start();
		waveThread = new Thread(new WaveTask(this), "audioWaveDataGettingThread");
		waveThread.start();
		return 0;
	}

	/**
	 * A repeated call while writing reports status 1 with null detail; a first call reports 0 with
	 * the string from beginWriting, which is also handed to the writing task.
	 */
	public int startWriting() {
		int status = 1;
		String content = null;
		if (!isWriting) {
			isWriting = true;
			content = recorder.beginWriting();
			writingThread = new Thread(new WritingTask(this, content), "auidoDataWritingThread");
			writingThread.start();
			status = 0;
		}
		sendStatusMessage(6, status, content);
		return status;
	}

	@Override
	public int uninit() {
		stopAll();
		recorder = null;
		return 0;
	}
}
