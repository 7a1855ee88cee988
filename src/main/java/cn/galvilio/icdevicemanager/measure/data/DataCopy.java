/*
 * Fieldless cloneable type; its clone is protected, so only this package and subclasses can call
 * it.
 */
package cn.galvilio.icdevicemanager.measure.data;

public class DataCopy implements Cloneable {
    @Override protected DataCopy clone() {
        try {
            return (DataCopy) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }
}
