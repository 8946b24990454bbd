/*
 * Orders toggle actions by getLast_toogle, with larger values first.
 */
package com.belrolia.util;

import com.belrolia.model.SettingToggleAction;

import java.util.Comparator;

public class MyCompartor implements Comparator<SettingToggleAction> {

    @Override
    public int compare(SettingToggleAction first,
                       SettingToggleAction second) {
        // Equal values return -1.
        if (first.getLast_toogle() >= second.getLast_toogle())
            return -1;
        else
            return 1;
    }


}
