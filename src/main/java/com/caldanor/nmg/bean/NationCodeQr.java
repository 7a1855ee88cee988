/*
 * Holds an int code and an ItemBean whose only value is the string cod. Both are read through
 * getters only.
 */
package com.caldanor.nmg.bean;

public class NationCodeQr {
    private int code;
    private ItemBean item;

    public int getCode() {
        return code;
    }

    public ItemBean getItem() {
        return item;
    }

    /**
     * One item carrying the single string cod, null while unset.
     */
    public static class ItemBean {
        private String cod;

        public String getCod() {
            return cod;
        }
    }
}
