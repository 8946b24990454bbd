/*
 * The constructor reads the installed applications once and indexes each under both its process
 * name and its package name. getInfo tries the full name first, then the part before the first
 * colon, so a secondary process such as com.example:remote still finds its app.
 */
package com.mivavan.rambooster.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.List;

/** The installed applications, looked up by process (package) name. */
public class PackagesInfo {

	private final HashMap<String, ApplicationInfo> mAppInfos = new HashMap<String, ApplicationInfo>();

	public PackagesInfo(Context context) {
		List<ApplicationInfo> apps = context.getPackageManager().getInstalledApplications(
				PackageManager.GET_META_DATA);
		for (ApplicationInfo app : apps) {
			// When two apps share a key, the one later in the list wins.
			mAppInfos.put(app.processName, app);
			mAppInfos.put(app.packageName, app);
		}
	}

	public ApplicationInfo getInfo(String processName) {
		if (processName == null)
			return null;
		ApplicationInfo info = mAppInfos.get(processName);
		if (info == null) {
			info = mAppInfos.get(processName.split(":")[0]);
		}
		return info;
	}
}
