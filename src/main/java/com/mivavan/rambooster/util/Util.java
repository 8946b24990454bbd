/*
 * Static helpers behind the app's memory boost, process listing, cache clearing and small device
 * queries such as battery, lock state and total RAM. The main path is killProcessV2: it gives
 * feedback, builds skip lists (recent tasks, fixed system names, the DataHelper whitelist and an
 * importance threshold), kills the other processes, waits, measures how much free memory changed,
 * then reports, refreshes and logs. Which importance levels count as "shown" apps is chosen by
 * Config flags that setShowApp writes and getArrayApp reads back as importance strings. Most
 * Android failures are caught and printed or ignored, so callers usually get a partial or default
 * result rather than an exception.
 */
package com.mivavan.rambooster.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.rambooster.ActivityMain;
import com.mivavan.rambooster.RamBoosterApplication;
import com.mivavan.rambooster.db.DataHelper;
import com.mivavan.rambooster.model.DetailProcess;
import com.mivavan.rambooster.model.PackagesInfo;
import com.mivavan.rambooster.privacy.model.AppInfo;
import com.mivavan.rambooster.service.RamBoosterWidget;
import com.mivavan.rambooster.service.RamBoosterWidget_1x2;
import com.mivavan.rambooster.service.RamBoosterWidget_2x1;
import com.mivavan.rambooster.service.RamBoosterWidget_4x1;
import com.mivavan.rambooster.service.SchedulerReceiver;
import com.mivavan.rambooster.service.SystemViewService;
import com.mivavan.rambooster.storage.FileEntry;
import com.stericson.RootShell.execution.Command;
import com.stericson.RootShell.execution.Shell;
import com.stericson.RootTools.RootTools;
import com.belrolia.ramboosterpro.R;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class Util {
	/**
	 * Average PSS of the running processes that DetailProcess accepts, in bytes, skipping system,
	 * phone and this app. For example, two accepted processes with 20000 KB and 40000 KB PSS give
	 * (20000+40000)*1024/2 = 30720000. If nothing is accepted it returns 0 rather than dividing by
	 * zero.
	 */
	public static long calMemoryAverage(Context context) {
		long ramUsed;
		long totalMem = 0;
		int countNumberApp = 0;
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);

		List<ActivityManager.RunningAppProcessInfo> procList = am
				.getRunningAppProcesses();
		// One-element array reused for each getProcessMemoryInfo call, so memory is queried one
		// pid at a time.
		int[] pids = new int[1];
		PackagesInfo mAppPkgInfo = new PackagesInfo(context);
		for (ActivityManager.RunningAppProcessInfo Proc : procList) {
			if (Proc.processName.equals("system")
					|| Proc.processName.equals("com.android.phone")
					|| Proc.processName.equals(context.getPackageName()))
				continue;
			DetailProcess detailProcess = new DetailProcess(context, Proc);
			detailProcess.fetchApplicationInfo(mAppPkgInfo);
			if (detailProcess.isGoodProcess()) {
				pids[0] = Proc.pid;
				Debug.MemoryInfo[] memoryInfo = am.getProcessMemoryInfo(pids);
				for (Debug.MemoryInfo pidMemoryInfo : memoryInfo) {
					int pss = pidMemoryInfo.getTotalPss();
					// getTotalPss reports kilobytes; multiplying by 1024 turns it into bytes.
					totalMem += pss * 1024;
					countNumberApp++;
				}
			}
		}
		ramUsed = countNumberApp == 0 ? 0 : totalMem / countNumberApp;

		return ramUsed;
	}

	/**
	 * Uppercases only the first character and leaves the rest as given, so "ram boost" becomes
	 * "Ram boost". Null and "" are returned unchanged.
	 */
	public static String capitalize(String input) {
		if (!TextUtils.isEmpty(input)) {
			return Character.toUpperCase(input.charAt(0)) + input.substring(1);
		}
		return input;
	}

	/**
	 * Check if given list of packages are installed
	 * 
	 * @param context
	 * @param packages
	 * @return true if any of them is installed, false otherwise
	 */
	public static boolean checkInstall(Context context, String... packages) {
		// True when at least one package resolves; an empty argument list gives false.
		return getMyApplicationInfo(context, packages) != null;
	}

	/**
	 * Check internet connection
	 * 
	 * @param context
	 * @return true if internet is active
	 */
	public static boolean checkInternetConnection(Context context) {
		ConnectivityManager conMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Calls getActiveNetworkInfo twice; false when there is no active network or it is not
		// connected.
		if (conMgr.getActiveNetworkInfo() != null
				&& conMgr.getActiveNetworkInfo().isConnected()) {
			return true;
		} else {
			return false;
		}
	}

	// Asks the hidden freeStorageAndNotify API to free the given amount of storage
	private static void cleanAllCache(final PackageManager pManager,
			final long size) throws ClassNotFoundException,
			IllegalAccessException, NoSuchMethodException,
			InvocationTargetException {

		// Found by reflection because freeStorageAndNotify is not a public method; a missing
		// method or class is thrown to the caller.
		final Method mFreeStorageAndNotify = PackageManager.class
				.getDeclaredMethod("freeStorageAndNotify", long.class,
						Class.forName("android.content.pm.IPackageDataObserver"));
		// The observer ignores its callback, so completion and success are never checked.
		IPackageDataObserver.Stub mClearCacheObserver = new IPackageDataObserver.Stub() {
			@Override
			public void onRemoveCompleted(String packageName, boolean succeeded) {
			}
		};

		// The request is only handed to the package manager; the 2 ms sleep afterwards does not
		// wait for the observer.
		mFreeStorageAndNotify.invoke(pManager, size, mClearCacheObserver);
		try {
			Thread.sleep(2);
		} catch (Throwable e) {
			e.printStackTrace();
		}


	}

	/**
	 * Issues a series of free-storage requests with different sizes through cleanAllCache, then
	 * shows a toast only when the cache report setting in Config equals 200. Any reflection
	 * failure stops the series and propagates.
	 */
	public static void clearAllCache(Context context)
			throws ClassNotFoundException, IllegalAccessException,
			NoSuchMethodException, InvocationTargetException {
		final PackageManager pManager = context.getApplicationContext()
				.getPackageManager();

		Util.cleanAllCache(pManager, Long.MAX_VALUE);
		Util.cleanAllCache(pManager, (Long.MAX_VALUE / 2));
		Util.cleanAllCache(pManager, 1722499072);
		Util.cleanAllCache(pManager, 76926976);
		Util.cleanAllCache(pManager, Integer.MAX_VALUE);
		Util.cleanAllCache(pManager, -20);
		Util.cleanAllCache(pManager, -200);
		Util.cleanAllCache(pManager, 50 * 1024);
		if (Config.get(context).getKeyReportCache() == 200) {
			Toast.makeText(context, R.string.app_cache_clear, Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Joins the strings with no separator, the inverse of convertList: ["1","3","4"] gives "134".
	 * An empty list gives "".
	 */
	public static String converArray(ArrayList<String> listLevel) {
		String result = "";

		for (String level : listLevel) {
			result = result + level;

		}

		return result;
	}

	public static String converArrayPakage(ArrayList<AppInfo> list) {
		String result = "";

		if (list.size() == 1) {
			result = list.get(0).pkg;
		} else {
			for (int i = 0; i < list.size(); i++) {
				String pkg = list.get(i).pkg;
				if (i == list.size() - 1) {
					result = result + pkg;
				} else {
					result = result + pkg + "@";
				}

			}
		}

		return result;
	}

	/**
	 * Splits a string into single-character strings, so "134" becomes ["1","3","4"]; this only
	 * round-trips with converArray when each stored item is one character long.
	 */
	public static ArrayList<String> convertList(String level) {
		ArrayList<String> listCode = new ArrayList<String>();
		for (int i = 0; i < level.length(); i++) {
			listCode.add("" + level.charAt(i));
		}
		return listCode;
	}

	/**
	 * Splits on "@" into package names; null or "" gives an empty list, and a string without "@"
	 * gives a one-element list.
	 */
	public static ArrayList<String> convertListPakage(String level) {
		ArrayList<String> listCode = new ArrayList<String>();
		if (!TextUtils.isEmpty(level)) {
			if (level.contains("@")) {
				String[] chars = level.split("@");
				for (String d : chars) {
					listCode.add(d);
				}
			} else {
				listCode.add(level);
			}
		}
		return listCode;
	}

	public static CharSequence convertTime(long time) {
		// Relative to now, for example a time five minutes back renders like "5 minutes ago".
		return DateUtils.getRelativeTimeSpanString(time);
	}

	/**
	 * Scales a value to a percent times 100, so the result carries two implied decimals. The
	 * division is integer before conversion to float: 5000 of 20000 gives 50000000/20000 = 2500,
	 * read as 25.00%.
	 */
	public static float convertToPercent(int value, int totalMem) {
		float f = (value * 10000) / totalMem;
		return f;
	}

	/**
	 * Inverse of convertToPercent: 2500 of 20000 gives 20000*2500/10000 = 5000.
	 */
	public static int convertToValue(float percent, int totalMem) {
		int value = 0;
		value = (int) (totalMem * percent / 10000);
		return value;
	}

	/**
	 * Counts running processes whose importance is in the user's selected set from getArrayApp,
	 * leaving out this app's own process.
	 */
	public static int countAppRunning(Context context) {
		List<ActivityManager.RunningAppProcessInfo> listAppRun;
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		listAppRun = am.getRunningAppProcesses();
		ArrayList<String> listLevel = getArrayApp(context);
		int count = 0;
		for (ActivityManager.RunningAppProcessInfo proc : listAppRun) {
			// Importance is turned into a string because getArrayApp stores levels as strings such
			// as "400".
			if (listLevel.contains(proc.importance + "")) {
				if (!proc.processName.equals(context.getPackageName())) {
					count++;
				}
			}
		}
		return count;
	}

	// call function for reboot system
	public static void fastReboot(Context context) {
		// Plays the configured feedback before the reboot is attempted.
		setPlay(context);
		// With root, all system_server processes are killed through busybox when it is present,
		// otherwise through the plain killall command.
		if (RootTools.isAccessGiven()) {
			boolean supportBusybox = RootTools
					.isBusyboxAvailable();
			if (supportBusybox) {
				try {
					runRootCmd("busybox killall system_server");
				} catch (Throwable e1) {
					e1.printStackTrace();
				}
			} else {
				try {
					runRootCmd("killall system_server");
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		} else {
			// Without root, asks ActivityManager to restart every running process except this app,
			// ignoring any that fail.
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
			for (ActivityManager.RunningAppProcessInfo Proc : procList) {
				try {
					if (!Proc.processName.equals(context.getPackageName())) {
						am.restartPackage(Proc.processName);
					}
				} catch (Exception e) {
				}

			}
		}

	}

	/**
	 * Pulls a lowercase extension with its leading dot from a path or URL. The query is removed
	 * first, then anything after a "%" or "/" in the extension is cut: "a/b.PDF?x=1" gives ".pdf",
	 * "c.JPG%20" gives ".jpg". Returns null when no dot remains.
	 */
	private static String fileExt(String url) {
		if (url.indexOf("?") > -1) {
			url = url.substring(0, url.indexOf("?"));
		}
		if (url.lastIndexOf(".") == -1) {
			return null;
		} else {
			String ext = url.substring(url.lastIndexOf("."));
			if (ext.indexOf("%") > -1) {
				ext = ext.substring(0, ext.indexOf("%"));
			}
			if (ext.indexOf("/") > -1) {
				ext = ext.substring(0, ext.indexOf("/"));
			}
			return ext.toLowerCase();

		}
	}

	/**
	 * Returns raw UsageStats in monthly buckets for the past year; below Lollipop the list stays
	 * empty.
	 */
	@SuppressLint("NewApi")
	public static List getAppsUsage(Context context) {
		List<UsageStats> list = new ArrayList();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			UsageStatsManager usm = (UsageStatsManager) context
					.getSystemService(Context.USAGE_STATS_SERVICE);
			// We get usage stats for the last year
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.YEAR, -1);
			list = usm.queryUsageStats(UsageStatsManager.INTERVAL_MONTHLY,
					calendar.getTimeInMillis(), System.currentTimeMillis());

		}
		return list;
	}

	/**
	 * Builds the importance levels the user chose to show, as strings matching ActivityManager
	 * importance values: 100 foreground, 130 perceptible, 200 visible, 300 service, 400
	 * background, 500 empty. Perceptible is only offered from Gingerbread on.
	 */
	public static ArrayList<String> getArrayApp(Context context) {
		ArrayList<String> listLevel = new ArrayList<String>();
		Config config = Config.get(context);

		int version = Build.VERSION.SDK_INT;
		if (config.getShowAppForgroup()) {
			listLevel.add("100");
		}
		if (version >= Build.VERSION_CODES.GINGERBREAD) {
			if (config.getShowAppPerce()) {
				listLevel.add("130");
			}
		}
		if (config.getShowAppVisiable()) {
			listLevel.add("200");
		}
		if (config.getShowAppService()) {
			listLevel.add("300");
		}
		if (config.getShowAppBackgroup()) {
			listLevel.add("400");
		}
		if (config.getShowAppEmpty()) {
			listLevel.add("500");
		}
		return listLevel;
	}

	/**
	 * Free memory in bytes as reported by ActivityManager.MemoryInfo.
	 */
	public static long getAvailMemory(Context context) {

		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		return memoryInfo.availMem;
	}

	/**
	 * Milliseconds until the next 16:00, ignoring seconds. At 14:30 the minute is past 0, so
	 * remainHour is 1 and duration is 60-30+60 = 90 minutes, 5400000 ms. At 18:20 it is
	 * 1440-(2*60+20) = 1300 minutes.
	 */
	public static long getDurationInMiliSecondToNextReminder() {
		final Calendar c = Calendar.getInstance();
		int currentHour = c.get(Calendar.HOUR_OF_DAY);
		int currentMinute = c.get(Calendar.MINUTE);

		int targetHour = 16;
		int targetMinute = 0;

		long duration;

		if (currentHour < targetHour) {
			if (currentMinute <= targetMinute) {
				int remainHour = targetHour - currentHour;

				duration = 0 - currentMinute + remainHour * 60;
			} else {
				int remainHour = targetHour - currentHour - 1;

				duration = 60 - currentMinute + (remainHour) * 60;
			}

		} else if (currentHour > targetHour) {
			if (0 <= currentMinute) {
				int remainHour = currentHour - targetHour;
				int remainMin = currentMinute - targetMinute;

				duration = 1440 - (remainHour * 60 + remainMin);
			} else {
				int remainHour = currentHour - targetHour - 1;
				int remainMin = 60 + currentMinute - targetMinute;

				duration = 1440 - (remainHour * 60 + remainMin);
			}
		} else {
			if (0 <= currentMinute) {
				long remainHour = 0;
				long remainMin = currentMinute - targetMinute;

				// At 16:MM this gives 1440-MM minutes, so exactly 16:00 yields a full day rather
				// than zero.
				duration = 1440 - (remainHour * 60 + remainMin);
			} else {
				duration = 0 - currentMinute;
			}
		}

		return duration * 60 * 1000;

	}

	/**
	 * Process names killProcessV2 never kills, including this app's own package.
	 */
	private static ArrayList getIgnoreApps(Context context) {
		ArrayList<String> ignores = new ArrayList<String>();
		ignores.add("android");
		ignores.add("com.android.bluetooth");
		ignores.add("android.process.acore");
		ignores.add("system");
		ignores.add("com.android.phone");
		ignores.add(context.getPackageName());

		return ignores;
	}

	/**
	 * Return application information for given packages' name.
	 * 
	 * @param context
	 * @param packages
	 * @return first applicationInfo if matches one of given packages, null
	 *         otherwise
	 */
	public static ApplicationInfo getMyApplicationInfo(Context context,
			String... packages) {
		// Tries packages in argument order and returns the first that resolves;
		// NameNotFoundException just moves on to the next name.
		for (String pkg : packages) {
			try {
				return context.getPackageManager().getApplicationInfo(pkg, 0);
			} catch (NameNotFoundException e) {
			}
		}

		return null;
	}

	/**
	 * True if the key exists in default preferences, whatever type its value has.
	 */
	public static boolean getPreferenceStringExist(Context context,
			String keySetting) {
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sharedPref.contains(keySetting);
	}

	public static int getPreferenceInt(Context context, String keySetting,
			int defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(
				keySetting, defaultValue);
	}

	public static void setPreferenceInt(Context context, String keySetting,
			int value) {
		// commit writes synchronously, so the value is stored when the call returns.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putInt(keySetting, value).commit();
	}

	public static void setPreferenceBoolean(Context context, String keySetting,
			boolean value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean(keySetting, value).commit();
	}

	public static boolean hasAds(Context context) {
		return RamBoosterApplication.hasAd(context);
	}

	/**
	 * A boost with no report and no UI handler.
	 */
	public static void killProcess(Context context, int source) {
		killProcessV2(context, source, false);
	}

	/**
	 * Opens the first installed package of the given ones.
	 */
	public static void handleLaunch(Context context, String... packages) {
		ApplicationInfo info = getMyApplicationInfo(context, packages);
		if (info != null) {
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(
					info.packageName);
			if (intent != null) {
				context.startActivity(intent);
			}
		}
	}

	/**
	 * Reads the sticky battery broadcast without registering a receiver. Level 90 on scale 200
	 * gives 100*90/200 = 45; missing extras default both to 100.
	 */
	public static int getRemainBattery(Context context) {
		Intent batteryIntent = context.registerReceiver(null, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
		int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 100);
		int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

		return 100 * level / scale;

	}

	/**
	 * Lists up to count_temp_procs_stop killable processes as DetailProcess entries, skipping
	 * fixed system names, whitelisted packages, importances outside the selected set and processes
	 * DetailProcess rejects. A limit of 0 or less yields an empty list.
	 */
	public static ArrayList getRunningProcess(Context context,
			int count_temp_procs_stop) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> totalProcs = am
				.getRunningAppProcesses();
		ArrayList<DetailProcess> listProc = new ArrayList<DetailProcess>();
		PackagesInfo mAppPkgInfo = new PackagesInfo(context);
		DataHelper mDataHelper = DataHelper.getInstance(context);
		ArrayList<String> list = mDataHelper.showData();
		ArrayList<String> listLevel = getArrayApp(context);
		int count_killed = 0;
		for (ActivityManager.RunningAppProcessInfo Proc : totalProcs) {
			if (Proc.processName.equals("android")
					|| Proc.processName.equals("com.android.bluetooth")
					|| Proc.processName.equals("android.process.acore")
					|| Proc.processName.equals("system")
					|| Proc.processName.equals("com.android.bluetooth")
					|| Proc.processName.equals("com.android.phone")
					|| Proc.processName.equals(context.getPackageName())) {
				continue;
			}
			if (listLevel.contains(Proc.importance + "")) {
				// Only the part before ":" is checked, so "pkg:remote" counts as whitelisted when
				// "pkg" is.
				if (!list.contains(Proc.processName.split(":")[0])) {
					DetailProcess temp = new DetailProcess(context, Proc);
					temp.fetchApplicationInfo(mAppPkgInfo);
					if (!temp.isGoodProcess()) {
						continue;
					}
					// count_killed counts entries collected, not processes killed; once it reaches
					// the limit later processes are skipped.
					if (count_killed < count_temp_procs_stop) {
						++count_killed;
					} else {
						continue;
					}
					listProc.add(temp);
				}
			}
		}
		return listProc;
	}

	/**
	 * True only on API 21+ when the weekly usage query over the past seven days returns at least
	 * one entry.
	 */
	public static boolean hasEnableAppwithUsage(Context context) {
		if (RamBoosterApplication.API21) {
			UsageStatsManager mUsageStatsManager = (UsageStatsManager) context
					.getSystemService(Context.USAGE_STATS_SERVICE);
			long time = System.currentTimeMillis();
			List<UsageStats> stats = mUsageStatsManager.queryUsageStats(
					UsageStatsManager.INTERVAL_WEEKLY, time - 1000 * 60 * 60
							* 24 * 7, time);

			if (stats == null || stats.size() <= 0) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * Inflates the custom report layout and shows it as a long toast, so it must run on a thread
	 * that can show toasts.
	 */
	static void internalShowCustomToast(final Context context,
			String sizeRecovered, int listAppKill, String availableRam) {
		View layout = LayoutInflater.from(context).inflate(
				R.layout.toast_custom_layout, null);
		((TextView) layout.findViewById(R.id.memory_recovered))
				.setText(sizeRecovered);
		((TextView) layout.findViewById(R.id.memory_free))
				.setText(availableRam);
		((TextView) layout.findViewById(R.id.listappkill)).setText(context
				.getString(R.string.application_text, listAppKill));
		Toast toast = new Toast(context);
		toast.setView(layout);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}

	public static boolean isLockDevice(Context context) {
		KeyguardManager myKM = (KeyguardManager) context
				.getSystemService(Context.KEYGUARD_SERVICE);
		if (myKM.inKeyguardRestrictedInputMode()) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * totalRam is in megabytes; a negative value asks readTotalRam for it. Under 420 MB counts as
	 * weak.
	 */
	public static boolean isRamWeak(Context context, long totalRam) {
		if (totalRam < 0) {
			totalRam = readTotalRam(context);
		}
		if (totalRam < 420) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isVersionBug() {
		return Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN || Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1;
	}

	/**
	 * Same boost without a UI handler, so any report toast is shown directly.
	 */
	public static BoostResult killProcessV2(Context context, int source,
			boolean showReport) {
		return killProcessV2(context, source, showReport, null);
	}

	/**
	 * @param context
	 * @param source
	 *            : 0--Main, 1--AutoBoost, 2--Floating widget, 3--Widget, 4--Noti
	 */
	public static BoostResult killProcessV2(Context context, int source,
			boolean showReport, Handler handler) {
		final Config config = Config.get(context);
		final BoostResult result = new BoostResult();
		// Sources 1 and 5 run without vibration or sound.
		if (source != 1 && source != 5){
			setPlay(context);
		}
		DataHelper mDataHelper = DataHelper.getInstance(context);
		ArrayList<String> list = mDataHelper.showData();
		int countKill = 0;
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(context);
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procList = am
				.getRunningAppProcesses();
		// filter the recent process
		ArrayList<String> recentPkgs = new ArrayList<String>();
		// A non-zero setting protects that many recent tasks, minus launchers, from being killed.
		int filterRecentTask = config.getNumberIgnoreAppBooster();
		if (filterRecentTask != 0) {
			recentPkgs = listIgnoreApp(am, listLaucher(context),
					filterRecentTask);
		}
		long reportSizeMem = 0;
		long memory_Avail = getAvailMemory(context);
		try {
			int importanceKill = getImportanceLevelKill(context);
			ArrayList<String> ignores = getIgnoreApps(context);
			boolean rootMode = config.isRootRamBoost() && RootTools.isAccessGiven();
			CmdUtil cmd = new CmdUtil(context);
			for (ActivityManager.RunningAppProcessInfo Proc : procList) {
				// Source 5 ignores the recent-task protection.
				if (source != 5 && !recentPkgs.isEmpty()) {
					if (recentPkgs.contains(Proc.processName))
						continue;
				}

				// Only processes whose importance is at or above the threshold from
				// getImportanceLevelKill are killed. Lower values are more important, so a threshold
				// of 100 kills the widest set.
				if (Proc.importance < importanceKill
						|| ignores.contains(Proc.processName))
					continue;
				// Packages saved in DataHelper act as a user whitelist and are never killed, nor
				// are their other processes ("pkg:remote").
				// countKill counts kill attempts, not confirmed deaths.
				if (!list.contains(Proc.processName.split(":")[0])) {
					ProcessUtil.kill(am, Proc, cmd, rootMode);
					countKill++;
				}
			}
			if (config.isClearRecentTasks() && RamBoosterApplication.isXposedActive()) {
				// Clearing recent tasks needs both the config flag and an active Xposed module.
				new MemoryUtil.TaskManager(context).clearRecentTasks();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		try {
			// Waits 200 ms so the system can reclaim memory before free memory is measured again.
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		final long memory_Avail_last = getAvailMemory(context);
		// The absolute change in free memory is reported as memory recovered, so a drop is
		// reported the same as a rise.
		reportSizeMem = Math.abs(memory_Avail_last - memory_Avail);
		result.mTotalMemoryKill = reportSizeMem;
		result.mAvailMemory = memory_Avail_last;
		// The killed app list is never filled here and is always returned empty.
		result.mKillAppList = "";
		if (showReport)
			setReport(context, sharedPref, source, reportSizeMem, countKill,
					memory_Avail_last, handler);
		onKillProcessFinished(context);
		sendTracker(context, source);
		return result;
	}

	/**
	 * Package names of up to filterRecentTask+1 recent tasks, with launcher packages removed. Any
	 * exception while reading tasks is swallowed and returns what was gathered so far.
	 */
	private static ArrayList listIgnoreApp(ActivityManager am,
			ArrayList<String> listLaucher, int filterRecentTask) {
		int recentTask = filterRecentTask;
		ArrayList<String> listMoveTask = new ArrayList<String>();

		if (recentTask != 0) {
			try {
				Iterator<ActivityManager.RecentTaskInfo> rtIt = am
						.getRecentTasks(recentTask + 1,
								ActivityManager.RECENT_IGNORE_UNAVAILABLE)
						.iterator();
				while (rtIt.hasNext()) {
					ActivityManager.RecentTaskInfo rti = rtIt.next();
					if (!listLaucher.contains(rti.baseIntent.getComponent()
							.getPackageName())) {
						listMoveTask.add(rti.baseIntent.getComponent()
								.getPackageName());
					}
				}
			} catch (Exception e) {
			}

		}
		return listMoveTask;
	}

	/**
	 * Packages of every activity that answers the HOME intent, so launchers are never treated as
	 * recent apps to keep.
	 */
	private static ArrayList listLaucher(Context context) {
		Intent homeIntent = new Intent();
		homeIntent.setAction(Intent.ACTION_MAIN);
		homeIntent.addCategory(Intent.CATEGORY_HOME);
		PackageManager pm = context.getPackageManager();

		@SuppressWarnings("unchecked")
		List<ResolveInfo> launchers = pm.queryIntentActivities(homeIntent,
				PackageManager.MATCH_DEFAULT_ONLY);
		ArrayList<String> listLaucher = new ArrayList<String>();
		for (ResolveInfo info : launchers) {
			listLaucher.add(info.activityInfo.packageName);
		}
		return listLaucher;
	}

	/**
	 * Marks RAM data as stale in SystemViewService and broadcasts the refresh action for any view
	 * that listens for it.
	 */
	private static void onKillProcessFinished(Context context) {
		SystemViewService.setResfreshDataRam(context);
		Intent intent = new Intent(
				"com.rambooster.broad_cast_smart_booster_refesh_view");
		context.getApplicationContext().sendBroadcast(intent);
	}

	/**
	 * The icon's bitmap; icons that are not BitmapDrawables, such as adaptive icons, are drawn
	 * into a bitmap of their own size.
	 */
	public static Bitmap toBitmap(Drawable icon) {
		if (icon instanceof BitmapDrawable) {
			return ((BitmapDrawable) icon).getBitmap();
		}
		// Math.max keeps the size at least 1x1, because drawables without an intrinsic size report
		// -1 and createBitmap rejects non-positive sizes.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, icon.getIntrinsicWidth()),
				Math.max(1, icon.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		icon.draw(canvas);
		return bitmap;
	}

	public static void openFile(FileEntry entry, Context context) {
		MimeTypeMap myMime = MimeTypeMap.getSingleton();
		Intent newIntent = new Intent(Intent.ACTION_VIEW);
		// substring(1) drops the leading dot, because MimeTypeMap expects a bare extension. A name
		// with no dot has no extension and so no MIME type.
		String ext = fileExt(entry.path.toString());
		String mimeType = ext == null ? null : myMime.getMimeTypeFromExtension(ext.substring(1));
		newIntent.setDataAndType(Uri.fromFile(entry.path), mimeType);
		// NEW_TASK lets this start from a non-Activity context.
		newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(newIntent);
		} catch (Throwable e) {
			// Any failure to start a viewer, including no app for the MIME type, ends in a toast.
			Toast.makeText(context, R.string.cannot_open_file,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Total RAM in megabytes. From Jelly Bean it comes from MemoryInfo.totalMem; earlier it is
	 * read once from /proc/meminfo and cached in preferences. synchronized keeps two threads from
	 * reading and caching it at once.
	 */
	public static synchronized long readTotalRam(Context context) {
		int totalRam;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			   ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

			   ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			   activityManager.getMemoryInfo(memoryInfo);

			   totalRam = (int) (memoryInfo.totalMem / 1048576L);
		} else {
			SharedPreferences sharedPref = PreferenceManager
					.getDefaultSharedPreferences(context);
			String totalRamKey = "xxx";
			totalRam = sharedPref.getInt(totalRamKey, -1);

			if (totalRam == -1) {
				try (RandomAccessFile reader = new RandomAccessFile(
							"/proc/meminfo", "r")) {
					// The first meminfo line looks like "MemTotal:  2048000 kB": cutting at " kB"
					// and taking the last space-separated token gives 2048000, and integer
					// division by 1024 gives 2000 MB.
					String load = reader.readLine().split(" kB")[0];
					String array[] = load.split(" ");

					load = array[array.length - 1];

					totalRam = Integer.parseInt(load);
					totalRam = Math.round(totalRam / 1024);
					sharedPref.edit().putInt(totalRamKey, totalRam).commit();
				} catch (IOException ex) {
					// On a read error totalRam stays -1, and that is returned.
					ex.printStackTrace();
				}
			}
		}
		return totalRam;
	}

	/**
	 * Cancels both the notification and widget refresh alarms without scheduling new ones.
	 */
	public static void removeAlarm(Context context, String TIME_FOR_NOTI,
			String TIME_FOR_WIDGET) {
		// Remove alarm
		SchedulerReceiver.removeBroadcastRefresh(context, TIME_FOR_NOTI);
		SchedulerReceiver.removeBroadcastRefresh(context, TIME_FOR_WIDGET);
	}

	/**
	 * CLEAR_TOP brings ActivityMain to the top with activities above it removed; NEW_TASK allows a
	 * non-Activity context.
	 */
	public static void restartApp(Context context) {
		Intent intent = new Intent(context, ActivityMain.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Queues the command on a root shell without waiting for it to finish; any failure is rethrown
	 * to the caller.
	 */
	private static void runRootCmd(String cmd) {
		Shell shell_ = null;
		try {
			Command cmd_ = new Command(0,
					new String[] { cmd });
			shell_ = RootTools.getShell(true);
			shell_.add(cmd_);
		} catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * Sends one analytics event per source 0 to 4; other sources, such as 5, send nothing.
	 */
	private static void sendTracker(Context context, int source) {
		switch (source) {
		case 0:
			Analytics.sendBoostAction(context,
					"BOOST_ON_MAIN");
			break;
		case 1:
			Analytics.sendBoostAction(context,
					"BOOST_ON_AUTO_BOOST");
			break;
		case 2:
			Analytics.sendBoostAction(context,
					"BOOST_ON_FLOATING_WIDGET");
			break;
		case 3:
			Analytics.sendBoostAction(context, "BOOST_WIDGET");
			break;
		case 4:
			Analytics.sendBoostAction(context,
					"BOOST_ON_NOTIFICATON");
			break;

		default:
			break;
		}

	}

	/**
	 * Minimum importance killProcessV2 kills: level "0" gives 100 (foreground and up), "40" gives
	 * 300 (service and up), any other value gives 400 (background and up).
	 */
	private static int getImportanceLevelKill(Context context) {
		int levelMinKill;

		if (Config.get(context).getLevelBoost()
				.equals("0")) {
			levelMinKill = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		} else if (Config.get(context).getLevelBoost()
				.equals("40")) {
			levelMinKill = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
		} else {
			levelMinKill = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		}
		return levelMinKill;
	}

	/**
	 * Feedback setting: "1000" silent, "2000" (the default) vibrate, "3000" click sound, "4000"
	 * both; unknown values do nothing.
	 */
	private static void setPlay(Context context) {
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(context);
		String type = sharedPref.getString("feedback_sensor",
				"2000");
		if (type.equals("1000")) {
			// silent
		} else if (type.equals("2000")) {
			setVibrate(context);

		} else if (type.equals("3000")) {
			setSoundBip(context);

		} else if (type.equals("4000")) {
			setVibrate(context);
			setSoundBip(context);
		}

	}

	/**
	 * Decides whether a boost shows its report toast. Sources 2 and 4 always show it; source 1
	 * only when "report_automatically" is "200", which its default "203" is not; source 3 when
	 * "report_widget" is "200" or "201". A non-numeric preference makes parseInt throw.
	 */
	public static void setReport(Context context,
			SharedPreferences sharedPref, int source, long reportSizeMem,
			int countKill, long memory_Avail_last, Handler handler) {
		switch (source) {
		case 4:
		case 2:
			showCustomToast(context,
					Formatter.formatFileSize(context, reportSizeMem),
					countKill, Formatter.formatFileSize(context, memory_Avail_last), handler);
			break;
		case 1:
			switch (Integer.parseInt(sharedPref.getString(
					"report_automatically",
					"203"))) {

			case 200:
				showCustomToast(
						context,
						Formatter.formatFileSize(context, reportSizeMem),
						countKill, Formatter.formatFileSize(context, memory_Avail_last), handler);
				break;
			}

			break;

		case 3:
			switch (Integer.parseInt(sharedPref.getString(
					"report_widget", "200"))) {

			case 200:
			case 201:
				showCustomToast(
						context,
						Formatter.formatFileSize(context, reportSizeMem),
						countKill, Formatter.formatFileSize(context, memory_Avail_last), null);
				break;

			}
		// Case 3 falls through to here, which only breaks.
		default:
			break;
		}
	}

	/**
	 * Maps a settings list position to a Config show flag. Below Gingerbread there is no
	 * perceptible row, so positions 1 to 4 shift up by one: position 1 is visible there but
	 * perceptible on newer versions.
	 */
	public static void setShowApp(Context context, int version,
			int posistionItem, boolean isChecked) {
		Config config = Config.get(context);
		if (version >= Build.VERSION_CODES.GINGERBREAD) {
			switch (posistionItem) {
			case 0:
				config.setShowAppForgroup(isChecked);
				break;
			case 1:
				config.setShowAppPerce(isChecked);
				break;
			case 2:
				config.setShowAppVisiable(isChecked);
				break;
			case 3:
				config.setShowAppService(isChecked);
				break;
			case 4:
				config.setShowAppBackgroup(isChecked);
				break;
			case 5:
				config.setShowAppEmpty(isChecked);
				break;
			default:
				break;
			}
		} else {
			switch (posistionItem) {
			case 0:
				config.setShowAppForgroup(isChecked);
				break;
			case 1:
				config.setShowAppVisiable(isChecked);
				break;
			case 2:
				config.setShowAppService(isChecked);
				break;
			case 3:
				config.setShowAppBackgroup(isChecked);
				break;
			case 4:
				config.setShowAppEmpty(isChecked);
				break;
			}
		}
	}

	public static void setSoundBip(Context context) {

		final AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			// Plays the system key click at full effect volume.
			audio.playSoundEffect(AudioManager.FX_KEY_CLICK, 1.0f);
	}

	public static void setVibrate(Context context) {
		Vibrator v = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
		// A 50 ms vibration.
		v.vibrate(50);
	}

	/**
	 * No ads for older-version configs, on Froyo, or when the app reports no ads.
	 */
	public static void setupAds(Activity context) {
		if (Config.get(context).isVersion2OrOlder())
			return;
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO)
			return;

		if (!RamBoosterApplication.hasAd(context))
			return;

		org.dalritro.ad.AdUtil.setup(context, R.id.ad_container);
	}

	/**
	 * With a handler the toast is posted to that handler's thread; without one it is shown inline
	 * and any failure is ignored.
	 */
	private static void showCustomToast(final Context context,
			final String sizeRecovered, final int listAppKill,
			final String availableRam, Handler handler) {
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					internalShowCustomToast(context, sizeRecovered, listAppKill,
							availableRam);
				}
			});
		} else {
			try {
				internalShowCustomToast(context, sizeRecovered, listAppKill,
					availableRam);
			} catch (Throwable e) {
				// Ignore toast
			}
		}
	}

	/**
	 * Starts the system uninstall screen for a "package:" URI; if that fails the exception message
	 * is shown as a toast.
	 */
	public static void uninstallApp(Context context, String packages) {
		Uri packageUri = Uri.fromParts("package", packages, null);
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
		try {
			context.startActivity(uninstallIntent);
		} catch (Exception e) {
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Cancels both refresh alarms but schedules only the notification one again.
	 */
	public static void updateTimeRefreshAlarm(Context context,
			String TIME_FOR_NOTI, String TIME_FOR_WIDGET) {
		// Remove alarm
		SchedulerReceiver.removeBroadcastRefresh(context, TIME_FOR_NOTI);
		SchedulerReceiver.removeBroadcastRefresh(context, TIME_FOR_WIDGET);
		SchedulerReceiver.broadcast(context, TIME_FOR_NOTI);
	}

	/**
	 * The base widget is always updated; the 2x1, 1x2 and 4x1 widgets only when hasAd is false.
	 * The 4x1 calls get memoryFree multiplied by 1048576 while the others get it unscaled. Any
	 * exception is ignored.
	 */
	public static void updateWidget(Context context, long memoryFree, int progress) {
		try{
			RamBoosterWidget.updateWidgetInfo(context, memoryFree);
			if (!RamBoosterApplication.hasAd(context)) {
				RamBoosterWidget_2x1.updateWidgetInfo_2x1(context, memoryFree,
						progress);

				RamBoosterWidget_1x2.updateWidgetInfo_1x2(context, memoryFree,
						progress);
				
				RamBoosterWidget_4x1.updateWidgetInfo(context, memoryFree * 1024 * 1024,
						RamBoosterWidget_4x1.MaxIcon4x1);
				
				RamBoosterWidget_4x1.updateWidgetInfo(context, memoryFree * 1024 * 1024,
						RamBoosterWidget_4x1.MaxIcon3x1);
			}
		}catch (Throwable e) {
		}
	}

	/**
	 * Returned by killProcessV2: memory change and final free memory in bytes, plus a kill list
	 * that is left empty.
	 */
	public static class BoostResult {

		public long mTotalMemoryKill;
		public long mAvailMemory;
		public String mKillAppList;

	}

}
