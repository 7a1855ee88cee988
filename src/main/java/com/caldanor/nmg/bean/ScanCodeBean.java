/*
 * Holds an int code and one ItemFamilyDataBean item. There are no setters or constructors, so the
 * private fields can only be filled reflectively, and item stays null while unset.
 */
package com.caldanor.nmg.bean;

public class ScanCodeBean {
    private int code;
    private ItemFamilyDataBean item;

    public int getCode() {
        return code;
    }

    public ItemFamilyDataBean getItem() {
        return item;
    }

    /**
     * Five strings kept under their short names ren, idc, rel, gen and nan, each with a getter.
     */
    public static class ItemFamilyDataBean {
        private String ren;
        private String idc;
        private String rel;
        private String gen;
        private String nan;

        public String getRen() {
            return ren;
        }

        public String getIdc() {
            return idc;
        }

        public String getRel() {
            return rel;
        }

        public String getGen() {
            return gen;
        }

        public String getNan() {
            return nan;
        }
    }
}
