/*
 * Twelve string fields with getters describe one registration, and equality and hashing look at
 * registerId alone. For example, a record with registerId "r1" and status "a" equals one with
 * registerId "r1" and status "b". So indexOf finds the existing row for a record freshly loaded
 * from the server, even when the other fields have changed.
 */
package com.caldanor.nmg.cloud.bean;

import java.util.Objects;

// Equality by registerId: CloudRegistrationRecordListAdapter.refreshItem finds the row with indexOf
public class RegistrationRecordBean {
    private String registerId;
    private String registerNo;
    private String status;
    private String fee;
    private String realName;
    private String idCard;
    private String employeeName;
    private String clinicDate;
    private String clinicTime;
    private String departmentName;
    private String orgName;
    private String consultOrgId;

    public String getRegisterId() {
        return registerId;
    }

    public String getRegisterNo() {
        return registerNo;
    }

    public String getStatus() {
        return status;
    }

    public String getFee() {
        return fee;
    }

    public String getRealName() {
        return realName;
    }

    public String getIdCard() {
        return idCard;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public String getClinicDate() {
        return clinicDate;
    }

    public String getClinicTime() {
        return clinicTime;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public String getOrgName() {
        return orgName;
    }

    public String getConsultOrgId() {
        return consultOrgId;
    }

    /**
     * instanceof rejects null and other types. Objects.equals counts two null registerIds as
     * equal, so records without an id all match one another.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RegistrationRecordBean)) return false;
        return Objects.equals(registerId, ((RegistrationRecordBean) o).registerId);
    }

    /**
     * Hashes registerId only, so equal records share a hash as the equals/hashCode contract
     * requires; a null id hashes to 0.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(registerId);
    }
}
