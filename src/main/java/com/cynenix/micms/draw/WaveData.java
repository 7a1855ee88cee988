/*
 * Holds mutable geometry and scaling that EcgWaveView sets and the renderers read: drawing area,
 * origin, pixels per grid unit, samples per unit, paper speed, gain and the current sample window.
 * A renderer derives its scales only when it is built. Later setters therefore leave timeScale and
 * amplitudeScale unchanged until updateTimeScale or updateAmplitudeScale runs.
 */
package com.cynenix.micms.draw;

import android.graphics.Rect;

public class WaveData {
    private int samplesPerUnit = 128;
    private float originX;
    private int originY;
    /**
     * Holds the array given to setSamples itself; EcgWaveView passes only the visible window, not
     * the whole strip.
     */
    private short[] samples;
    private Rect area;
    private float pixelsPerUnit;
    private float paperSpeed = 25.0f;
    private float gain = 10.0f;

    public int getSamplesPerUnit() {
        return samplesPerUnit;
    }

    public float getOriginX() {
        return originX;
    }

    public int getOriginY() {
        return originY;
    }

    public short[] getSamples() {
        return samples;
    }

    public Rect getArea() {
        return area;
    }

    public float getPixelsPerUnit() {
        return pixelsPerUnit;
    }

    public float getGain() {
        return gain;
    }

    public float getPaperSpeed() {
        return paperSpeed;
    }

    public void setSamplesPerUnit(int samplesPerUnit) {
        this.samplesPerUnit = samplesPerUnit;
    }

    public void setOriginX(float originX) {
        this.originX = originX;
    }

    public void setOriginY(int originY) {
        this.originY = originY;
    }

    public void setSamples(short[] samples) {
        this.samples = samples;
    }

    public void setArea(Rect area) {
        this.area = area;
    }

    public void setPixelsPerUnit(float pixelsPerUnit) {
        this.pixelsPerUnit = pixelsPerUnit;
    }

    public void setGain(float gain) {
        this.gain = gain;
    }

    public void setSampleCount(int sampleCount){

    }

    public void setPaperSpeed(float paperSpeed) {
        this.paperSpeed = paperSpeed;
    }
}
