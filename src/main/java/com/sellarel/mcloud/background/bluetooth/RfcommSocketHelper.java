package com.sellarel.mcloud.background.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * <p>直接调用 BluetoothDevice 的隐藏接口。</p>
 */
public class RfcommSocketHelper {

	/**
	 * 系统提供的隐藏方法，通过反射构建，可用来在需要的时候创建一条RFCOMM连接
	 */
	private static final Method createRfcommSocketMethod = findMethod(
			BluetoothDevice.class, "createRfcommSocket", new Class[] { int.class });

	/**
	 *意思是iRFCOMM 作为客户端来发起连接。
	 */
	private static final Method createInsecureRfcommSocketMethod = findMethod(
			BluetoothDevice.class, "createInsecureRfcommSocket", new Class[] { int.class });

	public final BluetoothDevice device;

	static {
		findMethod(BluetoothDevice.class,
				"setPin", new Class[] { byte[].class });
		findMethod(BluetoothDevice.class,
				"setPasskey", new Class[] { int.class });
		findMethodNoArgs(
				BluetoothDevice.class, "cancelBondProcess");

		/*
		 * 系统提供的隐藏构造方法，通过反射查找:
		 * BluetoothSocket(int type, int fd, boolean auth, boolean encrypt,
		 * BluetoothDevice device, int port, ParcelUuid uuid)
		 */
		findConstructor(
				BluetoothSocket.class, new Class[] { int.class, int.class,
						boolean.class, boolean.class, BluetoothDevice.class,
						int.class, ParcelUuid.class });
	}

	/**
	 * 忽略方法是否存在的问题，找不到时返回 null
	 * 
	 * @param clazz
	 * @param methodName
	 * @param parameterTypes
	 * @return
	 */
	private static Method findMethod(Class clazz, String methodName,
			Class[] parameterTypes) {
		// getMethod sees only public methods, inherited ones included; any lookup failure yields
		// null, so loading this class never fails and callers must check for null.
		try {
			return clazz.getMethod(methodName, parameterTypes);
		} catch (Exception e) {
			return null;
		}
	}

	private static Method findMethodNoArgs(Class clazz, String methodName) {
		try {
			return clazz.getMethod(methodName);
		} catch (Exception e) {
			return null;
		}
	}

	private static Constructor findConstructor(Class clazz, Class[] parameterTypes) {
		try {
			// getDeclaredConstructor searches only constructors declared on this class, at any
			// visibility; setAccessible lets a non-public one be invoked.
			Constructor<?> localConstructor = clazz.getDeclaredConstructor(parameterTypes);
			if (!localConstructor.isAccessible()) {
				localConstructor.setAccessible(true);
			}
			return localConstructor;
		} catch (Exception e) {
		}

		// Reached when the lookup or setAccessible throws.
		return null;
	}


	/**
	 * @param device 不能为 null
	 */
	public RfcommSocketHelper(BluetoothDevice device) {
		
		// Rejecting null here means toString and both reflective invokes always have a device.
		if (device == null) {
			throw new NullPointerException();
		}
		this.device = device;
	}

	/**
	 * <p>通过反射调用隐藏方法 createRfcommSocket，在指定通道上创建 RFCOMM socket。</p>
	 * 
	 * @throws NoSuchMethodException
	 *             隐藏方法不存在时
	 * @throws Exception
	 *             隐藏方法本身抛出的异常
	 */
	public BluetoothSocket createRfcommSocket(int channel) throws Exception {

		// A method missing on this platform is reported as NoSuchMethodException instead of
		// failing inside invoke.
		if (createRfcommSocketMethod == null) {
			throw new NoSuchMethodException("createRfcommSocket");
		}

		try {
			return (BluetoothSocket) createRfcommSocketMethod.invoke(device, channel);
		} catch (InvocationTargetException e) {
			// Unwraps the wrapper so callers see the exception the hidden method threw, such as an
			// IOException; a cause that is an Error or null leaves the wrapper itself thrown.
			if (e.getCause() instanceof Exception) {
				throw (Exception) e.getCause();
			} else {
				throw e;
			}
		}
	}

	/**
	 * Creates an insecure RFCOMM socket on the given channel by calling the
	 * hidden method createInsecureRfcommSocket.
	 * <p>
	 * The communication channel will not have an authenticated link key.
	 * <p>
	 * Use {@link #createRfcommSocket(int)}, if an authenticated
	 * communication channel is desired.
	 * <p>
	 * 意思是iRFCOMM 作为客户端来发起连接。
	 * 
	 * @param channel
	 *            Channel to create the socket on.
	 * @return a RFCOMM BluetoothSocket.
	 * @throws NoSuchMethodException
	 *             if the hidden method is not available
	 * @throws Exception
	 *             thrown by the hidden method itself
	 */
	public BluetoothSocket createInsecureRfcommSocket(int channel) throws Exception {

		// Same null check and unwrapping as createRfcommSocket.
		if (createInsecureRfcommSocketMethod == null) {
			throw new NoSuchMethodException("createInsecureRfcommSocket");
		}

		try {
			return (BluetoothSocket) createInsecureRfcommSocketMethod.invoke(device, channel);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof Exception) {
				throw (Exception) e.getCause();
			} else {
				throw e;
			}
		}
	}


	@Override
	public String toString() {
		// Delegates entirely to the device.
		return device.toString();
	}
}
