/*
 * Eleven string fields describing a doctor, each with a getter only. It keeps both departmentName
 * and consultDeptName, and also holds a scheduleDateId; the booking dialog takes that value from
 * DoctorDutyBean instead.
 */
package com.caldanor.nmg.cloud.bean;

public class DoctorBean {
    /**
     * Shares its name with the key CloudOfficeDateFilterFragment sends when it fetches clinic
     * dates, fetches the day's duty and saves a booking.
     */
    private String consultEmployeeId;
    private String picture;
    private String employeeName;
    private String titleName;
    private String departmentName;
    private String consultDeptName;
    private String orgName;
    private String orgGradeLevel;
    private String introduction;
    private String specialSkill;
    private String scheduleDateId;

    public String getConsultEmployeeId() {
        return consultEmployeeId;
    }

    public String getPicture() {
        return picture;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public String getTitleName() {
        return titleName;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public String getConsultDeptName() {
        return consultDeptName;
    }

    public String getOrgName() {
        return orgName;
    }

    public String getOrgGradeLevel() {
        return orgGradeLevel;
    }

    public String getIntroduction() {
        return introduction;
    }

    public String getSpecialSkill() {
        return specialSkill;
    }

    public String getScheduleDateId() {
        return scheduleDateId;
    }
}
