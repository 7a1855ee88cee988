/*
 * Five strings for one hospital: logo, orgName, addr, orgGradeLevel and consultOrgId. The grade
 * level is text rather than a number, and all five are null while unset.
 */
package com.caldanor.nmg.cloud.bean;

public class CloudHospitalBean {
    private String logo;
    private String orgName;
    private String addr;
    private String orgGradeLevel;
    private String consultOrgId;

    public String getLogo() {
        return logo;
    }

    public String getOrgName() {
        return orgName;
    }

    public String getAddr() {
        return addr;
    }

    public String getOrgGradeLevel() {
        return orgGradeLevel;
    }

    public String getConsultOrgId() {
        return consultOrgId;
    }
}
