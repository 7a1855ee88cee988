/*
 * Declares no fields itself. Its nested HospitalListBean describes one hospital by name, address,
 * tel, content and image, read through getters only.
 */
package com.caldanor.nmg.bean;

public class HospitalDetailBean {
    public static class HospitalListBean {
        private String name;
        private String address;
        private String tel;
        private String content;
        private String image;

        public String getName() {
            return name;
        }

        public String getAddress() {
            return address;
        }

        public String getTel() {
            return tel;
        }

        public String getContent() {
            return content;
        }

        public String getImage() {
            return image;
        }
    }
}
