/*
 * Base data type with no fields whose clone gives a shallow copy, or null after printing the
 * trace; the three setters discard their arguments.
 */
package cn.galvilio.icdevicemanager.measure.data;

public class BaseData implements Cloneable {
    @Override public BaseData clone() {
        try {
            return (BaseData) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setTimestamp(long timestamp) {
    }

    public void setCount(int count) {
    }

    public void setPrecision(int precision) {
    }
}
