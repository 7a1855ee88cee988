package com.dalravik.communicate;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

public abstract class AudioCommunicator {

    private LocalAudioManager receiver;

    private Context context;

    private boolean registered;

    /**
     * 音频通信策略(inside class)
     */
    private AudioStrategy strategy;

    /**
     * Headset plug events reach handler as message 70 (arg1 1 plugged, 0 unplugged) while started.
     */
    public AudioCommunicator(Context context, Handler handler) {
        this.context = context;
        this.receiver = new LocalAudioManager(context, handler);
    }

    /* 注册广播接收器 */
    private void registerReceiver() {
        if (!registered) {
            context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
            registered = true;
        }
    }

    /**
     * 开始音频通信：监听耳机插拔，并准备音频通信策略
     */
    public void start() {
        registerReceiver();
        // No AudioStrategy (the audio framing) is given: without one nothing is played to the
        // device.
        if (strategy != null) {
            uniteStart();
        }
    }

    /**
     * 停止音频通信：终止策略，注销广播接收器
     */
    public void stop() {
        outerStop();
        unregisterReceiver();
    }

    /**
     * 按指定模式（设备命令）开始音频通信
     */
    public void startWithMode(int mode) {
        registerReceiver();
        if (strategy != null) {
            setStrategy(mode);
        }
    }

    /* 注销广播接收器 */
    private void unregisterReceiver() {
        // registered stops a second unregister, which Context rejects with
        // IllegalArgumentException.
        if (receiver != null && context != null && registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }


    /**
     * 重置后按指定类型应用音频通信策略
     */
    public void setStrategy(int type) {
        // Reset first so the new type is applied from a clean state.
        strategy.onReset();
        strategy.onApply(type);
    }

    /**
     * 重置后准备音频通信策略
     */
    public void uniteStart() {
        strategy.onReset();
        strategy.onPrepare();
    }

    /**
     * 外部终止音频通信策略(模式)
     */
    public void outerStop() {
        // release() and stop() run it with no strategy too
        if (strategy != null) {
            strategy.onReset();
        }
    }

    /**
     * 释放资源
     */
    public void release() {
        // outerStop uses strategy, so it runs before strategy is cleared.
        outerStop();
        unregisterReceiver();
        if (strategy != null) {
            strategy.isSupported();
            // After this, setStrategy and uniteStart cannot be called.
            strategy = null;
        }
    }


    /*----------------------INSIDE CLASS----------------------*/
    private abstract class AudioStrategy extends AudioSupportChecker {

        public abstract void onReset();

        public abstract void onPrepare();

        public abstract void onApply(int objType);

    }

}
