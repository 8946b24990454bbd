/*
 * Plain mutable holder for one permission's name, detail text, icon, status and group index; the
 * constructors set only the name and the detail.
 */
package com.mivavan.rambooster.privacy.model;

import android.graphics.drawable.Drawable;

public class PermissionDetail {

    public String name;

    public String detail;

    public Drawable mIcon;

    public int status;

    public int index_group;

    public PermissionDetail(String name) {
        this.name = name;
    }

    public PermissionDetail(String value, String detail, String name) {
        this.name = name;
        this.detail = detail;

    }
}
