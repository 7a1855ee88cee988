/*
 * The outer classes declare no fields and only nest down to ItemBean, which carries a name and a
 * frontPath.
 */
package com.caldanor.nmg.bean;

public class HomeFragmentData {
    public static class ItemBeanX {
        public static class StrategyBean {
            public static class ItemBean {
                private String name;
                private String frontPath;

                public String getName() {
                    return name;
                }

                public String getFrontPath() {
                    return frontPath;
                }
            }
        }
    }
}
