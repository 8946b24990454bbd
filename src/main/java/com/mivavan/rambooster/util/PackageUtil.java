package com.mivavan.rambooster.util;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import com.belrolia.ramboosterpro.R;
import com.mivavan.rambooster.ActivityToLaunch;

import java.lang.reflect.Method;
import java.util.List;

public class PackageUtil {

	/** Null when the package is not installed. */
	public static ApplicationInfo getApplicationInfo(Context context, String pkg) {
		try {
			// Flags 0 means no optional metadata is loaded.
			return context.getPackageManager().getApplicationInfo(pkg, 0);
		} catch (NameNotFoundException e) {
			return null;
		}
	}

	public static boolean hasPackage(Context context, String pkg) {
		return getApplicationInfo(context, pkg) != null;
	}

	/** True when one of the package's components is an active device administrator. */
	public static boolean isDeviceAdminEnabled(Context context, String pkg) {
		DevicePolicyManager dpm = (DevicePolicyManager) context
				.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// The result is null when no admin is active, hence the check.
		List<ComponentName> admins = dpm.getActiveAdmins();
		if (admins != null) {
			for (ComponentName admin : admins) {
				if (admin.getPackageName().equals(pkg)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Asks the hidden PackageManager.getPackageSizeInfo for the package's sizes; the answer comes
	 * to the observer.
	 */
	public static void getPackageSizeInfo(PackageManager pm, String pkg,
			IPackageStatsObserver observer) {
		try {
			// Looked up on the runtime class because the method is hidden from the SDK.
			Method getPackageSizeInfo = pm.getClass().getMethod("getPackageSizeInfo",
					String.class, IPackageStatsObserver.class);
			getPackageSizeInfo.invoke(pm, pkg, observer);
		} catch (Throwable e) {
			e.printStackTrace();
			// The callers wait on a latch for the answer, so a failed request answers "no stats".
			try {
				// An observer that throws is swallowed too, so this method itself never throws.
				observer.onGetStatsCompleted(null, false);
			} catch (Throwable t) {
			}
		}
	}

	/** Puts the one-tap boost shortcut on the home screen. */
	public static void createShortCut(Context context) {
		Intent shortcutIntent = new Intent(context, ActivityToLaunch.class);
		shortcutIntent.setAction(Intent.ACTION_MAIN);
		// This is a legacy launcher broadcast. A launcher that ignores it adds nothing, and no
		// result comes back.
		Intent addIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.ram_boost));
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(context, R.drawable.ic_shortcut_widget));
		// Asks the launcher not to add a second copy when the shortcut already exists.
		addIntent.putExtra("duplicate", false);
		context.sendBroadcast(addIntent);
	}
}
