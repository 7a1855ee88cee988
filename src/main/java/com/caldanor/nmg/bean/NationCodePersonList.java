/*
 * Reads a response shaped on its own rather than through BaseResult: an int code and one item
 * holding inc and a rep list. inc appears once per item and gives a typ string and an isNea flag.
 * Each RepBean entry in rep carries the strings pub, col, sou, dat and fro. Every list and nested
 * object has a getter only and stays null if absent.
 */
package com.caldanor.nmg.bean;

import java.util.List;

public class NationCodePersonList {
    private int code;
    private NationCodePerSonBean item;

    public int getCode() {
        return code;
    }

    public NationCodePerSonBean getItem() {
        return item;
    }

    public static class NationCodePerSonBean {
        private IncBean inc;
        private List<RepBean> rep;

        public IncBean getInc() {
            return inc;
        }

        public List<RepBean> getRep() {
            return rep;
        }

        public static class IncBean {
            private String typ;
            /**
             * The getter isNea returns this field, and a boolean getter named isX conventionally
             * names a property x, so tools that go by getters see the property nea rather than
             * isNea.
             */
            private boolean isNea;

            public String getTyp() {
                return typ;
            }

            public boolean isNea() {
                return isNea;
            }
        }

        // typCustomize/neaCustomize are filled on the client from inc.typ / inc.isNea
        public static class RepBean {
            private String pub;
            private String col;
            private String sou;
            private String dat;
            private String fro;
            /**
             * Unlike the other fields, typCustomize has a setter, matching the per-entry copy of
             * inc.typ.
             */
            private String typCustomize;
            private boolean neaCustomize;

            public String getPub() {
                return pub;
            }

            public String getCol() {
                return col;
            }

            public String getSou() {
                return sou;
            }

            public String getDat() {
                return dat;
            }

            public String getFro() {
                return fro;
            }

            public String getTypCustomize() {
                return typCustomize;
            }

            public void setTypCustomize(String typCustomize) {
                this.typCustomize = typCustomize;
            }

            /**
             * getNeaCustomize and isNeaCustomize both return neaCustomize, so either name reads
             * the same value.
             */
            public boolean getNeaCustomize() {
                return neaCustomize;
            }

            public boolean isNeaCustomize() {
                return neaCustomize;
            }

            public void setNeaCustomize(boolean neaCustomize) {
                this.neaCustomize = neaCustomize;
            }
        }
    }
}
