/*
 * Runs a Bluetooth LE scan with the BluetoothAdapter LeScan callback, optionally keeps only
 * devices whose address and name are in a ScanFilter, and passes each result to one listener.
 * dispatchDataForVersions chooses a manufacturer-data parser by the advertised device name and
 * hands the parsed DTO on. startScan does nothing unless a listener is set and the adapter is on,
 * and isScanning blocks a second start until stopScan clears it.
 */
package com.zalsarel.lib.core.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.zalsarel.lib.core.scan.parser.ScanUtils;
import com.zalsarel.lib.core.scan.protocal.DTOManafactureBase;
import com.zalsarel.lib.core.scan.protocal.DTOScaleManafactureV1;
import com.zalsarel.lib.core.scan.protocal.DTOScaleManafactureV2;
import com.zalsarel.lib.core.scan.protocal.DTOScaleManafactureV3;
import com.zalsarel.lib.core.utils.Trace;

import java.util.List;

/**
 * 用于扫描自定义型号的所有已开启设备
 * 
 */
public class MODeviceScanner {

	private BluetoothAdapter mBtAdapter;
	private Context context;

	/**
	 * Read and written only inside the synchronized startScan and stopScan.
	 */
	private boolean isScanning = false;

	// 筛选器
	private ScanFilter scanFilter;

	private DeviceScanListener deviceScanListener;

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {

			// Checked on each advertisement, so setting the listener to null during a scan drops
			// results without stopping the scan.
			if (deviceScanListener == null) {
				return;
			}

			String address = device.getAddress();

			if (scanFilter == null) {
				dispatchDataForVersions(scanRecord, device);
			} else {
				List<String> targetDevices = scanFilter.getTargetDevices();
				List<String> targetNames = scanFilter.getTargetName();

				// A null list places no limit on that field; a device must pass both lists when
				// both are set.
				if ((targetDevices == null || targetDevices.contains(address))
						&& (targetNames == null || targetNames.contains(device
								.getName()))) {
					dispatchDataForVersions(scanRecord, device);
				}
			}
		}
	};

	/**
	 * Advertisements without manufacturer data are dropped. Name matching ignores case: "mo" uses
	 * the V1 parser, "M1" V2, "M2" or "M5" V3, and any other name, null included, is reported with
	 * null detail.
	 */
	private void dispatchDataForVersions(byte[] scanRecord,
			BluetoothDevice device) {
		TypeManufacturerData data = AdParser.parseManufacturer(scanRecord);

		if (data == null)
			return;

		byte[] manufData = data.getBytes();
		String name = device.getName();
		String address = device.getAddress();

		if ("MO".equalsIgnoreCase(name)) {
			DTOScaleManafactureV1 dtoScaleManafactureV1 = ScanUtils
					.parserMOManufacturerFromAdvertisement(manufData);
			deviceScanListener.onDeviceScanned(address, name,
					dtoScaleManafactureV1);
		} else if ("M1".equalsIgnoreCase(name)) {
			DTOScaleManafactureV2 dtoScaleManafactureV2 = ScanUtils
					.parserManufacturerFromAdvertisement(manufData);
			deviceScanListener.onDeviceScanned(address, name,
					dtoScaleManafactureV2);
		} else if ("M2".equalsIgnoreCase(name) || "M5".equalsIgnoreCase(name)) {
			DTOScaleManafactureV3 dtoScaleManafactureV3 = ScanUtils
					.parserM2ManufacturerFromAdvertisement(manufData);
			deviceScanListener.onDeviceScanned(address, name,
					dtoScaleManafactureV3);
		} else {
			deviceScanListener.onDeviceScanned(address, name, null);
		}
	}

	/**
	 * The cached adapter is reused only while it is enabled; otherwise it is fetched again, so
	 * Bluetooth turned on later is picked up.
	 */
	private boolean isBleAdapterAvailable() { // 获取手机蓝牙，检查是否已开启
		if (mBtAdapter != null && mBtAdapter.isEnabled()) {
			return true;
		} else {
			BluetoothManager bluetoothManager = (BluetoothManager) context
					.getSystemService(Context.BLUETOOTH_SERVICE);
			mBtAdapter = bluetoothManager.getAdapter();
			// check BLE was on
			if (mBtAdapter == null || !mBtAdapter.isEnabled()) {
				return false;
			}
		}

		return true;
	}

	public MODeviceScanner(Context context) {
		this.context = context;
	}

	public void setDeviceScanListener(DeviceScanListener deviceScanListener) {
		this.deviceScanListener = deviceScanListener;
	}

	public void setScanFilter(ScanFilter scanFilter) {
		this.scanFilter = scanFilter;
	}

	/**
	 * Each of the three early returns is silent, so a caller cannot tell a refused start from a
	 * running one.
	 */
	public synchronized void startScan() {
		Trace.e("scanning: " + isScanning);

		if (isScanning) // 正在扫描
			return;

		if (deviceScanListener == null) {
			return;
		}

		if (!isBleAdapterAvailable()) {
			return;
		}

		isScanning = true; // 表示开始进行蓝牙扫描

		mBtAdapter.startLeScan(mLeScanCallback);
	}

	/**
	 * Also works when no scan was started: a null adapter skips the stop and the flag is still
	 * cleared.
	 */
	public synchronized void stopScan() {

		try {
			if (mBtAdapter != null)
				mBtAdapter.stopLeScan(mLeScanCallback);

			isScanning = false;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public interface DeviceScanListener {
		/**
		 * detailData is null for names with no matching parser.
		 */
		public void onDeviceScanned(String scannedDeviceId,
				String scannedDeviceName, DTOManafactureBase detailData);
	}
}
