/*
 * Maps three levels: a list of Record entries in item, each with a strategy whose own item list
 * holds RecordItemBean entries. Each RecordItemBean names one target by name and appCode, gives
 * redirectPath and frontPath, and has an enableTitle flag. Reaching a leaf takes getItem,
 * getStrategy and getItem in turn, and any level stays null if its field was never set.
 */
package com.caldanor.nmg.bean;

import java.util.List;

public class FileDataBean {
    private List<Record> item;

    public List<Record> getItem() {
        return item;
    }

    public static class Record {
        private StrategyBean strategy;

        public StrategyBean getStrategy() {
            return strategy;
        }

        public static class StrategyBean {
            private List<RecordItemBean> item;

            public List<RecordItemBean> getItem() {
                return item;
            }

            public static class RecordItemBean {
                private String redirectPath;
                private String name;
                private String appCode;
                private boolean enableTitle;
                private String frontPath;

                public String getRedirectPath() {
                    return redirectPath;
                }

                public String getName() {
                    return name;
                }

                public String getAppCode() {
                    return appCode;
                }

                public boolean isEnableTitle() {
                    return enableTitle;
                }

                public String getFrontPath() {
                    return frontPath;
                }
            }
        }
    }
}
