/*
 * Static shortcuts that pass every read, write and clear to the inherited preference helpers, with
 * the key and value unchanged. Each overload that takes an int first turns it into a key with
 * context.getString, so a resource id and the literal text of that resource read and write the
 * same entry. getLong, setLong, setString and clearPref come only with a string key. No state is
 * held here, and the methods can be called in any order.
 */
package com.mivavan.util;

import android.content.Context;

/**
 * Short names over com.mivavan.common.pref.PrefUtils, the same default preferences file
 * ("<package>_preferences") the preference screens use. The int overloads take a string resource
 * id whose text is the key.
 */
public class PrefUtils extends com.mivavan.common.pref.PrefUtils {

	public static boolean getBoolean(Context context, String key, boolean defaultValue) {
		return getBooleanPreference(context, key, defaultValue);
	}

	/**
	 * The id must name a string resource. Resources.getString throws for an id that does not
	 * resolve, before any preference is read.
	 */
	public static boolean getBoolean(Context context, int keyResId, boolean defaultValue) {
		return getBooleanPreference(context, context.getString(keyResId), defaultValue);
	}

	public static void setBoolean(Context context, String key, boolean value) {
		setBooleanPreference(context, key, value);
	}

	public static void setBoolean(Context context, int keyResId, boolean value) {
		setBooleanPreference(context, context.getString(keyResId), value);
	}

	public static String getString(Context context, String key, String defaultValue) {
		return getStringPreference(context, key, defaultValue);
	}

	public static String getString(Context context, int keyResId, String defaultValue) {
		return getStringPreference(context, context.getString(keyResId), defaultValue);
	}

	public static void setString(Context context, String key, String value) {
		setStringPreference(context, key, value);
	}

	public static int getInt(Context context, String key, int defaultValue) {
		return getIntPreference(context, key, defaultValue);
	}

	public static int getInt(Context context, int keyResId, int defaultValue) {
		return getIntPreference(context, context.getString(keyResId), defaultValue);
	}

	public static void setInt(Context context, String key, int value) {
		setIntPreference(context, key, value);
	}

	public static void setInt(Context context, int keyResId, int value) {
		setIntPreference(context, context.getString(keyResId), value);
	}

	/**
	 * Only a string key is offered for longs; the tests read the feed's expiry time this way,
	 * under a plain key.
	 */
	public static long getLong(Context context, String key, long defaultValue) {
		return getLongPreference(context, key, defaultValue);
	}

	public static void setLong(Context context, String key, long value) {
		setLongPreference(context, key, value);
	}

	public static void clearPref(Context context, String key) {
		clearValue(context, key);
	}
}
