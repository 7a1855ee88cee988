/*
 * No-op handlers for duration, steps and heart rate, overridden as needed.
 */
package com.garmetor.wristband.entity;

public class MetricListener {

    public void onDuration(long duration) {

    }

    public void onSteps(int steps) {

    }

    public void onHeartRate(int heartRate) {

    }
}
