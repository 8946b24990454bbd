/*
 * App moves an installed package's data between screens as a Parcelable, keeps its own state as
 * bit flags in mState and answers system, sd-card and stopped questions from ApplicationInfo flags
 * copied into mFlags. The PackageInfo constructor takes the name from the label, or from the
 * package name, and marks disabled apps frozen. Backup archives live in mBackupItems and are kept
 * in step with STATE_BACKUP. Equality goes by package name only. The nested comparators order by
 * name, size, install time or last use, and the state-based ones fall back to the case-insensitive
 * name.
 */
package com.mivavan.rambooster.model;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.format.Formatter;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * An installed application as the app manager lists it: its package info, sizes and a set of
 * state bits (frozen, running, auto start, ...).
 */
public class App implements Parcelable {

	/**
	 * Each STATE_ constant is one distinct bit, so several can be set together; a frozen, running
	 * app has mState = 1 | 8 = 9.
	 */
	public static final int STATE_FREEZE = 1;
	public static final int STATE_DELETE = 1 << 1;
	public static final int STATE_BACKUP = 1 << 2;
	public static final int STATE_RUNNING = 1 << 3;
	public static final int STATE_DEVICE_ADMIN = 1 << 4;
	public static final int STATE_HAS_AUTO_START = 1 << 5;
	public static final int STATE_ENABLE_AUTO_START = 1 << 6;

	private String mPackage;
	private String mName;
	private ApplicationInfo mAppInfo;
	/**
	 * Copied from ApplicationInfo at construction; setFlags keeps this and mAppInfo.flags in step.
	 */
	private int mFlags;
	private int mState;
	private long mInstallTime;
	private long mBackupDate;
	/**
	 * Formatted mAppSize, cached by getSize(Context).
	 */
	private String mSizeText;
	/**
	 * Backup archives of this app, one per absolute path; this list is not written to the parcel,
	 * so a parcelled copy starts with none.
	 */
	private final ArrayList<ApkFileItem> mBackupItems = new ArrayList<ApkFileItem>();

	/**
	 * getSize, getAppSize and AppSizeComparator90 all read mAppSize; appSize is a separate field
	 * none of them use.
	 */
	public long mAppSize;
	public long cacheSize;
	public long dataSize;
	public long appSize;
	/** -1: not known; 0: not used for a long time. */
	public long mUsedDate = -1;
	public boolean mChecked;
	public boolean isCanMove;
	public boolean isCoreApp;
	public boolean isIconLoaded;
	public boolean isUninstalled;
	public Drawable cachedIcon;
	public ComponentName component;

	public App() {
	}

	public App(PackageManager pm, PackageInfo info) {
		mPackage = info.packageName;
		mAppInfo = info.applicationInfo;
		mInstallTime = info.firstInstallTime;
		if (mAppInfo != null) {
			mFlags = mAppInfo.flags;
			// Concatenating with "" turns the CharSequence label into a String.
			mName = "" + mAppInfo.loadLabel(pm);
			if (!mAppInfo.enabled) {
				addState(STATE_FREEZE);
			}
		} else {
			// With no ApplicationInfo the flags stay 0, so the app counts as neither system nor
			// stopped.
			mName = mPackage;
		}
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; a new field has to be added to
	 * both in the same position.
	 */
	protected App(Parcel in) {
		mPackage = in.readString();
		mName = in.readString();
		mAppInfo = in.readParcelable(ApplicationInfo.class.getClassLoader());
		mFlags = in.readInt();
		mState = in.readInt();
		mInstallTime = in.readLong();
		mBackupDate = in.readLong();
		mAppSize = in.readLong();
		cacheSize = in.readLong();
		dataSize = in.readLong();
		appSize = in.readLong();
		mUsedDate = in.readLong();
		// Booleans travel as ints, 1 for true and 0 for false.
		mChecked = in.readInt() != 0;
		isCanMove = in.readInt() != 0;
		isCoreApp = in.readInt() != 0;
		isUninstalled = in.readInt() != 0;
		component = in.readParcelable(ComponentName.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mPackage);
		dest.writeString(mName);
		dest.writeParcelable(mAppInfo, flags);
		dest.writeInt(mFlags);
		dest.writeInt(mState);
		dest.writeLong(mInstallTime);
		dest.writeLong(mBackupDate);
		dest.writeLong(mAppSize);
		dest.writeLong(cacheSize);
		dest.writeLong(dataSize);
		dest.writeLong(appSize);
		dest.writeLong(mUsedDate);
		dest.writeInt(mChecked ? 1 : 0);
		dest.writeInt(isCanMove ? 1 : 0);
		dest.writeInt(isCoreApp ? 1 : 0);
		dest.writeInt(isUninstalled ? 1 : 0);
		dest.writeParcelable(component, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Android's Parcelable contract requires this static CREATOR to rebuild App objects and arrays
	 * from a Parcel.
	 */
	public static final Creator<App> CREATOR = new Creator<App>() {
		@Override
		public App createFromParcel(Parcel in) {
			return new App(in);
		}

		@Override
		public App[] newArray(int size) {
			return new App[size];
		}
	};

	public String getPackage() {
		return mPackage;
	}

	public String getName() {
		return mName;
	}

	public ApplicationInfo getAppInfo() {
		return mAppInfo;
	}

	/** The loaded icon as a bitmap, or null while none is loaded. */
	public Bitmap getIcon() {
		if (cachedIcon instanceof BitmapDrawable) {
			return ((BitmapDrawable) cachedIcon).getBitmap();
		}
		return null;
	}

	public long getSize() {
		return mAppSize;
	}

	/**
	 * The first call's context decides the formatting; later calls reuse the cached text whatever
	 * context they pass.
	 */
	public String getSize(Context context) {
		if (mSizeText == null) {
			mSizeText = Formatter.formatFileSize(context, mAppSize);
		}
		return mSizeText;
	}

	public long getAppSize() {
		return mAppSize;
	}

	/** Drops the formatted size so that it follows a changed mAppSize. */
	public void resetAppSize() {
		mSizeText = null;
	}

	/**
	 * Writing through to mAppInfo keeps both flag sets equal, and both are written to the parcel.
	 */
	public void setFlags(int flags) {
		mFlags = flags;
		if (mAppInfo != null) {
			mAppInfo.flags = flags;
		}
	}

	public boolean isSystemApp() {
		return (mFlags & ApplicationInfo.FLAG_SYSTEM) != 0;
	}

	public boolean isSdCardApp() {
		return (mFlags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
	}

	/** An app can be hibernated (force-stopped) while it is not stopped already. */
	public boolean canHibernate() {
		return (mFlags & ApplicationInfo.FLAG_STOPPED) == 0;
	}

	/**
	 * OR sets bits without touching others; mState 1 with addState(8) gives 9.
	 */
	public void addState(int state) {
		mState |= state;
	}

	/**
	 * Clears only the given bits; removeState(1) on 9 leaves 8.
	 */
	public void removeState(int state) {
		mState &= ~state;
	}

	public boolean isFrozen() {
		return (mState & STATE_FREEZE) != 0;
	}

	public boolean isDelete() {
		return (mState & STATE_DELETE) != 0;
	}

	public boolean isRunning() {
		return (mState & STATE_RUNNING) != 0;
	}

	public boolean hasAutoStart() {
		return (mState & STATE_HAS_AUTO_START) != 0;
	}

	public boolean autoStart() {
		return (mState & STATE_ENABLE_AUTO_START) != 0;
	}

	public void setComponent(ComponentName component) {
		this.component = component;
	}

	public void setBackupDate(long date) {
		mBackupDate = date;
	}

	/**
	 * contains uses ApkFileItem.equals, which compares absolute paths, so the same file is listed
	 * once; STATE_BACKUP is set even when the item was already present.
	 */
	public void addBackupItem(ApkFileItem item) {
		if (!mBackupItems.contains(item)) {
			mBackupItems.add(item);
		}
		addState(STATE_BACKUP);
	}

	/**
	 * The backup bit is cleared only when the last item is removed.
	 */
	public void removeBackupItem(ApkFileItem item) {
		mBackupItems.remove(item);
		if (mBackupItems.isEmpty()) {
			removeState(STATE_BACKUP);
		}
	}

	/**
	 * The standard app-details screen is tried first; if starting it throws, the Settings app's
	 * InstalledAppDetails class is named directly with the package in the "pkg" extra.
	 */
	public void showAppDetail(Activity activity) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", mPackage, null));
		try {
			activity.startActivityForResult(intent, 0);
		} catch (Throwable e) {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("com.android.settings",
					"com.android.settings.InstalledAppDetails");
			intent.putExtra("pkg", mPackage);
			activity.startActivityForResult(intent, 0);
		}
	}

	public void showAppUninstall(Activity activity) {
		// ACTION_DELETE with a package: URI asks the system to show its uninstall dialog for this
		// package.
		Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", mPackage, null));
		activity.startActivity(intent);
	}

	/** Opens the device administrators screen, where the app's admin is turned off. */
	public void startDeviceAdmin(Activity activity) {
		Intent intent = new Intent();
		intent.setComponent(new ComponentName("com.android.settings",
				"com.android.settings.DeviceAdminSettings"));
		// If the named Settings screen cannot be started, the general security settings screen
		// opens instead.
		try {
			activity.startActivity(intent);
		} catch (Throwable e) {
			activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
		}
	}

	/**
	 * Two App objects are equal when their package names match, both null included, whatever their
	 * other fields hold.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof App))
			return false;
		String pkg = ((App) o).mPackage;
		return mPackage == null ? pkg == null : mPackage.equals(pkg);
	}

	@Override
	public int hashCode() {
		return mPackage == null ? 0 : mPackage.hashCode();
	}

	@Override
	public String toString() {
		// An App made by the no-argument constructor has no name, so this returns null for it.
		return mName;
	}

	/**
	 * A null name counts as empty text, so such apps sort before every named one.
	 */
	private static int compareName(App lhs, App rhs) {
		String l = lhs.mName == null ? "" : lhs.mName;
		String r = rhs.mName == null ? "" : rhs.mName;
		return l.compareToIgnoreCase(r);
	}

	public static class AppNameComparatorAZ implements Comparator<App> {
		@Override
		public int compare(App lhs, App rhs) {
			return compareName(lhs, rhs);
		}
	}

	/** Largest first. */
	public static class AppSizeComparator90 implements Comparator<App> {
		@Override
		public int compare(App lhs, App rhs) {
			// Arguments are swapped to put the larger size first; Long.compare avoids the overflow
			// that subtracting longs could cause.
			return Long.compare(rhs.mAppSize, lhs.mAppSize);
		}
	}

	/** Newest install first. */
	public static class AppInstallComparator90 implements Comparator<App> {
		@Override
		public int compare(App lhs, App rhs) {
			return Long.compare(rhs.mInstallTime, lhs.mInstallTime);
		}
	}

	/** Least recently used first. */
	public static class AppLastTimeUsed implements Comparator<App> {
		@Override
		public int compare(App lhs, App rhs) {
			// Ascending, so -1 (unknown) sorts before 0 (not used for a long time).
			return Long.compare(lhs.mUsedDate, rhs.mUsedDate);
		}
	}

	/** Frozen apps first, then by name. */
	public static class AppStateComparatorM implements Comparator<App> {
		@Override
		public int compare(App lhs, App rhs) {
			if (lhs.isFrozen() != rhs.isFrozen())
				return lhs.isFrozen() ? -1 : 1;
			return compareName(lhs, rhs);
		}
	}

	/** Running apps first, then by name. */
	public static class AppRunningComparatorM implements Comparator<App> {
		@Override
		public int compare(App lhs, App rhs) {
			if (lhs.isRunning() != rhs.isRunning())
				return lhs.isRunning() ? -1 : 1;
			return compareName(lhs, rhs);
		}
	}

	/** Apps whose auto start is on first, then by name. */
	public static class AppAutoStartComparatorM implements Comparator<App> {
		@Override
		public int compare(App lhs, App rhs) {
			if (lhs.autoStart() != rhs.autoStart())
				return lhs.autoStart() ? -1 : 1;
			return compareName(lhs, rhs);
		}
	}

	/** Core system apps first, then by name. */
	public static class SystemTypeComparator implements Comparator<App> {
		@Override
		public int compare(App lhs, App rhs) {
			if (lhs.isCoreApp != rhs.isCoreApp)
				return lhs.isCoreApp ? -1 : 1;
			return compareName(lhs, rhs);
		}
	}
}
