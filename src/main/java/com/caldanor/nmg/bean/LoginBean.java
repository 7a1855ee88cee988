package com.caldanor.nmg.bean;

public class LoginBean {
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
        private String hashCode;
        private String token;
        private DetailBean detail;

        public String getUserId() {
            return userId;
        }

        public String getToken() {
            return token;
        }

        public String getHashCode() {
            return hashCode;
        }

        public DetailBean getDetail() {
            return detail;
        }

        public static class DetailBean {
            private boolean ifWechat;
            private String mobile;
            private String realName;
            private String idCard;
            private boolean realAuth;
            private boolean faceUser;

            public boolean isIfWechat() {
                return ifWechat;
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

            public boolean isFaceUser() {
                return faceUser;
            }
        }
    }
}
