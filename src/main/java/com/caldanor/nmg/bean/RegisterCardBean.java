/*
 * Four strings, eHealthCode, colrTag, tips and res, exposed through getters only, so callers can
 * read them but not change them.
 */
package com.caldanor.nmg.bean;

public class RegisterCardBean {
    private String eHealthCode;
    private String colrTag;
    private String tips;
    private String res;

    public String getEHealthCode() {
        return eHealthCode;
    }

    public String getColrTag() {
        return colrTag;
    }

    public String getTips() {
        return tips;
    }

    public String getRes() {
        return res;
    }
}
