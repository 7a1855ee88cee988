/*
 * Ten string fields for one record, each with a getter. They are CloudVideListBean's fields
 * without orgName and status. fee, clinicDate and clinicTime are text, so any computation on them
 * must parse first.
 */
package com.caldanor.nmg.cloud.bean;

public class RecipeBean {
    private String departmentName;
    private String statusName;
    private String employeeName;
    private String fee;
    private String realName;
    private String clinicDate;
    private String clinicTime;
    private String registerId;
    private String registerNo;
    private String diagnosis;

    public String getDepartmentName() {
        return departmentName;
    }

    public String getStatusName() {
        return statusName;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public String getFee() {
        return fee;
    }

    public String getRealName() {
        return realName;
    }

    public String getClinicDate() {
        return clinicDate;
    }

    public String getClinicTime() {
        return clinicTime;
    }

    public String getRegisterId() {
        return registerId;
    }

    public String getRegisterNo() {
        return registerNo;
    }

    public String getDiagnosis() {
        return diagnosis;
    }
}
