/*
 * Holds one entrance: texts with their show flags, an image, type and scope strings, a use flag,
 * two LinkBean targets (link and mor) and child entrances. Only title and link have setters, so
 * every other value is set inside the class or by reflection, as a JSON library does.
 */
package com.caldanor.nmg.bean;

import java.util.List;

public class AppEntranceBean {
    private String title;
    private boolean showTitle;
    private String subTitle;
    private boolean showSubTitle;
    private String image;
    private String type;
    private String scope;
    private boolean use;
    private LinkBean link;
    private LinkBean mor;
    /**
     * Has the same type as the parent, so entrances can nest to any depth; stays null unless set.
     */
    private List<AppEntranceBean> items;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public boolean isShowSubTitle() {
        return showSubTitle;
    }

    public String getImage() {
        return image;
    }

    public String getType() {
        return type;
    }

    public String getScope() {
        return scope;
    }

    public boolean isUse() {
        return use;
    }

    public LinkBean getLink() {
        return link;
    }

    public void setLink(LinkBean link) {
        this.link = link;
    }

    public LinkBean getMor() {
        return mor;
    }

    public List<AppEntranceBean> getItems() {
        return items;
    }
}
