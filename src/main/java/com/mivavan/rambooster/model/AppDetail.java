/*
 * AppDetail is built either from a running process, whose package name is the process name up to
 * the first colon, or from an ApplicationInfo. Label and icon are loaded lazily through
 * loadApplicationInfo and cached; a process with no installed package keeps a null icon and shows
 * its package name as label. The comparators order by memory or by the check mark.
 */
package com.mivavan.rambooster.model;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.mivavan.rambooster.task.IconLoadable;

import java.util.Comparator;

/**
 * A running process (or an installed app, on the whitelist screen) with its memory use and its
 * checked state.
 */
public class AppDetail implements IconLoadable {

	public String mPakge_name;
	public RunningAppProcessInfo mProcess;
	public long mem;
	public boolean isCheck;

	private ApplicationInfo mAppInfo;
	private String mLabel;
	private Drawable mIcon;

	public AppDetail(RunningAppProcessInfo process) {
		mProcess = process;
		// A process name like com.example.app:remote gives com.example.app; a name with no colon
		// is used whole.
		mPakge_name = process.processName.split(":")[0];
	}

	public AppDetail(ApplicationInfo info) {
		mAppInfo = info;
		mPakge_name = info.packageName;
	}

	/** False when the process belongs to no installed package. */
	public boolean loadApplicationInfo(Context context) {
		// An info set by the constructor or by an earlier lookup skips the package manager.
		if (mAppInfo != null)
			return true;
		try {
			mAppInfo = context.getPackageManager().getApplicationInfo(mPakge_name, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public ApplicationInfo getApplicationInfo() {
		return mAppInfo;
	}

	public void setApplicationInfo(ApplicationInfo info) {
		mAppInfo = info;
	}

	@Override
	public Drawable getIcon(Context context) {
		// A failed lookup leaves mIcon null, so each later call tries the package manager again.
		if (mIcon == null && loadApplicationInfo(context)) {
			mIcon = context.getPackageManager().getApplicationIcon(mAppInfo);
		}
		return mIcon;
	}

	public String getLabel(Context context) {
		if (mLabel == null) {
			if (loadApplicationInfo(context)) {
				mLabel = "" + context.getPackageManager().getApplicationLabel(mAppInfo);
			} else {
				mLabel = mPakge_name;
			}
		}
		return mLabel;
	}

	public void setRam(int bytes) {
		// The int byte count is widened into the long mem.
		mem = bytes;
	}

	public void setCheck(boolean check) {
		isCheck = check;
	}

	/**
	 * Reads the cached label only, so before getLabel has run the sorter compares package names.
	 */
	private static String label(AppDetail app) {
		return app.mLabel != null ? app.mLabel : app.mPakge_name;
	}

	/** Largest memory first. */
	public static class AppSorter implements Comparator<AppDetail> {
		@Override
		public int compare(AppDetail lhs, AppDetail rhs) {
			return Long.compare(rhs.mem, lhs.mem);
		}
	}

	/** Whitelisted apps first, then by label. */
	public static class AppSorterWhileList implements Comparator<AppDetail> {
		@Override
		public int compare(AppDetail lhs, AppDetail rhs) {
			if (lhs.isCheck != rhs.isCheck)
				return lhs.isCheck ? -1 : 1;
			return label(lhs).compareToIgnoreCase(label(rhs));
		}
	}
}
