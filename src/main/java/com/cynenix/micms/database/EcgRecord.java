package com.cynenix.micms.database;

import java.util.Date;

/**
 * One stored ECG reading: its row id, the device and user it belongs to, its number, its data text
 * and the date it was captured.
 */
public class EcgRecord {
    private Long id;
    private String mDeviceAddress;
    private String mUserFlag;
    //心电数据编号
    private int mCode;
    //心电数据文本
    private String mDataSrc;
    //采集心电数据的日期
    private Date mDate;

    public EcgRecord(Long id, String mDeviceAddress, String mUserFlag, int mCode,
                     String mDataSrc, Date mDate) {
        this.id = id;
        this.mDeviceAddress = mDeviceAddress;
        this.mUserFlag = mUserFlag;
        this.mCode = mCode;
        this.mDataSrc = mDataSrc;
        this.mDate = mDate;
    }

    public Long getId() {
        return id;
    }

    public String getDeviceAddress() {
        return mDeviceAddress;
    }

    public String getUserFlag() {
        return mUserFlag;
    }

    public int getCode() {
        return mCode;
    }

    public String getDataSrc() {
        return mDataSrc;
    }

    public Date getDate() {
        return mDate;
    }

    public void setDataSrc(String dataSrc){
        this.mDataSrc=dataSrc;
    }

    /**
     * Leaves the code at 0 and the other values null.
     */
    public EcgRecord() {
    }
}
