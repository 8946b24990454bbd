package com.mivavan.rambooster.util;

import android.content.Context;
import android.content.Intent;

import com.mivavan.rambooster.appman.TabManageAppActivity;

public class BetaUtil {

	/** Opens the APK installer list (the app manager's tab for action 1). */
	public static void startInstaller(Context context) {
		Intent intent = new Intent(context, TabManageAppActivity.class).putExtra("EXTRA_action", 1);
		// Needed so a non-Activity context can start the activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
