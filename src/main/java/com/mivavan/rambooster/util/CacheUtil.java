package com.mivavan.rambooster.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.provider.Settings;

/**
 * Cache helpers split out of the older {@link Util} (clearAllCache lives there). One package's
 * cache is cleared through the root shell; without root the system App-info page is opened,
 * where the user clears it.
 */
public class CacheUtil extends Util {

	private static CacheUtil sInstance;

	private final Context mContext;

	private CacheUtil(Context context) {
		// Keeps the application context, because the singleton outlives any activity that is
		// passed in.
		mContext = context.getApplicationContext();
	}

	public static synchronized CacheUtil get(Context context) {
		if (sInstance == null) {
			sInstance = new CacheUtil(context);
		}
		return sInstance;
	}

	public void clearCache(String pkg, boolean root) {
		if (root) {
			ApplicationInfo info = PackageUtil.getApplicationInfo(mContext, pkg);
			if (info != null) {
				// Empties the package's cache folder but keeps the folder itself. A package that
				// is not installed is skipped silently.
				CmdUtil.get(mContext).rm(info.dataDir + "/cache/*");
			}
		} else {
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
					Uri.fromParts("package", pkg, null));
			// Required because mContext is the application context, not an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}
	}
}
