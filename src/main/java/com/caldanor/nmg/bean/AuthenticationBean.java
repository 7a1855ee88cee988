package com.caldanor.nmg.bean;

public class AuthenticationBean {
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
        private String realName;
        private String idCard;

        public String getRealName() {
            return realName;
        }

        public String getIdCard() {
            return idCard;
        }
    }
}
