/*
 * Carries a scale's address and device-type code between components as a Parcelable: writeToParcel
 * writes the address and then the type, and CREATOR reads them back in that same order into a new
 * instance through the no-argument constructor.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 秤的信息：MAC 地址和设备类型（120、121、122 为广播秤，123 为食物秤）
 */
public class ScaleInfo implements Parcelable {
    private String mac;
    private int deviceType;

    public ScaleInfo() {
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The address must go first and the type second, because createFromParcel reads a string
        // and then an int; changing the order on only one side would misread the parcel.
        dest.writeString(mac);
        dest.writeInt(deviceType);
    }

    public static final Creator<ScaleInfo> CREATOR = new Creator<ScaleInfo>() {
        @Override
        public ScaleInfo createFromParcel(Parcel in) {
            ScaleInfo scale = new ScaleInfo();
            scale.mac = in.readString();
            scale.deviceType = in.readInt();
            return scale;
        }

        @Override
        public ScaleInfo[] newArray(int size) {
            return new ScaleInfo[size];
        }
    };
}
