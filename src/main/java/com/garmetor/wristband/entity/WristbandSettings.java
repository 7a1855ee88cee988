/*
 * Mutable holder for three int values (status, level and count) with plain accessors; lists of
 * these reach onSyncDataResult in the callback adapter.
 */
package com.garmetor.wristband.entity;

public class WristbandSettings {

    private int status;
    private int level;
    private int count;

    public int getStatus() {
        return status;
    }

    public int getLevel() {
        return level;
    }

    public int getCount() {
        return count;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void apply(int fix) {
    }
}
