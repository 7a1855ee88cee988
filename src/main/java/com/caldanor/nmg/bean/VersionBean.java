/*
 * Holds a version record: a top-level code and status plus one nested Version item with app name,
 * version numbers, package location and flags. Both classes are plain mutable beans: each getter
 * returns its field and each setter overwrites it without checks, so callers read whatever was
 * last set, or the Java defaults (0, false, null) if nothing was.
 */
package com.caldanor.nmg.bean;

public class VersionBean {

    /**
     * Stays 0 until setCode is called, so a real 0 cannot be told apart from an unset value.
     */
    private int code;
    /**
     * Null until setItem is called, so callers must check it before reading its fields.
     */
    private Version item;
    private String status;

    public int getCode() {
        return code;
    }

    public Version getItem() {
        return item;
    }

    public String getStatus() {
        return status;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setItem(Version item) {
        this.item = item;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Static nested class, so a Version can be built and filled on its own before being passed to
     * setItem.
     */
    public static class Version {

        private String appName;
        private int cacheCode;
        private String createTime;
        private String description;
        private String id;
        /**
         * Defaults to false and is read through isNecessary rather than a get-prefixed getter,
         * following the JavaBeans convention for boolean properties.
         */
        private boolean necessary;
        /**
         * Declared as Object rather than String, so it accepts a value of any type and callers of
         * getPackageMd5 must cast or convert it themselves.
         */
        private Object packageMd5;
        private String packagePath;
        private String platform;
        private String protocol;
        /**
         * Stored separately from versionName; nothing here keeps the two consistent.
         */
        private int versionCode;
        private String versionName;

        public String getAppName() {
            return appName;
        }

        public int getCacheCode() {
            return cacheCode;
        }

        public String getCreateTime() {
            return createTime;
        }

        public String getDescription() {
            return description;
        }

        public String getId() {
            return id;
        }

        public Object getPackageMd5() {
            return packageMd5;
        }

        public String getPackagePath() {
            return packagePath;
        }

        public String getPlatform() {
            return platform;
        }

        public String getProtocol() {
            return protocol;
        }

        public int getVersionCode() {
            return versionCode;
        }

        public String getVersionName() {
            return versionName;
        }

        public boolean isNecessary() {
            return necessary;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public void setCacheCode(int cacheCode) {
            this.cacheCode = cacheCode;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setNecessary(boolean necessary) {
            this.necessary = necessary;
        }

        public void setPackageMd5(Object packageMd5) {
            this.packageMd5 = packageMd5;
        }

        public void setPackagePath(String packagePath) {
            this.packagePath = packagePath;
        }

        public void setPlatform(String platform) {
            this.platform = platform;
        }

        public void setProtocol(String protocol) {
            this.protocol = protocol;
        }

        public void setVersionCode(int versionCode) {
            this.versionCode = versionCode;
        }

        public void setVersionName(String versionName) {
            this.versionName = versionName;
        }
    }
}
