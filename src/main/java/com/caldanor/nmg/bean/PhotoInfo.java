/*
 * Pairs a read-only path_absolute string with a public, writable isChecked flag.
 */
package com.caldanor.nmg.bean;

public class PhotoInfo {
    private String path_absolute;
    public boolean isChecked;

    public String getPath_absolute() {
        return path_absolute;
    }
}
