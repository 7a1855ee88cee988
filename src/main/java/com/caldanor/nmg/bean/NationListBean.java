/*
 * Holds an int code and a list of ItemsBean entries, each an id and name pair. getItems returns
 * the stored list itself, or null while unset.
 */
package com.caldanor.nmg.bean;

import java.util.List;

public class NationListBean {
    private int code;
    private List<ItemsBean> items;

    public int getCode() {
        return code;
    }

    public List<ItemsBean> getItems() {
        return items;
    }

    public static class ItemsBean {
        private String id;
        private String name;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
