/*
 * Holds a scanned device's MAC and scan record, and parcels them so BleScanService can put the
 * result in a broadcast extra. The record crosses the parcel as its raw bytes and is rebuilt with
 * ScanRecord.parseFromBytes.
 */
package com.dravanex.qnble.scanner;

import android.bluetooth.le.ScanRecord;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 扫描到的设备：its MAC and the advertisement (scan record) it sent.
 */
public class BleScanResult implements Parcelable {
    private final String mac;
    private final ScanRecord scanRecord;

    public BleScanResult(String mac, ScanRecord scanRecord) {
        this.mac = mac;
        this.scanRecord = scanRecord;
    }

    public String getMac() {
        return mac;
    }

    public ScanRecord getScanRecord() {
        return scanRecord;
    }

    /**
     * The local name the device advertises, or null.
     */
    public String getLocalName() {
        return scanRecord.getDeviceName();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mac);
        // createFromParcel must read in this same order: the string first, then the byte array.
        dest.writeByteArray(scanRecord.getBytes());
    }

    public static final Creator<BleScanResult> CREATOR = new Creator<BleScanResult>() {
        @Override
        public BleScanResult createFromParcel(Parcel in) {
            // Reads in the order written; parseFromBytes builds a new ScanRecord from those bytes.
            return new BleScanResult(in.readString(), ScanRecord.parseFromBytes(in.createByteArray()));
        }

        @Override
        public BleScanResult[] newArray(int size) {
            return new BleScanResult[size];
        }
    };
}
