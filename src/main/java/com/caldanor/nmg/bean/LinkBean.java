/*
 * Describes where an entrance leads: type, linkType and appCode strings, forwardContent, a title
 * with a showTitle flag, and the needLogin and needAuth flags. Only type, forwardContent and
 * showTitle have setters, so code can change just those after the bean is filled. AppEntranceBean
 * holds two LinkBeans, as link and mor.
 */
package com.caldanor.nmg.bean;

public class LinkBean {
    private String type;
    private String appCode;
    private String forwardContent;
    private String title;
    private boolean showTitle;
    private String linkType;
    private boolean needLogin;
    private boolean needAuth;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAppCode() {
        return appCode;
    }

    public String getForwardContent() {
        return forwardContent;
    }

    public void setForwardContent(String forwardContent) {
        this.forwardContent = forwardContent;
    }

    public String getTitle() {
        return title;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public String getLinkType() {
        return linkType;
    }

    public boolean isNeedLogin() {
        return needLogin;
    }

    public boolean isNeedAuth() {
        return needAuth;
    }
}
