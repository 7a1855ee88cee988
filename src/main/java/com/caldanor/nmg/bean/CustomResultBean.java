/*
 * Reads the common result envelope, whose item returns six of the fields sent with CustomBean:
 * name, ID card, relation type, gender, nation ID and address. Birthday, userId, mobile and code
 * are not read back.
 */
package com.caldanor.nmg.bean;

public class CustomResultBean extends BaseResult<CustomResultBean.ItemBean> {
    public static class ItemBean {
        private String realName;
        private String idCard;
        private String relationType;
        private String gender;
        private String nationId;
        private String address;

        public String getRealName() {
            return realName;
        }

        public String getIdCard() {
            return idCard;
        }

        public String getRelationType() {
            return relationType;
        }

        public String getGender() {
            return gender;
        }

        public String getNationId() {
            return nationId;
        }

        public String getAddress() {
            return address;
        }
    }
}
