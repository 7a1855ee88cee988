/*
 * Mutable holder for one body composition result. Code sets and reads its public fields directly,
 * and clone makes a shallow copy so a snapshot can be handed on while the original keeps changing.
 */
package cn.galvilio.icdevicemanager.measure.data;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

public class BodyFatData implements Cloneable {
    public long timestamp;
    public int mode;
    public int index;
    public int version;
    public int code;
    public boolean athlete;
    public int gender;
    public int age;
    public double height;
    public int status;
    public boolean measured;
    public double weight;
    public double bodyFat;
    public double impedance;
    public int stage;
    public int level;
    public int activity;
    public double bmi;
    public int kcal;
    public double muscle;
    public double visceralFat;
    public double water;
    public double bmr;
    public double fatFree;
    public double neck;
    public double chest;
    public double waist;
    public double hip;
    public double boneMass;
    public ICConstant.ICBFAType type;
    public BodyFatExtra rawData;
    public double bodyScore;
    public double bodyAge;
    public double skeletalMuscle;
    public double leanMass;

    /**
     * Shallow copy: primitives are duplicated, but rawData still points at the same BodyFatExtra
     * object in both copies. Returns null only if cloning is refused.
     */
    @Override
    public BodyFatData clone() {
        try {
            return (BodyFatData) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }
}
