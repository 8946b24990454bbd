/*
 * Defines SDK flags, each true when the device runs at or above the named API level.
 */
package com.mivavan.rambooster;

import android.os.Build;

public interface CONST extends com.belrolia.model.CONST {

    static final boolean API9 = Build.VERSION.SDK_INT >= 9;
    static final boolean API11 = Build.VERSION.SDK_INT >= 11;
    static final boolean API13 = initApi13();

    static boolean initApi13() {
       return Build.VERSION.SDK_INT >= 13;
    }
}
