/*
 * Reads and writes one boolean under the inherited key. setValue stores it synchronously through
 * commit().
 */
package com.mivavan.common.pref;

import android.content.Context;

public class MCBooleanPreference extends MCBasePreference {

	public MCBooleanPreference(final Context context, int keyId) {
		super(context, keyId);
	}

	public MCBooleanPreference(final Context context, String keyName) {
		super(context, keyName);
	}

	/**
	 * Unboxing means a null default here, or a null value in setValue, throws
	 * NullPointerException.
	 */
	public Boolean getValue(Boolean defaultVal) {
		return getPreference().getBoolean(getKey(), defaultVal);
	}

	public void setValue(Boolean value) {
		getPrefEditor().putBoolean(getKey(), value).commit();
	}
}
