/*
 * The booking dialog reads timeList to fill its time grid and treats a null list as no times. It
 * sends scheduleDateId with the booking, and leaves it out when no duty has been loaded.
 */
package com.caldanor.nmg.cloud.bean;

import java.util.List;

// One doctor's schedule on one day: {"scheduleDateId":"…","clinicDate":"2024-05-01","timeList":[DoctorDutyTimeBean…]}
public class DoctorDutyBean {
    private String scheduleDateId;
    private String clinicDate;
    private List<DoctorDutyTimeBean> timeList;

    public String getScheduleDateId() {
        return scheduleDateId;
    }

    public String getClinicDate() {
        return clinicDate;
    }

    public List<DoctorDutyTimeBean> getTimeList() {
        return timeList;
    }
}
