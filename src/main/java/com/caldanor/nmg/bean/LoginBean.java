/*
 * Reads the login envelope, whose item carries the userId, a hashCode string, a token and a detail
 * block. The detail block holds the mobile, real name and ID card plus three flags: ifWechat,
 * realAuth and faceUser. Every value has a getter only.
 */
package com.caldanor.nmg.bean;

public class LoginBean extends BaseResult<LoginBean.ItemBean> {
    public static class ItemBean {
        private String userId;
        /**
         * This is a string field, and its getter is getHashCode, so it does not override
         * Object.hashCode, which returns an int.
         */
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
