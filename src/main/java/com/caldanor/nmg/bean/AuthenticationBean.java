/*
 * Reads the common result envelope, whose item holds a real name and an ID card number as strings.
 */
package com.caldanor.nmg.bean;

public class AuthenticationBean extends BaseResult<AuthenticationBean.ItemBean> {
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
