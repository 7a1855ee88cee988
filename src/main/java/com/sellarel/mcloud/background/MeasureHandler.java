/*
 * Drives a connection state machine for each device from incoming Android messages. Each message
 * packs a parent type id in the low byte of arg1 and a child type id from bit 16 up. The handler
 * resolves both through BFactory and looks up the parent's DeviceInfo and state in the service. It
 * first handles the requests that apply in any state (status query, removal, self-check). It then
 * dispatches on the state it read at the start, moving DeviceInfo.state between states through the
 * service's search, open and release calls. Results go to the client with what 100, and shared
 * state lives in the service and in BFactory's static test mode flag.
 */
package com.sellarel.mcloud.background;

import android.os.Handler;
import android.os.Message;

import com.sellarel.mcloud.background.MMeasureService.ConnectState;
import com.sellarel.mcloud.background.abHelper.BFactory;
import com.sellarel.mcloud.background.audio.HeadsetAudioRouter;
import com.sellarel.mcloud.background.util.AddressValidator;

import java.util.HashMap;

/**
 * Instances run handleMessage on the thread of the Looper they were created on, one message at a
 * time, so each state change below finishes before the next message is read.
 */
class MeasureHandler extends Handler {

    /**
     * All state this handler reads or changes lives in this service; the handler keeps none of its
     * own.
     */
    final MMeasureService service;

    MeasureHandler(MMeasureService service) {
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Only the first message carrying replyTo sets the client reply channel; while one is set,
        // later replyTo values are not used.
        if (service.clientMessenger == null && msg.replyTo != null) {
            service.clientMessenger = msg.replyTo;
        }
        // Example: arg1 0x00070002 gives parenttype 2 and childType 7; arg1 2 gives childType 0,
        // which is then replaced by BFactory.getValueById(2). Bits 8 to 15 are ignored.
        int parenttype = msg.arg1 & 0x000000ff;
        int childType = msg.arg1 >> 16;
        if (childType == 0) {
            childType = BFactory.getValueById(parenttype);
        }
        DeviceType parentDevType = BFactory.getTypeById(parenttype);
        DeviceType devType = BFactory.getTypeById(childType);
        // State is read once here, so the second switch dispatches on the state at arrival even
        // when the first switch removes the device, as case 3 does.
        ConnectState state = service.getState(parentDevType);
        DeviceInfo info = service.deviceMap.get(parentDevType);

        // The current task and session are only refreshed for a known device that is not
        // disconnected; otherwise they keep the values set by an earlier message.
        if (info != null && info.state != ConnectState.DISCONNECTED) {
            service.measureTask = BFactory.getOrCreateDevice(parentDevType);//返回指定类型的外部设备对象
            service.measureSession = BFactory.getChannel(BFactory.getTypeById(childType));
        }
        /**
         * 以下是无论什么状态都会处理的消息
         */
        switch (msg.what) {
            case 4: {
                // 查询当前设备的连接状态
                int deviceId = info == null ? 0 : BFactory.getDeviceId(parentDevType);
                int code = service.stateToCode(parentDevType);
                // The address is only sent with code 1012; every other code reports an empty
                // string.
                String address = code == 1012 ? info.address : "";
                service.sendMessage(100, deviceId, code, address);
                break;
            }
            // Removal reports 1014 only if the device was open, but in every state it removes the
            // entry and resets the child channel.
            case 3:
                if (info != null && info.state == ConnectState.OPENED) {
                    service.sendMessage(100, BFactory.getDeviceId(info.deviceType), 1014, info.address);
                }
                service.removeDevice(parentDevType);
                BFactory.resetChannel(devType);
                break;
            case 73:
                // The answer comes back through this handler as an empty message, 1014 if OPENED
                // and 1013 otherwise; it has arg1 0, so it resolves to parenttype 0, not 255.
                if (msg.arg1 == 255 && msg.arg2 == 255) {
                    sendEmptyMessage(state == ConnectState.OPENED ? 1014 : 1013);
                }
                break;
        }

        switch (state) {
            // PROBING follows a direct open without a search (DISCONNECTED case 1); success is
            // reported with childType, not parenttype.
            case PROBING:
                switch (msg.what) {
                    case 1011:
                        service.sendMessage(100, parenttype, 1011, "");
                        break;
                    case 1012:
                        info.state = ConnectState.OPENED;
                        service.acquireWakeLock();
                        service.sendMessage(100, childType, 1012, info.address);
                        break;
                    case 1013:
                        if (info == null) {
                            return;
                        }
                        BFactory.setTestMode(false);
                        // A failed direct open falls back to a search with a null filter for the
                        // type resolved from childType, with test mode cleared first.
                        service.connectDevice(BFactory.getTypeById(BFactory.resolveDeviceId(childType)), null);
                        info.state = ConnectState.SEARCHING;
                        break;
                    case 1007:
                        service.sendMessage(100, parenttype, 1013, info.address);
                        service.removeDevice(parentDevType);
                        break;
                }
                break;
            case DISCONNECTED:
                // Entries are keyed by parent type, so a message whose parent id resolves to null
                // cannot be tracked and is dropped.
                if (parentDevType == null) {
                    return;
                }
                switch (msg.what) {
                    case 1:
                        //请求连接
                        info = new DeviceInfo();
                        info.deviceType = parentDevType;
                        info.childType = devType;
                        info.state = ConnectState.DISCONNECTED;
                        info.filter = (String) msg.obj;
                        // The entry is stored before the device object is fetched, so it is
                        // already in deviceMap when disconnectDevice is called for a missing
                        // device.
                        service.deviceMap.put(parentDevType, info);

                        service.measureTask = BFactory.getOrCreateDevice(parentDevType); //返回指定类型的外部设备对象
                        if (service.measureTask == null) {
                            service.disconnectDevice(parentDevType);
                            return;
                        }
                        // The search is skipped when the device reports the filter as available or
                        // the child kind is BLUETOOTH_CLASSIC; then the filter itself is used as
                        // the address and the state becomes PROBING.
                        if (!service.measureTask.isAvailable(info.filter) && BFactory.getKind(devType) != BFactory.DeviceKind.BLUETOOTH_CLASSIC) {
                            //搜索
                            service.connectDevice(parentDevType, info.filter);
                            //记录此次搜索的目标
                            info.deviceType = parentDevType;
                            info.childType = devType;
                            info.state = ConnectState.SEARCHING;
                            service.deviceMap.put(parentDevType, info);
                        } else {
                            //无需搜寻，直接连接
                            info.address = info.filter;
                            // A direct open passes 10 * 1000 as its last argument; the opens after
                            // a scan match pass 15 * 1000.
                            service.openDevice(parentDevType, devType, info.filter, 10 * 1000);
                            info.state = ConnectState.PROBING;
                            service.deviceMap.put(parentDevType, info);
                        }
                        break;
                    case 12288:
                        // Scan results arrive in this state only for the headset audio route;
                        // others, and those for a type no longer asked for, are ignored.
                        if (info != null && service.measureTask instanceof HeadsetAudioRouter) {
                            HashMap data = new HashMap<>();
                            data.put("detail", (String) msg.obj);
                            service.sendMessage(100, parenttype, 1003, data);
                            String address = (String) msg.obj;
                            // info is the object stored in deviceMap, so setting its fields
                            // updates the entry without another put; FOUND is passed straight
                            // through to OPENING.
                            info.state = ConnectState.FOUND;
                            info.address = address;
                            service.openDevice(parentDevType, devType, address, 15 * 1000);
                            info.state = ConnectState.OPENING;
                        }
                        break;
                }
                break;
            case SEARCHING:
                switch (msg.what) {
                    case 12289:
                    case 1007:
                        // A search that ends without a match or fails resets the parent's stored
                        // value to 0 and reports 1006; the entry stays in deviceMap as
                        // DISCONNECTED.
                        info.state = ConnectState.DISCONNECTED;
                        BFactory.setValue(parenttype, 0);        //外部设备标示恢复初始值
                        service.sendMessage(100, parenttype, 1006, "1|not found");
                        break;
                    case 1002:
                        // A 1002 that arrives while test mode is set, as after a kind switch, is
                        // not reported and clears test mode; later ones are reported.
                        if (!BFactory.isTestMode()) {
                            service.sendMessage(100, parenttype, 1002, "");
                        } else {
                            BFactory.setTestMode(false);
                        }
                        break;
                    case 1008:
                        service.sendMessage(100, parenttype, 1008, "");
                        break;
                    case 12288: {
                        HashMap data = new HashMap<>();
                        data.put("detail", (String) msg.obj);
                        // Each scan result is reported with its rssi from arg2 before the filter
                        // check, so the client also sees devices that do not match.
                        data.put("rssi", msg.arg2);
                        service.sendMessage(100, parenttype, 1003, data);
                        String address = (String) msg.obj;
                        info.state = ConnectState.FOUND;
                        // 地址与过滤条件不符，且不允许自动打开时不处理
                        if (info.filter == null || info.filter.length() <= 1 || !address.contains(info.filter)) {
                            // Trace: filter "AB" with obj "name|AA:AB" passes; filter "X" is too
                            // short and, not being ":", breaks; a null or ":" filter goes on only
                            // if BFactory.isAvailable(devType).
                            if (info.filter != null && !info.filter.equals(":") || !BFactory.isAvailable(devType)) {
                                break;
                            }
                        }
                        // msg.obj holds text, then '|', then the address: "name|AA:BB" gives
                        // "AA:BB"; with no '|', indexOf is -1 and substring(0) keeps the whole
                        // string.
                        if (address != null) address = address.substring(address.indexOf('|') + 1);

                        // A device whose kind differs from the parent's is not opened here: only
                        // an unfiltered search records the address, cancels the task, sets test
                        // mode and searches again for the child type.
                        if (BFactory.getKind(devType) != BFactory.getKind(parentDevType)) {
                            if (info.filter != null && !info.filter.equals(":")) {
                                break;
                            }
                            info.address = address;
                            service.measureTask.cancel();
                            BFactory.setTestMode(true);
                            service.startSearch(devType, address);
                            info.state = ConnectState.RESEARCH;
                            service.deviceMap.put(parentDevType, info);
                            break;
                        }
                        info.deviceType = parentDevType;
                        info.childType = devType;
                        info.address = address;
                        // Same kind: the matched address is opened directly and the entry moves to
                        // OPENING.
                        service.openDevice(parentDevType, devType, address, 15 * 1000);
                        info.state = ConnectState.OPENING;
                        service.deviceMap.put(parentDevType, info);
                        break;
                    }
                }
                break;
            // RESEARCH waits on the second search begun at a kind switch; test mode blocks its
            // scan results until the matching 1002 clears it.
            case RESEARCH:
                switch (msg.what) {
                    case 1002:
                        BFactory.setTestMode(false);
                        break;
                    case 12288: {
                        if (BFactory.isTestMode()) {
                            break;
                        }
                        HashMap data = new HashMap<>();
                        data.put("detail", (String) msg.obj);
                        data.put("rssi", msg.arg2);
                        // Unlike the other states, this scan report carries
                        // BFactory.getDeviceId(parentDevType) as arg1 rather than the raw
                        // parenttype.
                        service.sendMessage(100, BFactory.getDeviceId(parentDevType), 1003, data);

                        String address = (String) msg.obj;
                        // 地址与过滤条件不符，且不允许自动打开时不处理
                        if (info.filter == null || info.filter.length() <= 1 || !address.contains(info.filter)) {
                            if (info.filter != null && !info.filter.equals(":") || !BFactory.isAvailable(devType)) {
                                break;
                            }
                        }
                        if (address != null) {
                            address = address.substring(address.indexOf('|') + 1);
                        }
                        info.deviceType = parentDevType;
                        info.childType = devType;
                        info.address = address;
                        service.openDevice(parentDevType, devType, address, 15 * 1000);
                        info.state = ConnectState.OPENING;
                        service.deviceMap.put(parentDevType, info);
                        break;
                    }
                    // Both 12289 and 12290 open the address recorded when the kind switch began,
                    // without waiting for a scan match.
                    case 12289:
                        info.deviceType = parentDevType;
                        info.childType = devType;
                        info.state = ConnectState.OPENING;
                        service.deviceMap.put(parentDevType, info);
                        service.openDevice(parentDevType, devType, info.address, 15 * 1000);
                        break;
                    case 12290:
                        info.deviceType = parentDevType;
                        info.childType = devType;
                        service.openDevice(parentDevType, devType, info.address, 15 * 1000);
                        info.state = ConnectState.OPENING;
                        service.deviceMap.put(parentDevType, info);
                        break;
                }
                break;
            case FOUND:
                if (parentDevType == null) {
                    return;
                }
                switch (msg.what) {
                    case 1007:
                        info.state = ConnectState.DISCONNECTED;
                        BFactory.setValue(parenttype, 0);//外部设备标示恢复初始值
                        // Unlike the same message in SEARCHING, a failure here also resets the
                        // child channel.
                        BFactory.resetChannel(devType);//重置通道
                        service.sendMessage(100, parenttype, 1006, "1|not found");
                        break;
                    case 12290:
                        info.state = ConnectState.FOUND;
                        // 12290 leaves the state at FOUND and only tells the client 1005.
                        service.sendMessage(100, parenttype, 1005, "found");
                        break;
                    case 1: {
                        info.deviceType = parentDevType;
                        info.childType = devType;
                        // Here msg.obj is a chosen address, not a filter; a null or invalid one
                        // restarts the search with the stored filter.
                        String address = (String) msg.obj;
                        if (address != null && AddressValidator.isValid(address)) {
                            // 检查设备类型是否一致
                            if (BFactory.getKind(devType) != BFactory.getKind(parentDevType)) {
                                // A different kind starts RESEARCH with the address as both filter
                                // and target, the same steps SEARCHING takes for an unfiltered
                                // match.
                                service.measureTask.cancel();
                                BFactory.setTestMode(true);
                                info.state = ConnectState.RESEARCH;
                                info.filter = address;
                                info.address = address;
                                service.deviceMap.put(parentDevType, info);
                                service.startSearch(devType, address);
                                break;
                            }
                            info.deviceType = parentDevType;
                            info.childType = devType;
                            info.address = address;
                            info.state = ConnectState.OPENING;
                            service.openDevice(parentDevType, devType, address, 15 * 1000);
                            service.deviceMap.put(parentDevType, info);
                            break;
                        }
                        service.connectDevice(parentDevType, info.filter);
                        info.state = ConnectState.SEARCHING;
                        break;
                    }
                    case 12288: {
                        HashMap data = new HashMap<>();
                        data.put("detail", (String) msg.obj);
                        data.put("rssi", msg.arg2);
                        service.sendMessage(100, parenttype, 1003, data);
                        String address = (String) msg.obj;
                        // 地址与过滤条件不符，且不允许自动打开时不处理
                        if (info.filter == null || info.filter.length() <= 1 || !address.contains(info.filter)) {
                            if (info.filter != null && !info.filter.equals(":") || !BFactory.isAvailable(devType)) {
                                break;
                            }
                        }
                        // The text up to '|' is stripped as in SEARCHING before the address is
                        // opened.
                        address = address.substring(address.indexOf('|') + 1);
                        info.deviceType = parentDevType;
                        info.childType = devType;
                        info.address = address;
                        service.openDevice(parentDevType, devType, address, 15 * 1000);
                        info.state = ConnectState.OPENING;
                        service.deviceMap.put(parentDevType, info);
                        break;
                    }
                }
                break;
            case OPENING:
                switch (msg.what) {
                    case 1011:
                        service.sendMessage(100, parenttype, 1011, "");
                        break;
                    case 1012:
                        info.state = ConnectState.OPENED;
                        service.deviceMap.put(parentDevType, info);
                        service.acquireWakeLock();
                        // Success reports msg.obj as the device sent it, while PROBING reports the
                        // stored address.
                        service.sendMessage(100, childType, 1012, msg.obj);
                        break;
                    case 1007:
                    case 1013: {
                        if (info == null) return;
                        if (parentDevType == null) {
                            return;
                        }
                        // A non-string obj becomes "", which passes the check below only if the
                        // stored address is null or empty.
                        String address = "";
                        if (msg.obj instanceof String)
                            address = (String) msg.obj;
                        // 断开的不是当前设备时忽略
                        if (!(info.address == null || info.address.equals(address))) {
                            break;
                        }
                        // Both 1007 and 1013 are reported to the client as 1013 before the entry
                        // is removed.
                        service.sendMessage(100, parenttype, 1013, address);
                        service.removeDevice(parentDevType);
                        break;
                    }
                }

                break;
            case OPENED:
                switch (msg.what) {
                    case 1007:
                    case 1014: {
                        if (info == null) return;
                        String address = "";
                        if (msg.obj instanceof String)
                            address = (String) msg.obj;
                        // arg2 0 checks the address, so a disconnect of another device is ignored,
                        // then releases the device, reports 1014 and releases the task. Any other
                        // arg2 releases the device, reports 1007 and keeps the task.
                        if (msg.arg2 == 0) {
                            if (parentDevType == null) {
                                return;
                            }
                            if (!(info.address == null || info.address.equals(address))) {
                                return;
                            }
                            service.releaseDevice(info);
                            service.sendMessage(100, BFactory.getDeviceId(info.deviceType), 1014, address);
                            service.releaseTask(info);
                        } else {
                            service.releaseDevice(info);
                            service.sendMessage(100, BFactory.getDeviceId(info.deviceType), 1007, address);
                        }
                        // Both branches reach this once the device is released, so the child
                        // channel is reset whether or not the task was kept.
                        BFactory.resetChannel(devType);
                        break;
                    }
                    // Commands 2, 5 and 6 pass arg2 and msg.obj, cast to HashMap, to the current
                    // session unchanged, and are dropped when no session exists.
                    case 2:
                        if (service.measureSession == null) return;
                        service.measureSession.send(msg.arg2, (HashMap) msg.obj);
                        break;
                    case 5:
                        if (service.measureSession == null) return;
                        service.measureSession.post(msg.arg2, (HashMap) msg.obj);
                        break;
                    case 6:
                        if (service.measureSession == null) return;
                        service.measureSession.cancelRelay(msg.arg2);
                        break;
                    // Messages 200 and 300 are relayed to the client with arg1 replaced by the
                    // parent type id and with arg2 and obj unchanged.
                    case 200:
                        service.sendMessage(200, parenttype, msg.arg2, msg.obj);
                        break;
                    case 300:
                        service.sendMessage(300, parenttype, msg.arg2, msg.obj);
                        break;
                }
                break;
        }
    }
}
