package com.caldanor.nmg.bean;

public class ChangePhoneBean {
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
        private String account;

        public String getAccount() {
            return account;
        }
    }
}
