/*
 * Holds one page of health information entries plus an end flag. Each ItemBean carries an id, the
 * strings sou, cou, upt and tit, and an image string. MultipleItem keeps a list of these ItemBean
 * entries for one home list row.
 */
package com.caldanor.nmg.bean;

import java.util.List;

public class HealthyInfoListBean {
    private List<ItemBean> items;
    private boolean end;

    public List<ItemBean> getItems() {
        return items;
    }

    public boolean isEnd() {
        return end;
    }

    public static class ItemBean {
        private String id;
        private String sou;
        private String cou;
        private String upt;
        private String tit;
        private String img;

        public String getId() {
            return id;
        }

        public String getSou() {
            return sou;
        }

        public String getCou() {
            return cou;
        }

        public String getUpt() {
            return upt;
        }

        public String getTit() {
            return tit;
        }

        public String getImg() {
            return img;
        }
    }
}
