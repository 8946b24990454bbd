/*
 * Reads and writes one long under a key given only as a string, never as a resource id.
 */
package com.mivavan.common.pref;

import android.content.Context;

public class MCLongPreference extends MCBasePreference {

	public MCLongPreference(Context context, String keyName) {
		super(context, keyName);
	}

	/**
	 * Unboxing means a null default or a null value in setValue throws NullPointerException.
	 */
	public Long getValue(Long defaultVal) {
		return getPreference().getLong(getKey(), defaultVal);
	}

	public void setValue(Long value) {
		getPrefEditor().putLong(getKey(), value).commit();
	}
}
