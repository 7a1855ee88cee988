/*
 * No-op handlers for one timestamped value, overridden where needed.
 */
package com.garmetor.wristband.entity;

public class ValueListener {

    public void onTimestamp(long timestamp) {

    }

    public void onValue(int value) {

    }
}
