package com.dalravik.communicate;

import android.content.Context;

public abstract class AudioCommunicator {

    private LocalAudioManager receiver;

    private Context context;

    private boolean registered;

    /**
     * 音频通信策略(inside class)
     */
    private AudioStrategy strategy;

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
        strategy.onReset();
    }

    /**
     * 释放资源
     */
    public void release() {
        // outerStop uses strategy, so it runs before strategy is cleared, and release can run only
        // once.
        outerStop();
        unregisterReceiver();
        if (strategy != null) {
            strategy.isSupported();
            // After this, setStrategy, uniteStart and outerStop cannot be called.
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
