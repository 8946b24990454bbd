/*
 * Static helpers that read the same package-named preferences file as MCBasePreference, without
 * needing a wrapper object for each key.
 */
package com.belrolia.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefUtils {

    public static boolean getBooleanPreference(Context context, String key, boolean defaultValue) {
        return getPreference(context).getBoolean(key, defaultValue);
    }

    public static final SharedPreferences getPreference(Context c) {
        return c.getSharedPreferences(c.getPackageName() + "_preferences", 
                Context.MODE_MULTI_PROCESS);
    }
    
}
