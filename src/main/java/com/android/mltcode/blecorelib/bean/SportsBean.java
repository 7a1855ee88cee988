/*
 * Holds one activity record: a date string, an int timestamp, step, distance and calorie counts,
 * and a list of extra items.
 */
package com.android.mltcode.blecorelib.bean;

import java.util.ArrayList;
import java.util.List;

public class SportsBean {
    private String date;
    private int timestamps;
    private int step;
    private int distance;
    private int calorie;
    private List<Object> listSport = new ArrayList<Object>();

    public int getCalorie() {
        return calorie;
    }

    public String getDate() {
        return date;
    }

    public int getDistance() {
        return distance;
    }

    public int getStep() {
        return step;
    }

    /**
     * Getters cover date, step, distance and calorie; timestamps and listSport are read only here.
     */
    @Override
    public String toString() {
        return "SportsBean{" +
                "date='" + date + '\'' +
                ", timestamps=" + timestamps +
                ", step=" + step +
                ", distance=" + distance +
                ", calorie=" + calorie +
                ", listSport=" + listSport +
                '}';
    }
}
