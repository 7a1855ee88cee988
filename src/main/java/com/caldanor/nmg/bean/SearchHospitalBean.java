/*
 * Holds an int cod and the list bdy of BdyBean hospital entries. getBdy hands back the stored list
 * itself, and it is null while unset.
 */
package com.caldanor.nmg.bean;

import java.util.List;

public class SearchHospitalBean {
    private int cod;
    private List<BdyBean> bdy;

    public int getCod() {
        return cod;
    }

    public List<BdyBean> getBdy() {
        return bdy;
    }

    /**
     * One hospital entry; level and distance are strings too, so numeric sorting or comparison
     * must parse them first.
     */
    public static class BdyBean {
        private String id;
        private String name;
        private String address;
        private String level;
        private String distance;
        private String iconUrl;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getAddress() {
            return address;
        }

        public String getLevel() {
            return level;
        }

        public String getDistance() {
            return distance;
        }

        public String getIconUrl() {
            return iconUrl;
        }
    }
}
