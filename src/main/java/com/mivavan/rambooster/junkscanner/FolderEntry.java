package com.mivavan.rambooster.junkscanner;

import android.graphics.drawable.Drawable;

/**
 * One top-level folder of a volume as the junk scanner lists it: a folder with no owning app
 * (empty package name) is junk.
 */
public class FolderEntry implements FolderItem {

	private String mPath;
	private String mPackageName;
	private String mFolderName;
	private Drawable mFolderIcon;
	private long mSize;
	/**
	 * Unchecked when created.
	 */
	private boolean mIsChecked;

	public FolderEntry(String path, String folderName, String packageName,
			Drawable folderIcon, long size) {
		this.mPath = path;
		this.mFolderName = folderName;
		this.mPackageName = packageName;
		this.mFolderIcon = folderIcon;
		this.mSize = size;
	}

	public String getPath() {
		return mPath;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public String getFolderName() {
		return mFolderName;
	}

	public Drawable getFolderIcon() {
		return mFolderIcon;
	}

	public long getSize() {
		return mSize;
	}

	/**
	 * A null or an empty package name both mark junk.
	 */
	public boolean isJunk() {
		return mPackageName == null || mPackageName.length() == 0;
	}

	public boolean isChecked() {
		return mIsChecked;
	}

	public void setIsChecked(boolean isChecked) {
		this.mIsChecked = isChecked;
	}

	@Override
	public int typeOfFolder() {
		// 0 for junk and 1 for an app's folder, as FolderItem defines.
		return isJunk() ? 0 : 1;
	}

}
