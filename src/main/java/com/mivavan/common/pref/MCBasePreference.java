/*
 * Holds the context and key name shared by the typed preference classes. Every read and write goes
 * to one SharedPreferences file named after the app package plus "_preferences".
 */
package com.mivavan.common.pref;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class MCBasePreference {
	private Context prefContext;
	private String mKeyName;

	public MCBasePreference(final Context context, int keyId) {
		prefContext = context;
		mKeyName = context.getString(keyId);
	}

	protected MCBasePreference(final Context context, String keyName) {
		prefContext = context;
		mKeyName = keyName;
	}

	public String getKey() {
		return mKeyName;
	}

	protected SharedPreferences.Editor getPrefEditor() {
		return getPreference().edit();
	}

	/**
	 * The preferences are looked up again on each call rather than cached. MODE_MULTI_PROCESS asks
	 * the platform to reload the file across processes.
	 */
	protected SharedPreferences getPreference() {
		return prefContext.getSharedPreferences(prefContext.getPackageName()
				+ "_" + "preferences", Context.MODE_MULTI_PROCESS);
	}
}
