package com.mivavan.rambooster.junkscanner;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class PackageUtil {

	/**
	 * The label of an installed package, or "" when it is not installed.
	 */
	public static String getAppNameByPackageName(String packageName,
			Context context) {
		PackageManager packageManager = context.getPackageManager();
		// Flags 0 because only the label is needed.
		try {
			ApplicationInfo info = packageManager.getApplicationInfo(
					packageName, 0);
			return packageManager.getApplicationLabel(info).toString();
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

}
