/*
 * Singleton that turns setting-result events from the event bus into callbacks on the main thread.
 * Callbacks sit in a map keyed by the request id as a decimal string. When a SettingEvent arrives,
 * its entry is looked up and removed, and the result code is passed on through ThreadDispatcher.
 * Global publish events are received but change nothing.
 */
package cn.galvilio.icdevicemanager.settings;

import cn.galvilio.icdevicemanager.SettingCallback;
import cn.galvilio.icdevicemanager.support.Logger;
import cn.galvilio.icdevicemanager.support.ThreadDispatcher;
import cn.galvilio.icdevicemanager.eventbus.Event;
import cn.galvilio.icdevicemanager.eventbus.EventBus;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.global.ICGPublishEvent;
import cn.galvilio.icdevicemanager.notify.setting.SettingEvent;

import java.util.HashMap;

public class SettingEventHandler implements EventBus.EventListener {

    /**
     * Package-private so code in this package can register a callback under the same decimal key
     * that onSettingResult builds, for example request id 42 as "42".
     */
    HashMap<String, SettingCallback> callbacks;
    private static SettingEventHandler instance;
    private static final Integer lock = 0x01;

    private void onSettingResult(SettingEvent evt) {
        Logger.info("SettingMgr", "setting result, mac=%s, code=%s", evt.device.getMacAddr(), evt.code);
        String tag = String.format("%d", evt.requestId);
        SettingCallback cb = callbacks.get(tag);
        ICConstant.ICSettingCallBackCode code = evt.code;
        // Removed before dispatch, so each callback fires at most once; a repeated event for the
        // same id finds no entry and is only logged.
        callbacks.remove(tag);
        if(cb != null) {
            ThreadDispatcher.getInstance().postToMain(new ThreadDispatcher.Task() {
                @Override
                public void run() {
                    cb.onResult(code);
                }
            });
        }
    }

    private void onGlobalEvent(ICGPublishEvent event) {
        switch (event.eventType) {
            case ICGPublishEventTypeSDKInitFinish:
                break;
            default:
                break;
        }
    }

    public static SettingEventHandler getInstance() {
        // init runs inside the lock, so the map and subscriptions exist before any caller gets the
        // instance.
        synchronized (lock) {
            if (instance == null) {
                instance = new SettingEventHandler();
                instance.init();
            }
            return instance;
        }
    }

    @Override
    public void onEvent(Event evt) {
        if (evt instanceof ICGPublishEvent) {
            onGlobalEvent((ICGPublishEvent) evt);
        } else if (evt instanceof SettingEvent) {
            onSettingResult((SettingEvent) evt);
        }
    }

    public void init() {
        callbacks = new HashMap<>();
        EventBus.subscribe(SettingEvent.class, this);
        EventBus.subscribe(ICGPublishEvent.class, this);
    }

}
