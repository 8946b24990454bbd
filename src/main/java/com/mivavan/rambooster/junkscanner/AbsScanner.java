/*
 * Helpers shared by junk scanners: listing the entries at a storage root, collecting the label and
 * package of each installed non-system app, matching a folder name to one of those apps by a
 * summed similarity score, and checking a name against a resource list of system folders. The app
 * list built by getAllInfoOfAppInstalled is the input isAppFolder takes. The system folder list is
 * loaded once and kept in a field, and extending Observable lets subclasses notify observers.
 */
package com.mivavan.rambooster.junkscanner;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.belrolia.ramboosterpro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class AbsScanner extends Observable {

	/**
	 * Stays null until the first isSystemFolder call loads it; later calls reuse it.
	 */
	private String[] mSystemFolderNames = null;

	public File[] getAllFileOfSdcard(String sdcardLocation) {
		// listFiles gives null when the path is not a readable directory.
		return new File(sdcardLocation).listFiles();
	}

	public List<AppInfo> getAllInfoOfAppInstalled(Context context) {
		PackageManager mPackageManager = context.getPackageManager();
		List<ApplicationInfo> mApplicationInfos = mPackageManager
				.getInstalledApplications(PackageManager.GET_META_DATA);
		if (mApplicationInfos == null)
			return null;
		List<AppInfo> mAppInfo = new ArrayList<AppInfo>();
		for (ApplicationInfo mApplicationInfo : mApplicationInfos) {
			try {
				boolean mIsThirdParty;
				PackageInfo mPackageInfo = mPackageManager.getPackageInfo(
						mApplicationInfo.packageName,
						PackageManager.GET_SIGNATURES);
				// A null PackageInfo counts as third-party, because isSystemPackage returns false
				// for null.
				mIsThirdParty = !isSystemPackage(mPackageInfo);
				if (mIsThirdParty) {
					AppInfo mApp = new AppInfo();
					mApp.setAppName(mPackageManager.getApplicationLabel(
							mApplicationInfo).toString());
					mApp.setPackageName(mApplicationInfo.packageName);
					mAppInfo.add(mApp);
				}
			} catch (Throwable e) {

			}

		}
		return mAppInfo;
	}

	public String isAppFolder(String folderName, Context context,
			List<AppInfo> appInfos) {

		if (appInfos != null) {
			int indexApp = -1;
			double mMaxPercent = 0;
			// Names of one or two characters never match, so they always return "".
			if (folderName.length() > 2) {
				int j = 0;
				for (AppInfo mAppInfo : appInfos) {
					double mPercent = ProcessingString
							.compareTwoStringInSemantic(mAppInfo.getAppName(),
									folderName);
					// replace strips "com." and "android." wherever they occur, not only at the
					// start: "com.foo.android.bar" becomes "foo.bar".
					mPercent += ProcessingString
							.comparePackageNameAndFolderName(mAppInfo
									.getPackageName().replace("com.", "")
									.replace("android.", ""), folderName);
					// Using <= means a later app wins a tie with an earlier best.
					if (mMaxPercent <= mPercent) {
						mMaxPercent = mPercent;
						indexApp = j;
					}
					j++;
				}
			}
			// The two scores are summed, so scores of 80 and 70 give 150 and return that package,
			// while 80 and 60 give 140 and return "".
			if (indexApp != -1 && mMaxPercent >= 150)
				return appInfos.get(indexApp).getPackageName();
		}
		return "";
	}

	public boolean isSystemFolder(String folderName, Context context) {
		if (mSystemFolderNames == null) {
			mSystemFolderNames = context.getResources().getStringArray(
					R.array.system_folder);
		}
		for (String systemName : mSystemFolderNames) {
			// The match ignores case, so "DCIM" and "dcim" are the same name.
			if (systemName.equalsIgnoreCase(folderName)) {
				return true;
			}
		}
		return false;
	}

	boolean isSystemPackage(PackageInfo pkgInfo) {
		if (pkgInfo == null)
			return false;
		return (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
	}

}
