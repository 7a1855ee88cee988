/*
 * One department: an int departmentLevel, a name, a consultDeptId and a selected flag. selected is
 * the only field with a setter and is false until set.
 */
package com.caldanor.nmg.cloud.bean;

public class DepartmentBean {
    private int departmentLevel;
    private String departmentName;
    private boolean selected;
    private String consultDeptId;

    public int getDepartmentLevel() {
        return departmentLevel;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getConsultDeptId() {
        return consultDeptId;
    }
}
