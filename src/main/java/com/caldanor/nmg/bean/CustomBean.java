/*
 * Collects ten string fields of a relation record, including gender, birthday and relationType,
 * through setters only. With no getters, the values are read only by serialisation, and a field
 * whose setter is never called stays null.
 */
package com.caldanor.nmg.bean;

// Request body of user/relation/add, serialised with Gson
public class CustomBean {
    private String idCard;
    private String gender;
    private String realName;
    private String address;
    private String birthday;
    private String userId;
    private String nationId;
    private String relationType;
    private String mobile;
    /**
     * Here code is a string field of the request body, unlike the integer code of the response
     * envelopes.
     */
    private String code;

    public void setIdCard(String idCard) {
        this.idCard = idCard;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setNationId(String nationId) {
        this.nationId = nationId;
    }

    public void setRelationType(String relationType) {
        this.relationType = relationType;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
