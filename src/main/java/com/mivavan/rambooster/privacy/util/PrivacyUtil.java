/*
 * Scores the privacy risk of an installed package from its requested permissions, the ad and API
 * libraries found in it, and the package that installed it. scanPrivacyIndexes is the entry point:
 * it builds bitmasks of ad-network and API hits, then calls getPermissionIndex and writes every
 * result into the AppInfo. Detection loads classes from the APK through a PathClassLoader when the
 * file is readable, and otherwise asks PackageManager about declared activities. Each detected
 * group sets one bit: 2^i for the i-th entry of a resource string array, or 2^group for a
 * permission group from permIndexMap. One shared instance holds the lookup tables that init loads
 * from resources, and the running flag keeps destroy from dropping it mid-scan.
 */
package com.mivavan.rambooster.privacy.util;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.text.TextUtils;

import com.mivavan.rambooster.privacy.model.AppInfo;
import com.belrolia.ramboosterpro.R;

import dalvik.system.PathClassLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PrivacyUtil {

	/**
	 * Process-wide shared instance; getInstance creates it lazily from the first Context it
	 * receives and ignores later Contexts until destroy clears it.
	 */
	private static PrivacyUtil instance;

	private Context context;
	private PackageManager pm;
	/**
	 * Ad-network entries from R.array.ad_network1_class. Entry i sets bit 2^i of adIndex1, and one
	 * entry may hold several ';'-separated class or activity names that all count toward that same
	 * bit.
	 */
	private List<String> adClass1;
	private List<String> apiClass;
	/**
	 * Package-name prefixes whose risk score scanPrivacyIndexes divides by three.
	 */
	private List<String> productTrust;
	/**
	 * Maps a permission name to its group index. Several permissions share one group, and the
	 * group number is both the bit position in AppInfo.permIndex and the case number in
	 * getRiskScore.
	 */
	private HashMap<String, Integer> permIndexMap;
	private HashMap<String, Integer> apiIndexMap;
	/**
	 * Set by callers through setRunning; while it is true, destroy leaves the shared instance in
	 * place.
	 */
	private boolean running = false;

	public static PrivacyUtil getInstance(Context context) {
		if (instance == null)
			instance = new PrivacyUtil(context);

		return instance;
	}

	private PrivacyUtil(Context context) {
		this.context = context;
		init();
	}

	/**
	 * Returns 1 for a dangerous permission mix and 0 otherwise, treating an app as trusted when
	 * one of the four listed installer packages installed it. For example, an untrusted app
	 * holding READ_PHONE_STATE (group 2) and INTERNET (group 11) returns 1, while a trusted app
	 * with those two also needs groups 13, 1, 4 and 3 to return 1.
	 */
	private int dangerousLevel(int permIndex, int totalPermission, String pkg) {
		
		boolean trustApp = false;
		
		String installPkg = pm.getInstallerPackageName(pkg);
		if ("com.android.vending".equals(installPkg) 
				|| "com.sec.android.app.samsungapps".equals(installPkg)
				|| "com.amazon.venezia".equals(installPkg)
				|| "com.google.android.feedback".equals(installPkg)) {
			trustApp = true;
		}
		
		if (hasPermission(permIndex, 2) && hasPermission(permIndex, 11)) {
			if (!trustApp)
				return 1;
			else if (hasPermission(permIndex, 13) 
					&& hasPermission(permIndex, 1) 
					&& hasPermission(permIndex, 4) 
					&& hasPermission(permIndex, 3)) {
				return 1;
			}
		}
		
		// Group 0 holds CALL_PHONE and SEND_SMS, so either one alone marks an untrusted app as
		// dangerous.
		if (!trustApp && hasPermission(permIndex, 0)) {
			return 1;
		}
		
		return 0;
	}

	/**
	 * Returns adsIndex with bitIndex ORed in when the named library is found, and adsIndex
	 * unchanged otherwise. Three checks run in order. First, the class must load through the
	 * target's class loader; initialize is false, so none of its static code runs. Second, the
	 * metadata must have a non-empty string under that name. Third, for a name without a dot and a
	 * known package, the target package must define a string resource of that name.
	 */
	private int getAds(String adName, ClassLoader loader, int adsIndex,
			int bitIndex, Bundle metadata, String pkgName) {
		try {
			Class cls = Class.forName(adName, false, loader);
			if (cls != null) {
				return adsIndex | bitIndex;
			}
		} catch (ClassNotFoundException e1) {
		}

		if (metadata != null) {
			if (!TextUtils.isEmpty(metadata.getString(adName)))
				return adsIndex | bitIndex;
		}

		// createPackageContext reads the other package's resources; a missing package is logged
		// and counts as no match.
		if (!adName.contains(".") && !TextUtils.isEmpty(pkgName)) {
			try {
				Context appContext = this.context.createPackageContext(pkgName,
						Context.CONTEXT_IGNORE_SECURITY);
				if (appContext.getResources().getIdentifier(adName, "string",
						pkgName) > 0)
					return adsIndex | bitIndex;
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		return adsIndex;
	}

	/**
	 * Tries each ';'-separated alternative and stops at the first one that sets the bit, so a
	 * single hit is enough.
	 */
	private int getAdsIndex(PathClassLoader loader, String name, int adsIndex,
			int bitIndex, Bundle metadata, String pkgName) {
		String[] pkgs = name.split(";");
		for (String pkg : pkgs) {
			int index = getAds(pkg, loader, adsIndex, bitIndex, metadata,
					pkgName);
			if (index != adsIndex) {
				return index;
			}
		}

		return adsIndex;
	}

	/**
	 * Builds the ad bitmask from a readable APK, with entry i setting bit 2^i. Entries containing
	 * com.google are matched against declared activity names. The rest are found by class loading
	 * only, because metadata and package are passed as null, which also skips the resource check.
	 * Bits stay distinct only for i up to 30, since the int cast clamps 2^31 to Integer.MAX_VALUE.
	 */
	private int getAdsIndex(PathClassLoader loader, List<String> adClass,
			ActivityInfo[] activities) {
		int adsIndex = 0;
		int size = adClass.size();
		for (int i = 0; i < size; i++) {
			if (adClass.get(i).contains("com.google")) {
				adsIndex = getAdsIndexAdmob(loader, adClass.get(i), adsIndex,
						(int) Math.pow(2, i), activities);
			} else
				adsIndex = getAdsIndex(loader, adClass.get(i), adsIndex,
						(int) Math.pow(2, i), null, null);
		}
		return adsIndex;
	}

	/**
	 * Fallback for an unreadable APK: each ';'-separated name is checked as an activity of pkg and
	 * then as a metadata key, stopping at the first hit.
	 */
	private int getAdsIndex(String pkg, String name, int adsIndex,
			int bitIndex, Bundle metadata) {

		String[] classNames = name.split(";");
		for (String className : classNames) {
			int index = getAdsWithActivity(pkg, className, adsIndex, bitIndex,
					metadata);
			if (index != adsIndex) {
				return index;
			}
		}

		return adsIndex;
	}

	/**
	 * Uses the same bit layout as the class-loader variant, but every check goes through
	 * PackageManager. Because metadata is null here, an ad library counts only if it declares an
	 * activity under one of its names.
	 */
	private int getAdsIndex(String pkg, List<String> adClass,
			ActivityInfo[] activities) {
		int adsIndex = 0;
		int size = adClass.size();
		for (int i = 0; i < size; i++) {
			if (adClass.get(i).contains("com.google")) {
				adsIndex = getAdsIndexAdmobGoogle(pkg, adClass.get(i), adsIndex,
						(int) Math.pow(2, i), activities);
			} else
				adsIndex = getAdsIndex(pkg, adClass.get(i), adsIndex,
						(int) Math.pow(2, i), null);
		}
		return adsIndex;
	}

	/**
	 * Sets bitIndex when any ';'-separated name equals a declared activity's class name; null or
	 * empty activities leave adsIndex unchanged.
	 */
	private int getAdsIndexAdmobGoogle(String pkg, String name, int adsIndex,
			int bitIndex, ActivityInfo[] activities) {

		String[] playSvs = name.split(";");

		if (activities != null && activities.length > 0) {
			for (String play : playSvs) {

				for (int i = 0; i < activities.length; i++) {
					if (play.equals(activities[i].name)) {
						return adsIndex | bitIndex;
					}
				}

			}
		}

		return adsIndex;
	}

	/**
	 * Uses the same activity-name match as getAdsIndexAdmobGoogle; the loader is never consulted.
	 */
	private int getAdsIndexAdmob(PathClassLoader loader, String name,
			int adsIndex, int bitIndex, ActivityInfo[] activities) {

		if (activities == null)
			return adsIndex;

		String[] playSvs = name.split(";");
		for (String play : playSvs) {
			for (int i = 0; i < activities.length; i++) {
				if (play.equals(activities[i].name)) {
					return adsIndex | bitIndex;
				}
			}
		}

		return adsIndex;
	}

	private int getAdsWithActivity(String pkg, String name, int adsIndex,
			int bitIndex, Bundle metadata) {

		// A component counts as present when PackageManager resolves it, and hasActivity turns
		// NameNotFoundException into false.
		if (hasActivity(new ComponentName(pkg, name))) {
			return adsIndex | bitIndex;
		} else {
			if (metadata != null)
				if (!TextUtils.isEmpty(metadata.getString(name)))
					return adsIndex | bitIndex;
		}
		return adsIndex;
	}

	/**
	 * Unlike the ad scan, this passes the app's metadata and package name, so all three checks in
	 * getAds apply to each apiClass entry; entry i sets bit 2^i.
	 */
	private int getApiIndex(Bundle metadata, PathClassLoader loader, String pkg) {

		int apiIndex = 0;
		int size = apiClass.size();
		for (int i = 0; i < size; i++) {

			apiIndex = getAdsIndex(loader, apiClass.get(i), apiIndex,
					(int) Math.pow(2, i), metadata, pkg);
		}
		return apiIndex;
	}

	private int getApiIndex(Bundle metadata, String pkg) {

		int apiIndex = 0;
		int size = apiClass.size();
		for (int i = 0; i < size; i++) {

			apiIndex = getAdsIndex(pkg, apiClass.get(i), apiIndex,
					(int) Math.pow(2, i), metadata);
		}
		return apiIndex;
	}

	/**
	 * Fills permIndex, dangerousLevel and riskscore. Each mapped permission sets bit 2^group and
	 * adds its group weight, and each unmapped one adds 1 without setting a bit. For example,
	 * INTERNET (8), READ_PHONE_STATE (100) and one unmapped permission give riskscore 109 and
	 * permIndex 2^11 | 2^2 = 2052. With no requested permissions, riskscore becomes 0 and the
	 * other two fields keep their previous values.
	 */
	private void getPermissionIndex(AppInfo info, PackageInfo pi) {

		int riskScore = 0;
		String[] permissions = pi.requestedPermissions;
		if (permissions != null && pm != null) {
			int permissionIndex = 0;
			for (String permission : permissions) {
				Integer index = this.permIndexMap.get(permission);
				if (index != null) {
					// Permissions in the same group set the same bit, so the mask records groups
					// rather than individual permissions, while risk is still added once per
					// permission.
					permissionIndex |= (int) Math.pow(2, index);
					riskScore += getRiskScore(index);
				}
				else {
					riskScore++;
				}
			}
			info.permIndex = permissionIndex;
			
			if (info.isTrustApp()) {
				info.dangerousLevel = 0;
			}
			else {
				info.dangerousLevel = dangerousLevel(permissionIndex, permissions.length, info.pkg);
			}
		}
		
		info.riskscore = riskScore;
	}

	/**
	 * Weight added per requested permission in a group: 100 for group 2; 10 for groups 0, 1, 3 to
	 * 9 and 22; 8 for groups 11, 13 and 18; 3 for groups 12, 14, 16 and 17; and 1 for any other
	 * group, such as 10, 19 or 23.
	 */
	private int getRiskScore(int index) {
		int riskScore = 0;
		switch (index) {
		case 0: // gọi điện
		case 3:
			riskScore = 10;
			break;
		case 12:
		case 14:
		case 16:
		case 17:
			riskScore = 3;
			break;
		case 2: // lấy số điện thoại
			riskScore = 100;
			break;
		case 1: // global vị trí
		case 4: // global sms
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 22:
			riskScore = 10;
			break;
		case 11: // internet
		case 13: // BOOT_COMPLETE
		case 18:
			riskScore = 8;
			break;
		default:
			riskScore = 1;
			break;
		}
		return riskScore;
	}

	private boolean hasActivity(ComponentName name) {
		try {
			ActivityInfo info = pm
					.getActivityInfo(name, PackageManager.GET_META_DATA);
			if (info != null)
				return true;
		} catch (NameNotFoundException e) {

		}
		return false;
	}

	/**
	 * Tests bit 2^index; for example, mask 2052 holds groups 2 and 11.
	 */
	private boolean hasPermission(int permissionIndex, int index) {
		return (permissionIndex & (int) Math.pow(2, index)) != 0;
	}

	/**
	 * Returns 1 when pkg starts with any productTrust entry, and 0 otherwise. The match is a plain
	 * prefix, so an entry also matches any name that merely begins with it.
	 */
	private int hasTrustApp(String pkg) {

		if (this.productTrust != null && !this.productTrust.isEmpty())
			for (String trust : this.productTrust) {
				if (pkg.startsWith(trust) || pkg.equals(trust))
					return 1;
			}

		return 0;
	}

	/**
	 * Must run before any scan, because it sets pm and the lookup lists that every other method
	 * reads.
	 */
	private void init() {
		pm = this.context.getPackageManager();
		adClass1 = Arrays.asList(context.getResources().getStringArray(
				R.array.ad_network1_class));
		apiClass = Arrays.asList(context.getResources().getStringArray(
				R.array.api_class));
		productTrust = Arrays.asList(context.getResources().getStringArray(
				R.array.product_trust));

		initPerms();
	}

	private void initPerms() {
		permIndexMap = new HashMap<String, Integer>();
		permIndexMap.put(Manifest.permission.CALL_PHONE, 0);
		permIndexMap.put(Manifest.permission.SEND_SMS, 0);
		permIndexMap.put(Manifest.permission.ACCESS_COARSE_LOCATION, 1);
		permIndexMap.put(Manifest.permission.ACCESS_FINE_LOCATION, 1);
		permIndexMap.put(Manifest.permission.READ_CONTACTS, 3);
		permIndexMap.put(Manifest.permission.INTERNET, 11);

		permIndexMap.put("android.permission.WRITE_OWNER_DATA", 12);
		permIndexMap.put(Manifest.permission.WRITE_CALENDAR, 12);
		permIndexMap.put("com.android.browser.permission.WRITE_HISTORY_BOOKMARKS", 12);
		permIndexMap.put("android.permission.DELETE_SMS", 12);
		permIndexMap.put("com.android.browser.permission.READ_HISTORY_BOOKMARKS", 9);

		permIndexMap.put("android.permission.WRITE_SMS", 16);
		permIndexMap.put(Manifest.permission.READ_SMS, 4);

		permIndexMap.put(Manifest.permission.RECEIVE_SMS, 4);
		permIndexMap.put(Manifest.permission.RECEIVE_MMS, 4);

		permIndexMap.put(Manifest.permission.READ_CALL_LOG, 5);
		permIndexMap.put(Manifest.permission.WRITE_CALL_LOG, 17);
		permIndexMap.put(Manifest.permission.RECORD_AUDIO, 7);
		permIndexMap.put(Manifest.permission.READ_PHONE_STATE, 2);
		permIndexMap.put(Manifest.permission.PROCESS_OUTGOING_CALLS, 14);
		permIndexMap.put(Manifest.permission.MODIFY_PHONE_STATE, 14);
		permIndexMap.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, 18);

		permIndexMap.put("android.permission.MANAGE_ACCOUNTS", 6);
		permIndexMap.put(Manifest.permission.GET_ACCOUNTS, 6);
		permIndexMap.put("android.permission.AUTHENTICATE_ACCOUNTS", 6);
		permIndexMap.put("com.google.android.googleapps.permission.GOOGLE_AUTH", 6);
		permIndexMap.put("android.permission.USE_CREDENTIALS", 6);
		permIndexMap.put("android.permission.ACCOUNT_MANAGER", 6);

		permIndexMap.put(Manifest.permission.CHANGE_WIFI_STATE, 19);

		permIndexMap.put(Manifest.permission.WRITE_SECURE_SETTINGS, 19);
		permIndexMap.put(Manifest.permission.WRITE_SETTINGS, 19);
		permIndexMap.put(Manifest.permission.MODIFY_AUDIO_SETTINGS, 19);
		permIndexMap.put(Manifest.permission.WRITE_SYNC_SETTINGS, 19);
		permIndexMap.put("android.permission.CHANGE_WIMAX_STATE", 19);
		permIndexMap.put("android.permission.WRITE_APN_SETTINGS", 19);
		permIndexMap.put("android.permission.CHANGE_NETWORK_STATE", 19);
		permIndexMap.put("android.permission.CLEAR_APP_CACHE", 19);
		permIndexMap.put("android.permission.SET_TIME", 19);
		permIndexMap.put("android.permission.WRITE_POLICIES", 19);

		permIndexMap.put("android.permission.SYSTEM_ALERT_WINDOW", 19);
		permIndexMap.put("com.android.launcher.permission.INSTALL_SHORTCUT", 19);
		permIndexMap.put(Manifest.permission.BLUETOOTH, 19);

		permIndexMap.put(Manifest.permission.CAMERA, 8);

		permIndexMap.put("android.permission.ACCESS_WIFI_STATE", 23);
		permIndexMap.put("android.permission.READ_SYNC_SETTINGS", 23);
		permIndexMap.put("android.permission.READ_POLICIES", 23);

		permIndexMap.put("android.permission.CHANGE_WIFI_MULTICAST_STATE", 22);
		permIndexMap.put("android.permission.WAKE_LOCK", 22);
		permIndexMap.put("android.permission.FLASHLIGHT", 22);
		permIndexMap.put("android.permission.TRANSMIT_IR", 22);

		permIndexMap.put(Manifest.permission.VIBRATE, 22);

		permIndexMap.put(Manifest.permission.READ_EXTERNAL_STORAGE, 10);

		permIndexMap.put(Manifest.permission.WRITE_CONTACTS, 15);
		// A HashMap keeps one value per key, so this put replaces the group 22 stored for VIBRATE
		// above, and the FLASHLIGHT put below does the same; both end in group 20.
		permIndexMap.put(Manifest.permission.VIBRATE, 20);
		permIndexMap.put(Manifest.permission.GET_TASKS, 20);
		permIndexMap.put("android.permission.FLASHLIGHT", 20);

		permIndexMap.put("android.permission.ACCESS_CACHE_FILESYSTEM", 21);
		permIndexMap.put(Manifest.permission.READ_LOGS, 21);

		permIndexMap.put("android.permission.RECEIVE_BOOT_COMPLETED", 13);

		apiIndexMap = new HashMap<String, Integer>();
		apiIndexMap.put("com.android.vending.BILLING", 6);
	}
	
	/**
	 * Clears the shared instance only when running is false, so setRunning(false) must come first
	 * for the next getInstance to build a new instance and reload the resource lists.
	 */
	public void destroy() {
		if (!isRunning())
			instance = null;
	}

	/**
	 * Collects every permission whose group equals the argument by scanning all map entries. An
	 * unknown group gives an empty list, and the order follows HashMap iteration.
	 */
	public ArrayList<String> getDetailPermission(int group) {

		ArrayList<String> permissions = new ArrayList<String>();
		Iterator<String> keyIterator = permIndexMap.keySet().iterator();
		while (keyIterator.hasNext()) {
			String permission = keyIterator.next();
			if (group == permIndexMap.get(permission))
				permissions.add(permission);
		}

		return permissions;
	}

	/**
	 * -1 marks a permission that belongs to no group.
	 */
	public int getIndexGroup(String permission) {

		Integer index = permIndexMap.get(permission);
		if (index == null) {
			return -1;
		}
		return index;
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Detection runs inside a catch-all, so any failure leaves all three indexes at 0 while
	 * permissions are still scored.
	 */
	public void scanPrivacyIndexes(AppInfo info, PackageInfo pi) {
		
		int adsIndex1 = 0;
		int adsIndex2 = 0;
		int apiIndex = 0;

		try {
			File apkLocation = new File(pi.applicationInfo.sourceDir);

			// A readable APK allows class lookups inside it; otherwise the scan falls back to
			// PackageManager queries on declared components.
			if (apkLocation.isFile()
					&& apkLocation.canRead()) {

				// The parent is the system class loader, so names resolve against the target APK
				// and platform classes rather than this app's own classes.
				final PathClassLoader loader = new PathClassLoader(
						pi.applicationInfo.sourceDir,
						ClassLoader.getSystemClassLoader());

				adsIndex1 = this
						.getAdsIndex(loader, this.adClass1, pi.activities);
				adsIndex2 = 0;

				apiIndex = this.getApiIndex(info.appInfo.metaData, loader,
						pi.packageName);
			} else {
				adsIndex1 = this.getAdsIndex(pi.packageName, this.adClass1,
						pi.activities);
				adsIndex2 = 0;
				apiIndex = this.getApiIndex(info.appInfo.metaData,
						pi.packageName);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		// Must run before the bonuses below, because getPermissionIndex assigns riskscore rather
		// than adding to it.
		this.getPermissionIndex(info, pi);

		info.adIndex1 = adsIndex1;
		info.adIndex2 = adsIndex2;
		info.apiIndex = apiIndex;

		// Each nonzero detection mask adds a flat 5, however many of its bits are set.
		if (info.adIndex1 > 0) {
			info.riskscore += 5;
		}

		if (info.adIndex2 > 0) {
			info.riskscore += 5;
		}

		if (info.apiIndex > 0) {
			info.riskscore += 5;
		}

		// Integer division, so a trusted prefix turns a score of 114 into 38.
		if (this.hasTrustApp(info.pkg) == 1) {
			info.riskscore = info.riskscore / 3;
		}
	}

	public void setRunning(boolean running) {
		this.running = running;
	}
}
