package com.mivavan.rambooster.junkscanner;

/**
 * Name and package of an app whose folders the scanners look for.
 */
public class AppInfo {

	/**
	 * Both fields stay null until set; no constructor fills them.
	 */
	private String mAppName;
	private String mPackageName;

	public String getAppName() {
		return mAppName;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public void setAppName(String appName) {
		this.mAppName = appName;
	}

	public void setPackageName(String packageName) {
		this.mPackageName = packageName;
	}

}
