/*
 * Holds an int cod and the list bdy of BdyBean entries. getBdy returns the stored list itself, so
 * a caller's changes to it show in this bean, and it is null while unset.
 */
package com.caldanor.nmg.bean;

import java.util.List;

public class SearchDoctorBean {
    private int cod;
    private List<BdyBean> bdy;

    public int getCod() {
        return cod;
    }

    public List<BdyBean> getBdy() {
        return bdy;
    }

    /**
     * One doctor entry of seven strings: id, name, title, hospitalName, deptName, goodAt and
     * iconUrl, each with a getter and no setter.
     */
    public static class BdyBean {
        private String id;
        private String name;
        private String title;
        private String hospitalName;
        private String deptName;
        private String goodAt;
        private String iconUrl;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getTitle() {
            return title;
        }

        public String getHospitalName() {
            return hospitalName;
        }

        public String getDeptName() {
            return deptName;
        }

        public String getGoodAt() {
            return goodAt;
        }

        public String getIconUrl() {
            return iconUrl;
        }
    }
}
