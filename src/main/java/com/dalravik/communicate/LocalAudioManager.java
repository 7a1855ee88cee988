/*
 * Receives headset plug broadcasts and forwards each plug or unplug event to a Handler through
 * AudioLogger as message 70, with arg1 1 or 0. On plug-in it also raises music volume. Its owner
 * must register it for the broadcast; intents without a "state" extra are ignored.
 */
package com.dalravik.communicate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;

import vendor.audio.message.AudioLogger;

public class LocalAudioManager extends BroadcastReceiver {

    private AudioManager audioManager;

    private Handler handler;

    public LocalAudioManager(Context context, Handler handler) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.handler = handler;
    }

    // 耳机插入时，若STREAM_MUSIC音量低于最大音量减一，则将其调到最大音量减一
    private synchronized void ensureMaxVolume() {
        if (audioManager == null)
            return;
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // With a maximum of 15, a volume of 10 becomes 14, while 14 or 15 is left as is; the flag
        // asks for no sound or vibration on the change.
        if (currentVolume < maxVolume - 1)
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume - 1, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // States other than 0 and 1 match neither branch and send nothing.
        if (intent.hasExtra("state")){
            if (intent.getIntExtra("state",0) == 0){
                setHeadsetState(false);
                AudioLogger.sendMessage("LocalAudioManager",handler, 70, 0, 0, "请插入设备");
            }else if (intent.getIntExtra("state",0) == 1) {
                setHeadsetState(true);
                AudioLogger.sendMessage("LocalAudioManager",handler, 70, 1, 0, "设备已插入");
                // The volume is raised after the plug-in message has been sent.
                ensureMaxVolume();
            }
        }
    }

    private void setHeadsetState(boolean state){
    }
}
