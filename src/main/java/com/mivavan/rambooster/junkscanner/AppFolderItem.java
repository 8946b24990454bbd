/*
 * A FolderItem that holds a package name and a path, and whose typeOfFolder is always 1.
 */
package com.mivavan.rambooster.junkscanner;

public class AppFolderItem implements FolderItem {

	private String mPackageName;
	private String mPath;

	public String getPackageName() {
		return mPackageName;
	}

	public String getPath() {
		return mPath;
	}

	public void setPackageName(String packageName) {
		this.mPackageName = packageName;
	}

	public void setPath(String path) {
		this.mPath = path;
	}

	@Override
	public int typeOfFolder() {
		return 1;
	}

}
