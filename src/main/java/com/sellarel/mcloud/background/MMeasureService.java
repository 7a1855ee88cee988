/*
 * Keeps one client's measuring devices connected in the background, holding each device's
 * connection state in deviceMap and reporting to the client through a Messenger. startSearch,
 * connectDevice and openDevice each get a ConnectionManager from BFactory, bind it to this service
 * and start it. When BFactory has no task for a type, disconnectDevice tells the client code 1008
 * and tears that device down. Teardown always runs as removeDevice, then releaseDevice (command
 * channel, BFactory value, wake lock), then releaseTask (cancel, unbind, cache reset), then the
 * map entry is dropped. A partial wake lock is taken in onCreate and released on teardown or
 * onDestroy.
 */
package com.sellarel.mcloud.background;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;

import com.sellarel.mcloud.background.abHelper.BFactory;
import com.sellarel.mcloud.background.abHelper.CommandHelper;
import com.sellarel.mcloud.background.abHelper.ConnectionManager;

import java.util.HashMap;
import java.util.Map;

public class MMeasureService extends Service {

	private PowerManager.WakeLock wakeLock;

	/**
	 * The one live connection task; each start, connect or open replaces it, and only openDevice
	 * cancels the previous one first.
	 */
	ConnectionManager measureTask;

	/**
	 * Command channel that only openDevice sets; releaseDevice uninits it and sets it back to
	 * null.
	 */
	CommandHelper measureSession;
	private Messenger serviceMessenger = null;
	/**
	 * Set to null in onUnbind, after which sendMessage drops every message.
	 */
	Messenger clientMessenger = null;
	/**
	 * Per-type state cache; a type with no entry reads as DISCONNECTED in getState.
	 */
	Map<DeviceType, DeviceInfo> deviceMap = new HashMap<>();
	/**
	 * The same handler goes to BFactory.init and backs every Messenger returned from onBind or
	 * onRebind.
	 */
	Handler handler = new MeasureHandler(this);

	// 将设备连接状态转换为对外的状态码
	final int stateToCode(DeviceType device) {
		ConnectState connectState = getState(device);
		switch(connectState) {
		case SEARCHING:
			return 1002;
		case OPENING:
			return 1011;
		case OPENED:
			return 1012;
		case DISCONNECTED:
		default:
			return 1001;
		}
	}

	/**
	 * Returns 0 both after a send and when no client is bound; -1 only when the remote send
	 * throws.
	 */
	final int sendMessage(int what, int arg1, int arg2, Object obj) {
		if (clientMessenger == null)
			return 0;

		Message msg = Message.obtain();
		msg.what = what;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		msg.obj = obj;

		try {
			clientMessenger.send(msg);
			return 0;
		} catch (RemoteException e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * The client is told first (what 100, arg1 the device id, arg2 1008), even when deviceMap has
	 * no entry and removeDevice then does nothing.
	 */
	final void disconnectDevice(DeviceType device) {
		//通知主程也数据改变
		sendMessage(100, BFactory.getDeviceId(device), 1008, null);
		//通知管理连接心态的静态实体，清除原设备连接状态为断开
		//以便于下次再连接
		removeDevice(device);
	}

	/**
	 * When BFactory has no channel for the child, this returns after binding the task, without
	 * init and without storing the parent's id against the child's id.
	 */
	final void openDevice(DeviceType parent, DeviceType child, String address, int timeout) {
		if (measureTask != null) {
			measureTask.cancel();
		}

		//打开设备
		measureTask = BFactory.getOrCreateDevice(child);
		if (measureTask == null) {
			//通知客户端设备不支持
			disconnectDevice(child);
			return;
		}
		measureTask.bind(this);

		measureSession = BFactory.getChannelInstance(child);
		if (measureSession == null) {
			return;
		}
		measureSession.init(address, timeout);
		BFactory.setValue(BFactory.getDeviceId(parent), BFactory.getDeviceId(child));

	}

	/**
	 * 
	 * 连接设备
	 * 
	 */
	final void connectDevice(DeviceType type, String address) {

		// Starts the task with prepare, where startSearch uses open; the previous measureTask is
		// overwritten without a cancel.
		measureTask = BFactory.getOrCreateDevice(type);
		if (measureTask == null) {
			//通知客户端设备不支持,解绑设备动作
			disconnectDevice(type);
			return;
		}
		//设备拥有者是服务
		measureTask.bind(this);

		measureTask.prepare(type, address);

	}

	/**
	 * 释放设备的资源，但是保持设备状态的缓存
	 * 
	 */
	final void releaseDevice(DeviceInfo deviceinfo) {

		// The DeviceInfo stays in deviceMap with state DISCONNECTED, and the BFactory value for
		// its id is set to 0, clearing the link openDevice stored.
		if (measureSession != null) {
			measureSession.uninit();
			BFactory.resetChannel(deviceinfo.childType);
			measureSession = null;
		}
		if (deviceinfo != null) {
			deviceinfo.commandHelper = null;
			deviceinfo.state = ConnectState.DISCONNECTED;

			BFactory.setValue(BFactory.getDeviceId(deviceinfo.deviceType), 0);
		}

		// The lock is not counted, so one teardown lets the CPU sleep even if other devices remain
		// in deviceMap.
		releaseWakeLock();
	}

	/**
	 * The partial wake lock is created once and acquired on each call, not counted, so one release
	 * drops it however often it was taken. onCreate takes it; releaseDevice and onDestroy drop it.
	 */
	final void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, MMeasureService.class.getCanonicalName());
			wakeLock.setReferenceCounted(false);
		}
		wakeLock.acquire();
	}

	/**
	 * Same failure path as connectDevice, but the task is started with open.
	 */
	final void startSearch(DeviceType type, String address) {

		measureTask = BFactory.getOrCreateDevice(type);
		if (measureTask == null) {
			//移除设备，通知生命周期已走到尽头
			disconnectDevice(type);
			return;
		}

		measureTask.bind(this);

		measureTask.open(type, address);

	}

	final void releaseTask(DeviceInfo deviceinfo) {

		// The task is cancelled and unbound before the field is cleared, and BFactory's cache for
		// this device type is reset.
		if (measureTask != null) {
			measureTask.cancel();
			//取消服务持有
			measureTask.unbind(this);
			measureTask = null;

			BFactory.resetDeviceCache(deviceinfo.deviceType);
		}

		if (deviceinfo != null) {
			deviceinfo.connection = null;
		}
	}

	/**
	 * 获取设备当前的连接状态，未记录的设备视为断开
	 * 
	 */
	final ConnectState getState(DeviceType device) {
		//找回设备此刻状态
		DeviceInfo info = deviceMap.get(device);
		// A missing entry and a stored DISCONNECTED give the same result.
		ConnectState state = ConnectState.DISCONNECTED;

		if (info == null) {
			// 未曾连接，走起。
			state = ConnectState.DISCONNECTED;
		} else {
			state = info.state;
		}

		return state;

	}

	/**
	 * 移除DeviceInfo
	 */
	final void removeDevice(DeviceType type) {
		// The entry is removed last because both release steps read its fields.
		DeviceInfo deviceinfo = deviceMap.get(type);
		if (deviceinfo != null) {
			//释放调用堆栈
			releaseDevice(deviceinfo);
			//释放Task
			releaseTask(deviceinfo);
			//释放设备
			deviceMap.remove(deviceinfo.deviceType);
		}
	}

	private void releaseWakeLock() {
		// The field is cleared only after a release, so the next acquireWakeLock builds a new
		// lock.
		if (wakeLock != null) {
			if (wakeLock.isHeld()) {
				wakeLock.release();
				wakeLock = null;
			}
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Each bind wraps the same handler, so messages from every binding reach one handler.
		serviceMessenger = new Messenger(handler);
		return serviceMessenger.getBinder();
	}

	@Override
	public void onCreate() {
		BFactory.init(this, handler);
		acquireWakeLock();
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Each open session and its task end with the service.
		for (Object type : deviceMap.keySet().toArray()) {
			removeDevice((DeviceType) type);
		}
		releaseWakeLock();
		super.onDestroy();
	}

	@Override
	public void onRebind(Intent intent) {
		serviceMessenger = new Messenger(handler);
		super.onRebind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, not onBind, when a client binds again.
		clientMessenger = null;
		return true;
	}

	/**
	 * Only SEARCHING, OPENING and OPENED map to their own codes in stateToCode.
	 */
	public enum ConnectState {
		DISCONNECTED, PROBING, SEARCHING, FOUND, RESEARCH, OPENING, OPENED
	}

}
