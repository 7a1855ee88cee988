/*
 * Holds one heart-rate record of date and time strings, an int rate and a list of extra objects;
 * only the rate has a getter, and toString prints every field.
 */
package com.android.mltcode.blecorelib.bean;

import java.util.ArrayList;
import java.util.List;

public class HeartrateBean {

    private String date;
    private String times;
    private int heartrate;
    private List<Object> mList = new ArrayList<Object>();

    public int getHeartrate() {
        return heartrate;
    }

    @Override
    public String toString() {
        return "HeartrateBean{" +
                "date='" + date + '\'' +
                ", times='" + times + '\'' +
                ", heartrate=" + heartrate +
                ", mList=" + mList +
                '}';
    }
}
