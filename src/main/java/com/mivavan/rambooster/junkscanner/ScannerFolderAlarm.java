package com.mivavan.rambooster.junkscanner;

import android.app.AlarmManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import com.mivavan.rambooster.storage.StorageInfo;
import com.mivavan.rambooster.util.StorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Background junk scan: matches the top-level folders of every volume to apps and records each
 * match ("js" + package = its folders, "appname" + package = the label) so that the prompt after
 * an uninstall knows which folders the app left.
 */
public class ScannerFolderAlarm extends AbsScanner {

	/**
	 * Delay of the scan alarm that BoostService sets.
	 */
	public static long TIMER = AlarmManager.INTERVAL_HOUR;

	/**
	 * When not empty, the apps to match instead of the installed ones (an uninstalled app is no
	 * longer listed by the package manager).
	 */
	public List<AppInfo> appInfos = new ArrayList<AppInfo>();

	/**
	 * Adds the installed apps to appInfos, so a folder goes to whichever of them matches best.
	 */
	public boolean mustAdd;

	/**
	 * Returns a new list, so the installed apps added for mustAdd never pile up in appInfos across
	 * calls.
	 */
	private List<AppInfo> getAppInfos(Context context) {
		if (appInfos.isEmpty())
			return getAllInfoOfAppInstalled(context);
		List<AppInfo> list = new ArrayList<AppInfo>(appInfos);
		if (mustAdd) {
			List<AppInfo> installed = getAllInfoOfAppInstalled(context);
			if (installed != null)
				list.addAll(installed);
		}
		return list;
	}

	public void scan(Context context) {
		// The app list is built once and shared by all volumes of the scan.
		List<AppInfo> apps = getAppInfos(context);
		for (StorageInfo info : StorageUtil.getStorageInformation(context)) {
			File[] files = getAllFileOfSdcard(info.path);
			// An unreadable volume is skipped; the others are still scanned.
			if (files == null)
				continue;
			for (File file : files) {
				if (!file.isDirectory() || isSystemFolder(file.getName(), context))
					continue;
				String packageName = isAppFolder(file.getName(), context, apps);
				// One package can collect folders from several volumes, as record appends each
				// path.
				if (packageName.length() > 0)
					record(context, packageName, file.getAbsolutePath(), apps);
			}
		}
	}

	/**
	 * The package the folder belongs to, or "" when it is no folder or matches no app.
	 */
	public String scannerSDCard(Context context, File folder) {
		if (!folder.isDirectory())
			return "";
		return isAppFolder(folder.getName(), context, getAppInfos(context));
	}

	private void record(Context context, String packageName, String path,
			List<AppInfo> apps) {
		Drawable icon = null;
		try {
			icon = context.getPackageManager().getApplicationIcon(packageName);
		} catch (Throwable e) {
			// uninstalled: the icon saved by an earlier scan stays
		}
		PrefsUtil.saveAppInfoToDefaultPreference(packageName, path, icon, context);
		// The label is taken from apps, so an uninstalled app given in appInfos keeps its name;
		// the first entry with the package wins.
		for (AppInfo app : apps) {
			if (packageName.equals(app.getPackageName())) {
				PreferenceManager.getDefaultSharedPreferences(context).edit()
						.putString("appname" + packageName, app.getAppName()).commit();
				break;
			}
		}
	}

}
