package com.mivavan.rambooster.model;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.io.File;

/**
 * An .apk archive found on storage (or written as a backup), with what its archive says: label,
 * icon, package and version, and how it stands against the installed package (state 1 installed
 * is newer, 2 same version, 3 archive is newer, 4 not installed or unreadable).
 */
public class ApkFileItem {

	private final File mFile;
	/** Length when found, so it still counts once the file is deleted. */
	private final long mSize;
	/**
	 * -1 when built without a media id.
	 */
	private long mMediaId = -1;
	private CharSequence mLabel;
	private Drawable mIcon;
	private String mPkg;
	private String mVersion;
	private int mState;
	private boolean mNew = true;

	public boolean isChecked;
	public int versionCode;

	public ApkFileItem(File file) {
		mFile = file;
		// The length is read once here, so getSize stays the same after the file is deleted.
		mSize = file.length();
	}

	public ApkFileItem(long mediaId, File file) {
		mMediaId = mediaId;
		mFile = file;
		mSize = file.length();
	}

	public File getFile() {
		return mFile;
	}

	public String getName() {
		return mLabel != null ? mLabel.toString() : mFile.getName();
	}

	public Drawable getIcon() {
		return mIcon;
	}

	public String getPkg() {
		return mPkg;
	}

	public void setPkg(String pkg) {
		mPkg = pkg;
	}

	public long getSize() {
		return mSize;
	}

	public int getState() {
		return mState;
	}

	public void setState(int state) {
		mState = state;
	}

	public void setLabel(CharSequence label) {
		mLabel = label;
	}

	public void setVersion(String version) {
		mVersion = version;
	}

	public void setIcon(Drawable icon) {
		mIcon = icon;
	}

	public void setNew(boolean isNew) {
		mNew = isNew;
	}

	/** Reads the archive and compares it with the installed package, as AppManBeta does. */
	public void loadInfo(PackageManager pm) {
		try {
			String p = mFile.getAbsolutePath();
			// Null for an unreadable archive; the next line then throws and the catch sets state
			// 4.
			PackageInfo info = pm.getPackageArchiveInfo(p, PackageManager.GET_ACTIVITIES);
			ApplicationInfo appInfo = info.applicationInfo;
			// Pointing the paths at the archive makes loadLabel and loadIcon read the archive's
			// resources, since it is not installed from there.
			appInfo.sourceDir = p;
			appInfo.publicSourceDir = p;
			setLabel(appInfo.loadLabel(pm));
			setVersion(info.versionName);
			versionCode = info.versionCode;
			setPkg(appInfo.packageName);
			setIcon(appInfo.loadIcon(pm));
			// Throws when the package is not installed, giving state 4 while label, version,
			// package and icon are already set.
			PackageInfo pi = pm.getPackageInfo(info.packageName, 0);
			// Only versionCode is compared; versionName plays no part.
			if (pi.versionCode > info.versionCode) {
				setState(1);
			} else if (pi.versionCode < info.versionCode) {
				setState(3);
			} else {
				setState(2);
			}
		} catch (Throwable e) {
			setState(4);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof ApkFileItem))
			return false;
		// Equal by absolute path, so the same file found twice is one item; addBackupItem and
		// removeBackupItem in App rely on this.
		return mFile.getAbsolutePath().equals(((ApkFileItem) o).mFile.getAbsolutePath());
	}

	@Override
	public int hashCode() {
		return mFile.getAbsolutePath().hashCode();
	}
}
