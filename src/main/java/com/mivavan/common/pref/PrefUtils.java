/*
 * Wraps one app-wide SharedPreferences file in typed static getters and setters, and each call
 * opens the file afresh from the given Context. Every setter writes through commit(), so the write
 * reaches disk before it returns, and its boolean result is dropped. The long overloads with an
 * int key store under the key's decimal text, so they share entries with the String-key methods.
 */
package com.mivavan.common.pref;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefUtils {

    /**
     * The file name is the package name plus "_preferences", the same store that
     * PreferenceManager.getDefaultSharedPreferences uses. MODE_MULTI_PROCESS asks the system to
     * reload the file when another process has changed it.
     */
    public static final SharedPreferences getPreference(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences",
                Context.MODE_MULTI_PROCESS);
    }

    /**
     * Like every getter here, this returns defaultValue when the key is absent, and
     * SharedPreferences throws ClassCastException if the key holds another type.
     */
    public static boolean getBooleanPreference(Context context, String key, boolean defaultValue) {
        return getPreference(context).getBoolean(key, defaultValue);
    }

    public static void setBooleanPreference(Context context, String key, boolean newValue) {
        getPreference(context).edit().putBoolean(key, newValue).commit();
    }

    public static int getIntPreference(Context context, String key, int defaultValue) {
        return getPreference(context).getInt(key, defaultValue);
    }

    public static void setIntPreference(Context context, String key, int newValue) {
        getPreference(context).edit().putInt(key, newValue).commit();
    }

    public static long getLongPreference(Context context, String key, long defaultValue) {
        return getPreference(context).getLong(key, defaultValue);
    }

    public static void setLongPreference(Context context, String key, long value) {
        getPreference(context).edit().putLong(key, value).commit();
    }

    /**
     * Key 42 is read as "42", the same entry as getLongPreference(context, "42", ...).
     */
    public static long getLongPreference(Context context, int key, long defaultValue) {
        return getPreference(context).getLong(Integer.toString(key), defaultValue);
    }

    public static void setLongPreference(Context context, int key, long value) {
        getPreference(context).edit().putLong(Integer.toString(key), value).commit();
    }

    public static String getStringPreference(Context context, String key, String defaultValue) {
        return getPreference(context).getString(key, defaultValue);
    }

    public static void setStringPreference(Context context, String key, String newValue) {
        getPreference(context).edit().putString(key, newValue).commit();
    }

    public static float getFloatPreference(Context context, String key, float defaultValue) {
        return getPreference(context).getFloat(key, defaultValue);
    }

    public static void setFloatPreference(Context context, String key, float newValue) {
        getPreference(context).edit().putFloat(key, newValue).commit();
    }

    /**
     * After removal, the getters return the caller's default again.
     */
    public static void clearValue(Context context, String key) {
        getPreference(context).edit().remove(key).commit();
    }
}
