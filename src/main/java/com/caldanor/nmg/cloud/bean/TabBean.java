/*
 * One date tab: day and week strings, anyTime and appointment flags, and selected, the only field
 * with a setter. The booking dialog opens on the first tab whose appointment is true and sends day
 * as clinicDate.
 */
package com.caldanor.nmg.cloud.bean;

public class TabBean {
    private boolean anyTime;
    private String day;
    private String week;
    private boolean appointment;
    private boolean selected;

    public boolean isAnyTime() {
        return anyTime;
    }

    public String getDay() {
        return day;
    }

    public String getWeek() {
        return week;
    }

    public boolean isAppointment() {
        return appointment;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
