package com.mivavan.rambooster.junkscanner;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import com.mivavan.rambooster.util.Util;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Records what the after-uninstall prompt needs: the app names of installed packages (own file)
 * and, in the default preferences, each app's folders under "js" + package, joined with "@@",
 * with the app icon saved as the file "js" + package in the external cache folder.
 */
public class PrefsUtil {

	public static final String PREFS_NAME = "junkscanner_app_info";

	public static void saveAppInfo(Context context, String packageName,
			String appName) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_MULTI_PROCESS);
		// commit writes before returning.
		sharedPreferences.edit().putString(packageName, appName).commit();
	}

	public static void saveAppInfoToDefaultPreference(String packageName,
			String path, Drawable icon, Context context) {
		String key = "js" + packageName;
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		String paths = sharedPreferences.getString(key, "");
		// The first folder of a package is stored alone, with no separator.
		if (paths.equals("")) {
			paths = path;
		} else {
			// A path already stored is not added again: "a@@b" plus "b" stays "a@@b", plus "c"
			// becomes "a@@b@@c".
			for (String saved : paths.split("@@")) {
				if (saved.equals(path)) {
					path = null;
					break;
				}
			}
			if (path != null) {
				paths += "@@" + path;
			}
		}
		sharedPreferences.edit().putString(key, paths).commit();
		// The icon is written even when the path was a duplicate and replaces the earlier file of
		// the same key.
		saveIcon(context, key, icon);
	}

	private static void saveIcon(Context context, String key, Drawable icon) {
		File dir = context.getExternalCacheDir();
		// Without an icon or an external cache folder, an icon file from an earlier call stays as
		// it is.
		if (icon == null || dir == null) {
			return;
		}
		Bitmap bitmap = Util.toBitmap(icon);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new File(dir, key));
			// PNG is lossless, so the quality 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

}
