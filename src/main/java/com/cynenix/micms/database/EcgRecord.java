package com.cynenix.micms.database;

import java.util.Date;

/**
 * One stored ECG reading: its number, its data text and the date it was captured.
 */
public class EcgRecord {
    //心电数据编号
    private int mCode;
    //心电数据文本
    private String mDataSrc;
    //采集心电数据的日期
    private Date mDate;

    public EcgRecord(Long id, String mDeviceAddress, String mUserFlag, int mCode,
                     String mDataSrc, Date mDate) {
        this.mCode = mCode;
        this.mDataSrc = mDataSrc;
        this.mDate = mDate;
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
     * Leaves the code at 0 and the text and date null.
     */
    public EcgRecord() {
    }
}
