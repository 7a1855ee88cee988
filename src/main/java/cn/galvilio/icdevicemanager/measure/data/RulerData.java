/*
 * Mutable holder for one ruler reading, with public fields, a shallow clone, and accessors for the
 * enabled flag and body part.
 */
package cn.galvilio.icdevicemanager.measure.data;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

public class RulerData implements Cloneable {
    public boolean enabled;
    public int precision;
    public int count;
    public int sampleCount;
    public long timestamp;
    public double length;
    public double width;

    public ICConstant.ICRulerMeasureMode measureMode;
    public ICConstant.ICRulerUnit unit;
    public ICConstant.ICRulerBodyPartsType bodyPartsType;


    /**
     * Shallow copy; the enum fields stay shared, which is harmless since enum constants are
     * immutable.
     */
    @Override
    public RulerData clone() {
        try {
            return (RulerData) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Keeps nothing: the timestamp field only changes when assigned directly.
     */
    public void setTimestamp(long timestamp) {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setBodyPartsType(ICConstant.ICRulerBodyPartsType bodyPartsType) {
        this.bodyPartsType = bodyPartsType;
    }

    public ICConstant.ICRulerBodyPartsType getBodyPartsType() {
        return bodyPartsType;
    }
}
