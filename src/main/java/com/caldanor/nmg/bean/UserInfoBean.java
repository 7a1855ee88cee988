package com.caldanor.nmg.bean;

// {"code":0,"message":"…","item":{"userId","mobile","realName","idCard","realAuth","ifWechat"}}
public class UserInfoBean {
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
        private String userId;
        private String mobile;
        private String realName;
        private String idCard;
        private boolean realAuth;
        private boolean ifWechat;

        public String getUserId() {
            return userId;
        }

        public String getMobile() {
            return mobile;
        }

        public String getRealName() {
            return realName;
        }

        public String getIdCard() {
            return idCard;
        }

        public boolean isRealAuth() {
            return realAuth;
        }

        public boolean isIfWechat() {
            return ifWechat;
        }
    }
}
