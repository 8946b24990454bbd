/*
 * Reads and writes one string under the inherited key. Unlike the boxed numeric classes, null is
 * accepted as the default and as a stored value.
 */
package com.mivavan.common.pref;

import android.content.Context;

public class MCStringPreference extends MCBasePreference {

	public MCStringPreference(Context context, int keyId) {
		super(context, keyId);
	}

	public MCStringPreference(Context context, String keyName) {
		super(context, keyName);
	}

	public String getValue(String defaultVal) {
		return getPreference().getString(getKey(), defaultVal);
	}

	public void setValue(String value) {
		getPrefEditor().putString(getKey(), value).commit();
	}
}
