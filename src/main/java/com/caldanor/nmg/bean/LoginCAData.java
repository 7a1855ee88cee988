/*
 * Reads the common result envelope, whose item holds the two strings st and cat.
 */
package com.caldanor.nmg.bean;

public class LoginCAData extends BaseResult<LoginCAData.ItemBean> {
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
