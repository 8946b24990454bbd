/*
 * Reads and writes one int under the inherited key. setValue stores it synchronously through
 * commit().
 */
package com.mivavan.common.pref;

import android.content.Context;

public class MCIntegerPreference extends MCBasePreference {

	public MCIntegerPreference(final Context context, int keyId) {
		super(context, keyId);
	}

	public MCIntegerPreference(final Context context, String keyName) {
		super(context, keyName);
	}

	/**
	 * Unboxing means a null default here, or a null value in setValue, throws
	 * NullPointerException.
	 */
	public Integer getValue(Integer defaultVal) {
		return getPreference().getInt(getKey(), defaultVal);
	}

	public void setValue(Integer value) {
		getPrefEditor().putInt(getKey(), value).commit();
	}
}
