/*
 * No-op handlers for a sync record's time, mode, count, steps and its list of ValueListener
 * segments.
 */
package com.garmetor.wristband.entity;

import java.util.List;

public class SyncListener {

    public void onTime(long timestamp) {

    }

    public void onMode(int mode) {

    }

    public void onCount(int count) {

    }

    public void onSteps(int steps) {

    }

    public void onSegments(List<ValueListener> list) {

    }
}
