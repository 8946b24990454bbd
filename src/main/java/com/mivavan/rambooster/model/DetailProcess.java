package com.mivavan.rambooster.model;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/** A running process joined with the installed application it belongs to. */
public class DetailProcess {

	private final PackageManager mPm;
	private final RunningAppProcessInfo mProcess;
	private ApplicationInfo mAppInfo;
	private String mTitle;

	public long mem;

	public DetailProcess(Context context, RunningAppProcessInfo process) {
		mPm = context.getPackageManager();
		mProcess = process;
	}

	public void fetchApplicationInfo(PackagesInfo info) {
		if (mAppInfo == null) {
			// Looked up by the full process name; the lookup runs again while it has found
			// nothing.
			mAppInfo = info.getInfo(mProcess.processName);
		}
	}

	/** A process is listed only when it belongs to an installed app with a launch entry. */
	public boolean isGoodProcess() {
		return mAppInfo != null && mPm.getLaunchIntentForPackage(mAppInfo.packageName) != null;
	}

	public ApplicationInfo getAppinfo() {
		return mAppInfo;
	}

	public String getTitle() {
		if (mTitle == null) {
			// Falls back to the process name and is cached after the first call.
			mTitle = mAppInfo != null ? "" + mAppInfo.loadLabel(mPm) : mProcess.processName;
		}
		return mTitle;
	}

	public String getPackageName() {
		// Not cached: this follows the ApplicationInfo once fetchApplicationInfo has found one.
		return mAppInfo != null ? mAppInfo.packageName : mProcess.processName;
	}
}
