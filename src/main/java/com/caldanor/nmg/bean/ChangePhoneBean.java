/*
 * Reads the common result envelope, whose item holds a single account string.
 */
package com.caldanor.nmg.bean;

public class ChangePhoneBean extends BaseResult<ChangePhoneBean.ItemBean> {
    public static class ItemBean {
        private String account;

        public String getAccount() {
            return account;
        }
    }
}
