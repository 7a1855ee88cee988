package com.caldanor.nmg.bean;

public class LoginCAData {
    private int code;
    private String message;
    private ItemBean item;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public ItemBean getItem() {
        return item;
    }

    public static class ItemBean {
        private String st;
        private String cat;

        public String getSt() {
            return st;
        }

        public String getCat() {
            return cat;
        }
    }
}
