/*
 * Binds BaseResult to ItemBean as its payload type and adds no members of its own beyond that
 * nested class.
 */
package com.caldanor.nmg.bean;

// {"code":0,"message":"…","item":{"userId","mobile","realName","idCard","realAuth","ifWechat"}}
public class UserInfoBean extends BaseResult<UserInfoBean.ItemBean> {
    /**
     * Payload of four strings plus the boolean flags realAuth and ifWechat, which read false
     * unless set.
     */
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
