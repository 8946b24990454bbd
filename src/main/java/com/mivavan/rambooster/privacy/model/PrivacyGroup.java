package com.mivavan.rambooster.privacy.model;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * A titled group of apps, built up by appending to appList.
 */
public class PrivacyGroup {

    public String name; // name group to show

    public String desc; // desc group to show

    public int index; // value index

    public Drawable iconGroup;

    public ArrayList<AppInfo> appList = new ArrayList<AppInfo>();

}
