/*
 * One time slot: clinicTime, an int status and a selected flag. The booking dialog sets selected
 * on exactly one slot at a time, comparing by reference.
 */
package com.caldanor.nmg.cloud.bean;

public class DoctorDutyTimeBean {
    private String clinicTime;
    private int status;
    private boolean selected;

    public String getClinicTime() {
        return clinicTime;
    }

    public int getStatus() {
        return status;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
