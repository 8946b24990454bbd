package com.ralrolor.mobihelp.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the help-desk SDK's preferences: the account state and the settings the help desk
 * sends (whether the account is suspended, whether image attachments are turned off).
 */
public class MobihelpPrefs {

	public static final String NAME = "mobihelp_prefs";
	public static final String KEY_ACCOUNT_SUSPENDED = "account_suspended";
	public static final String KEY_ATTACHMENTS_DISABLED = "attachments_disabled";

	private final SharedPreferences mPrefs;

	public MobihelpPrefs(Context context) {
		mPrefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	/** The account is suspended. */
	public boolean isAccountSuspended() {
		return mPrefs.getBoolean(KEY_ACCOUNT_SUSPENDED, false);
	}

	/** Image attachments are turned off. */
	public boolean isAttachmentDisabled() {
		return mPrefs.getBoolean(KEY_ATTACHMENTS_DISABLED, false);
	}
}
