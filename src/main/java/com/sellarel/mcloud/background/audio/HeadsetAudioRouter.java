/*
 * Treats a wired headset as a device connection. bind gets the AudioManager, saves the music
 * volume and registers a headset-plug receiver, then requests music focus and broadcasts a pause
 * command to music players. Plug events post messages to the handler and switch to communication
 * mode, or back to normal mode with the saved volume restored on unplug. prepare reports a headset
 * that is already plugged in. bind must come before prepare and the mode methods because they all
 * use the AudioManager it obtains, and unbind undoes the registration and the focus request.
 */
package com.sellarel.mcloud.background.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;

import com.sellarel.mcloud.background.DeviceType;
import com.sellarel.mcloud.background.abHelper.BFactory;
import com.sellarel.mcloud.background.abHelper.ConnectionManager;

public class HeadsetAudioRouter implements ConnectionManager {
    public static final String TAG = null;
    private AudioManager audioManager;
    /**
     * Read again on every bind, even one that skips registration, and written back by
     * restoreAudioMode.
     */
    private int originalVolume;
    /**
     * The same listener instance goes to requestAudioFocus and abandonAudioFocus, so the abandon
     * call releases the focus this object requested.
     */
    private AudioFocusListener focusListener = new AudioFocusListener();
    private HeadsetPlugReceiver headsetReceiver;
    private Context context;
    private int deviceId;
    private Handler handler;

    public HeadsetAudioRouter(Handler cb) {
        this.handler = cb;
    }

    /**
     * request audio focus
     */
    private void requestFocusAndPause() {
        audioManager.requestAudioFocus(focusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        //pause music
        Intent intent = new Intent();
        intent.setAction("com.android.music.musicservicecommand.pause");
        intent.putExtra("command", "pause");
        // Sends through the context stored by the first bind, so this runs only after bind has set
        // it.
        context.sendBroadcast(intent);
    }

    /**
     * drop audio focus
     */
    private void abandonFocus() {
        audioManager.abandonAudioFocus(focusListener);
    }

    @Override
    public int bind(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Only the first bind registers the receiver and takes focus, so repeated binds do not
        // register twice; the context is stored before requestFocusAndPause because that method
        // broadcasts through it.
        if (headsetReceiver == null) {
            headsetReceiver = new HeadsetPlugReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            context.registerReceiver(headsetReceiver, filter);
            this.context = context;
            requestFocusAndPause();
        }
        return 0;
    }

    @Override
    public int unbind(Context context) {
        // The field is nulled after unregistering, so a second unbind does nothing.
        if (this.headsetReceiver != null) {
            context.unregisterReceiver(this.headsetReceiver);
            this.headsetReceiver = null;
            abandonFocus();
        }
        return 0;
    }

    @Override
    public int prepare(DeviceType type, String token) {
        // Registry id for the type, 0 when the type is unregistered; every message this object
        // posts carries it.
        this.deviceId = BFactory.getDeviceId(type);
        if (audioManager.isWiredHeadsetOn()) {
            notifyHeadsetConnected();
        }
        return 0;
    }

    @Override
    public boolean isAvailable(String token) {
        return false;
    }

    @Override
    public int open(DeviceType type, String token) {
        return 0;
    }

    @Override
    public int cancel() {
        return 0;
    }

    private void notifyHeadsetConnected() {
        Message msg = handler.obtainMessage();
        msg.what = 12288;
        // Packs the id into both 16-bit halves: for deviceId 5, arg1 is (5 << 16) | 5 = 327685.
        msg.arg1 = (deviceId << 16) | deviceId;
        msg.obj = null;
        handler.sendMessage(msg);
        requestFocusAndPause();
    }

    private void notifyHeadsetDisconnected() {
        Message msg = handler.obtainMessage();
        msg.what = 1014;
        msg.arg1 = this.deviceId;
        msg.arg2 = 1;
        handler.sendMessage(msg);
    }

    public void enterCallMode() {
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(false);
    }

    public void restoreAudioMode() {
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, AudioManager.FLAG_PLAY_SOUND);
    }

    private class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Losing focus does not stop anything.
        }
    }

    class HeadsetPlugReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only states 0 and 1 are acted on, and a missing extra or any other value is ignored;
            // the message is posted before the audio mode changes.
            if (intent.hasExtra("state")) {
                if (intent.getIntExtra("state", 0) == 0) {
                    notifyHeadsetDisconnected();
                    restoreAudioMode();
                } else if (intent.getIntExtra("state", 0) == 1) {
                    notifyHeadsetConnected();
                    enterCallMode();
                }
            }
        }
    }
}
