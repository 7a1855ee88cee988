/*
 * Holds one family member entry as the int sta and the four strings rid, ren, rel and idc, each
 * with a getter only.
 */
package com.caldanor.nmg.bean;

public class FamilyMemberBean {
    private int sta;
    private String rid;
    private String ren;
    private String rel;
    private String idc;

    public int getSta() {
        return sta;
    }

    public String getRid() {
        return rid;
    }

    public String getRen() {
        return ren;
    }

    public String getRel() {
        return rel;
    }

    public String getIdc() {
        return idc;
    }
}
