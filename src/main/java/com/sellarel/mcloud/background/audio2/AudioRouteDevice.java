/*
 * Wraps an audio communicator as a factory channel whose `init` starts it and `uninit` stops it,
 * while `send`, `post` and `cancelRelay` do nothing and return 0. Starting first puts the phone in
 * normal mode with the speaker off and music volume one below maximum, then waits 400 ms before
 * the base class starts. Stopping switches to in-call mode with the speaker on and restores the
 * music volume read at construction, then stops the base class. `register()` enlists it as an
 * auto-opened audio device with id and channel 4.
 */
package com.sellarel.mcloud.background.audio2;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;

import com.dalravik.communicate.AudioCommunicator;
import com.sellarel.mcloud.background.DeviceType;
import com.sellarel.mcloud.background.MeasureConfig;
import com.sellarel.mcloud.background.abHelper.BFactory;
import com.sellarel.mcloud.background.abHelper.CommandHelper;

import java.util.HashMap;

public class AudioRouteDevice extends AudioCommunicator implements CommandHelper {
	/**
	 * Written back by `enableCallAudio()`, so each stop returns the music stream to the level it
	 * had when this object was built, not the level before the last start.
	 */
	private int savedVolume;

	private AudioManager audioManager;

	/**
	 * BFactory's constructor for an AUDIO channel. The music volume at creation is the one stop()
	 * restores.
	 */
	public AudioRouteDevice(Context context, Handler handler) {
		super(context, handler);
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	@Override
	public int init(String address, int timeout) {
		start();
		return 0;
	}

	@Override
	public int uninit() {
		stop();
		return 0;
	}

	@Override
	public int send(int category, HashMap data) {
		return 0;
	}

	@Override
	public int post(int category, HashMap data) {
		return 0;
	}

	@Override
	public int cancelRelay(int taskId) {
		return 0;
	}

	@Override
	public void release() {
		super.release();
	}

	@Override
	public void start() {
		resetAudioRoute();
		super.start();
	}

	@Override
	public void stop() {
		enableCallAudio();
		super.stop();
	}

	/**
	 * 切换到普通模式，关闭扬声器，并将媒体音量设为最大值减一
	 */
	private void resetAudioRoute() {
		audioManager.setMode(
				AudioManager.MODE_NORMAL);
		audioManager.setSpeakerphoneOn(false);
		// Example: a stream maximum of 15 sets the music volume to 14.
		int max = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - 1;
		audioManager.setStreamVolume(
				AudioManager.STREAM_MUSIC, max,
				AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

		// Blocks the calling thread for 400 ms before `super.start()` runs. An interrupt only
		// prints the trace and the start still goes on.
		try {
			Thread.sleep(400);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reverses `resetAudioRoute`, and `FLAG_PLAY_SOUND` plays the volume-change sound when the
	 * saved level is set.
	 */
	private void enableCallAudio() {
		audioManager.setMode(
				AudioManager.MODE_IN_CALL);
		audioManager.setSpeakerphoneOn(true);
		audioManager.setStreamVolume(
				AudioManager.STREAM_MUSIC, savedVolume,
				AudioManager.FLAG_PLAY_SOUND);
	}

	public static void register() {
		MeasureConfig config = new MeasureConfig();
		config.deviceType = DeviceType.BLOOD_SUGURE;
		config.deviceId = 4;
		config.channels = new int[] { 4 };
		config.connectionType = BFactory.DeviceKind.AUDIO;
		config.autoOpen = true;
		config.deviceClass = AudioRouteDevice.class;
		BFactory.registerType(config);
	}
}
