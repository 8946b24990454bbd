package com.belrolia.util;

import com.belrolia.model.SettingToggleAction;

import java.util.Comparator;

/**
 * Orders toggles by most recent use first. Equal values return -1 both ways, so the comparison is
 * not symmetric for ties.
 */
public class MyCompartor implements Comparator<SettingToggleAction> {

    @Override
    public int compare(SettingToggleAction another0,
                       SettingToggleAction another1) {
        if (another0.getLast_toogle() >= another1.getLast_toogle())
            return -1;
        else
            return 1;
    }


}
