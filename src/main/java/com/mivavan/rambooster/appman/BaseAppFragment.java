/*
 * Shared base for fragments that list installed apps. AppLoaderTask walks the installed packages
 * on a background thread and skips this app and the "android" package. It hands every other
 * package to makeAndFilter, where subclasses build or reject an App. Accepted apps reach
 * onProgressUpdate on the UI thread, which appends them to one list and adds their size to
 * mTotalAppSize. AppInfoLoaderTask fetches package sizes one app at a time through a latch-guarded
 * SizeObserver and also adds to mTotalAppSize. Static helpers read install locations by
 * reflection, checkRoot fills mIsRoot in the background, and AppReceiver forwards move broadcasts
 * to onAppUpdate.
 */
package com.mivavan.rambooster.appman;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.mivavan.rambooster.BaseActivity;
import com.mivavan.rambooster.BaseFragmentSearch;
import com.mivavan.rambooster.CONST;
import com.mivavan.rambooster.model.App;
import com.mivavan.rambooster.util.Logging;
import com.mivavan.rambooster.util.PackageUtil;
import com.mivavan.rambooster.util.RootUtil;
import com.mivavan.rambooster.util.SizeAggregator;
import com.mivavan.rambooster.util.SizeAggregatorFactory;
import com.mivavan.util.AsyncTaskCompat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class BaseAppFragment extends BaseFragmentSearch {
	protected static final String TAG = BaseAppFragment.class.getSimpleName();
	/**
	 * Turns the asynchronous package-stats callback into a blocking call. invokeGetSize stores a
	 * fresh latch, and onGetStatsCompleted records the result and then counts the latch down. One
	 * instance is reused for every app, so succeeded and stats hold only the latest result, and
	 * calls must not overlap.
	 */
	class SizeObserver extends IPackageStatsObserver.Stub {
		private PackageManager mPm;
		private CountDownLatch mCount;
		boolean succeeded;
		PackageStats stats;

		public SizeObserver(PackageManager pm) {
			this.mPm = pm;
		}

		public void invokeGetSize(String pkgName, CountDownLatch countDownLatch) {
			// The latch is stored before the request is sent, so the callback always has one to
			// count down.
			mCount = countDownLatch;
			PackageUtil.getPackageSizeInfo(mPm, pkgName, this);
		};

		@Override
		public void onGetStatsCompleted(PackageStats pStats, boolean isSuccess) {
			succeeded = isSuccess;
			stats = pStats;
			mCount.countDown();
		}
	}

	/**
	 * Does nothing here; AppReceiver calls it only for the move-to-SD-card and move-to-internal
	 * broadcasts.
	 */
	public void onAppUpdate(Intent intent) {
		
	}

	class AppReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Logging.e("%s %s", intent.getAction(), intent.getStringExtra("app"));
			// Every received action is logged, but only these two actions reach onAppUpdate; any
			// other action registered through register stops here.
			if("ACTION_TO_SDCARD".equals(intent.getAction())|| "ACTION_TO_INTERNAL".equals(intent.getAction())) {
				onAppUpdate(intent);
			}
		}
		
	}
	
	/**
	 * Background pass that fills in size fields for the given apps. mTypes is a bitmask of
	 * requested work. Each app's stats, or null, are published so the App fields are written on
	 * the UI thread.
	 */
	class AppInfoLoaderTask extends AsyncTaskCompat<App, Object, Void> {
		protected Context mContext;
		protected PackageManager mPm;
		private SizeAggregator mSA;
		private int mTypes;
		private SizeObserver mSizeObserver;
		
		public AppInfoLoaderTask(Context context, int type) {
			mContext = context;
			mPm = context.getPackageManager();
			SizeAggregatorFactory factory = new SizeAggregatorFactory();
			mSA = factory.newSizeAggregator();
			mTypes = type;
			mSizeObserver = new SizeObserver(mPm);
		}

		@Override
		protected Void doInBackground(App... apps) {
			// Apps are handled strictly one after another, since onAppInfoLoad blocks on the
			// shared SizeObserver until that app's stats arrive.
			for(App app : apps) {
				onAppInfoLoad(app);
			}
			return null;
		}

		/**
		 * If the wait is interrupted, the interrupt is kept and the stats are read only once this
		 * package's callback has counted the latch down, so no other app's result is taken.
		 */
		protected void onAppInfoLoad(App app) {
			PackageStats stats = null;
			// bit 1 of mTypes requests the package size
			if((mTypes & 1) != 0) {
				try {
					CountDownLatch signal = new CountDownLatch(1); 
					mSizeObserver.invokeGetSize(app.getPackage(), signal);
					try {
						signal.await();
					} catch (InterruptedException e) {
						Log.i(TAG, "Failed computing size for pkg : "+app.getPackage());
						Thread.currentThread().interrupt();
					}
	
					if(signal.getCount() == 0 && mSizeObserver.succeeded) {
						stats = mSizeObserver.stats;
					}
				} catch (Throwable e) {
					// A failure while requesting sizes is logged, and the app is still published,
					// with null stats.
					Logging.e(e);
				}
			}
			
			publishProgress(app, stats);
		}
		
		@Override
		protected void onProgressUpdate(Object... values) {
			App app = (App) values[0];
			PackageStats stats = (PackageStats) values[1];
			
			// Null stats leave the app's size fields unchanged and add nothing to the total. Stats
			// are null when size was not requested, the wait was interrupted or the lookup failed.
			if(stats != null) {
				app.mAppSize = mSA.total(stats);
				app.resetAppSize();
				app.cacheSize = mSA.cache(stats);
				app.dataSize = mSA.data(stats);
				// Code size sums internal and external code, e.g. codeSize 10 MB plus
				// externalCodeSize 2 MB gives appSize 12 MB. Total, cache and data sizes come from
				// the SizeAggregator instead.
				app.appSize = stats.codeSize + stats.externalCodeSize;

				// Adds to the fragment-wide total, which AppLoaderTask also updates.
				mTotalAppSize += app.mAppSize;
			}
		}
	}
	
	/**
	 * Running sum of mAppSize over loaded apps; it is reset to 0 whenever an AppLoaderTask is
	 * constructed.
	 */
	protected long mTotalAppSize;
	/**
	 * Written by checkRoot on a worker thread; it keeps its previous value, false at first, until
	 * that check completes.
	 */
	protected boolean mIsRoot;

	@Override
	protected void addActionCount(int i) {
		FragmentActivity ac = getActivity();
		if(ac != null && ac instanceof BaseActivity) {
			((BaseActivity)ac).addActionCount(i);
		}
	}
	
	protected void checkRoot() {
		// RootUtil.checkRoot runs off the UI thread, in parallel with other tasks, and its result
		// is stored in mIsRoot.
		new AsyncTaskCompat<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				mIsRoot = RootUtil.checkRoot();
				return mIsRoot;
			};
			
		}.executeParalel();
	}
	
	/**
	 * Lists installed packages in the background and gathers the accepted App objects into mApps
	 * on the UI thread. The running-process, device-admin and boot-receiver lookups are each
	 * fetched once per task and cached in fields. They therefore reflect the state at the moment
	 * they were first asked.
	 */
	public class AppLoaderTask extends AsyncTaskCompat<Void, App, ArrayList<App>> {
		protected Context mContext;
		protected PackageManager mPm;
		protected ArrayList<App> mApps;
		private String mSysPackage;
		
		
		public AppLoaderTask(Context context, ArrayList<App> apps) {
			mContext = context;
			// Constructing a loader restarts the running total, so totals from an earlier load are
			// discarded.
			mTotalAppSize = 0;
			mPm = context.getPackageManager();
			// A null list is replaced by a new one; otherwise the caller's list is filled in
			// place, so a fragment can bind it to an adapter before loading.
			mApps = apps == null ? new ArrayList<App>() : apps;
			// The system default install location is read once here; isMovable uses it for
			// packages whose own location is unspecified.
			mInstallLocation = getInstallLocation(context);
			mMyPackage = mContext.getPackageName();
			mSysPackage = "android";
		};
		
		@Override
		protected ArrayList<App> doInBackground(Void... params) {
			try {
				for (PackageInfo packageInfo : mPm.getInstalledPackages(0)) {
					// Cancellation is checked before each package, so cancel(true) stops the walk
					// at the next package.
					if(isCancelled()) {
						break;
					}
					if(!mMyPackage.equals(packageInfo.packageName) && !mSysPackage.equals(packageInfo.packageName) ) {
						App app = makeAndFilter(packageInfo);
						if(app != null) {
							publishProgress(app);
						}
					}
				}
			} catch (Throwable e) {}
			
			// Returns mApps itself, the same list that onProgressUpdate fills.
			return mApps;
		}
		
		private String mMyPackage;
		private List<ResolveInfo> mAutoStartComps;
		private ArrayList<String> mDeviceAdminPkgs;
		private ArrayList<String> mRunningPkgs;


		private List<ResolveInfo> getAutoStartPkg() {
			if(mAutoStartComps == null) {
				Intent intent = new Intent(Intent.ACTION_BOOT_COMPLETED);
				// Disabled receivers are included, so an app whose boot receiver is switched off
				// still counts as auto-start.
				mAutoStartComps = mPm.queryBroadcastReceivers(intent, PackageManager.GET_DISABLED_COMPONENTS);
			}
			return mAutoStartComps;
		}
		
		private ArrayList<String> getDeviceAdminPkgs() {
			if(mDeviceAdminPkgs != null) {
				return mDeviceAdminPkgs;
			}
			
			mDeviceAdminPkgs = new ArrayList<String>();
			DevicePolicyManager dpm = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
			// Collects the packages that own an active device admin component, each listed once.
			List<ComponentName> compNames = dpm.getActiveAdmins();
			if(compNames != null) {
				for (ComponentName componentName : compNames) {
					if(!mDeviceAdminPkgs.contains(componentName.getPackageName())) {
						mDeviceAdminPkgs.add(componentName.getPackageName());
					}
				}
			}
			return mDeviceAdminPkgs;
		}
		
		private ArrayList<String> getRunningPkgs() {
			if(mRunningPkgs != null) {
				return mRunningPkgs;
			}
			
			mRunningPkgs = new ArrayList<String>();
			ActivityManager am = (ActivityManager) mContext
					.getSystemService(Context.ACTIVITY_SERVICE);
			// A process can host several packages; every package of every running process is
			// collected, and duplicates across processes are dropped.
			List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
			if(processes != null) {
				for (ActivityManager.RunningAppProcessInfo appProcessInfo : processes) {
					if(appProcessInfo.pkgList != null) {
						for (String pkg : appProcessInfo.pkgList) {
							if(!mRunningPkgs.contains(pkg)) {
								mRunningPkgs.add(pkg);
							}
						}
					}
				}
			}
			
			return mRunningPkgs;
		}
		
		protected boolean isDeviceAdmin(String pkg) {
			return getDeviceAdminPkgs().contains(pkg);
		}

		protected boolean isRunning(String pkg) {
			return getRunningPkgs().contains(pkg);
		}

		protected boolean isAutoStart(App app) {
			for (ResolveInfo resolveInfo : getAutoStartPkg()) {
				// Only the first boot receiver found for the package becomes the app's component
				// and decides the enable flag.
				if(app.getPackage().equals(resolveInfo.activityInfo.packageName)) {
					app.addState(App.STATE_HAS_AUTO_START);
					app.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
					// -1 matches neither disabled state, so if the setting cannot be read,
					// auto-start is treated as enabled.
					int state = -1;
					try{
						state = mPm.getComponentEnabledSetting(app.component);
					}catch (Throwable e){

					}
					if(state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
						app.removeState(App.STATE_ENABLE_AUTO_START);
					}else {
						app.addState(App.STATE_ENABLE_AUTO_START);
					}
					return true;
				}
			}
			return false;
		}
		
		protected App makeAndFilter(PackageInfo packageInfo) {
			throw null;
		}
		
		/**
		 * Prefer-external and auto locations are movable; an unspecified one follows the system
		 * default, which counts only when that default is external. System apps are excluded only on
		 * the API9 path.
		 */
		protected boolean isMovable(ApplicationInfo appInfo, PackageInfo packageInfo) {
			// The API9 path reads flags and location from ApplicationInfo and also rejects system
			// apps; the other path reads the location from PackageInfo. Apps already on external
			// storage are never movable.
			if(CONST.API9) {
				if((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ||
						(appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
					return false;
				}
				
				int location = getInstallLocation(appInfo);
				// Example: UNSPECIFIED with a system default of PREFER_EXTERNAL passes,
				// UNSPECIFIED with default AUTO fails, and INTERNAL_ONLY always fails.
				if( location != PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL && location != PackageInfo.INSTALL_LOCATION_AUTO &&
					!(location == PackageInfo.INSTALL_LOCATION_UNSPECIFIED && mInstallLocation == PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL)) {
					return false;
				}
				
				return true;
			}else {
				if ((appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
					return false;
				}
				
				int location = getInstallLocation(packageInfo);
				if(location != PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL && location != PackageInfo.INSTALL_LOCATION_AUTO &&
						!(location == PackageInfo.INSTALL_LOCATION_UNSPECIFIED && mInstallLocation == PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL)) {
					return false;
				}
				
				return true;
			}
		}
		
		@Override
		protected void onProgressUpdate(App... values) {
			// An app already in the list is neither added again nor counted twice.
			if(!mApps.contains(values[0])) {
				mTotalAppSize += values[0].mAppSize; 
				mApps.add(values[0]);
			}
		}
		
		protected void updateState(App app) {
			try{
				// STATE_FREEZE changes only when it disagrees with the package's enabled setting:
				// disabled or user-disabled adds it, and any other setting removes it.
				int state = mPm.getApplicationEnabledSetting(app.getPackage());
				if(!app.isFrozen() && (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) ) {
					app.addState(App.STATE_FREEZE);
				}else if (app.isFrozen() && !(state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER)) {
					app.removeState(App.STATE_FREEZE);
				}
			} catch (Throwable e) {
				Logging.e(e);
			}
		}
	};
	
	protected int mInstallLocation;
	
	/**
	 * Reaches the package manager service by reflection on ServiceManager and asks for the
	 * system-wide default install location. Any failure yields 0, the value of
	 * PackageInfo.INSTALL_LOCATION_AUTO.
	 */
	public static int getInstallLocation(Context context) {
		try{
			Class<?> serviceManager = Class.forName("android.os.ServiceManager");
			Method getServiceMethod = serviceManager.getMethod("getService", String.class);
			IBinder binderService = (IBinder) getServiceMethod.invoke(null, "package");

			IPackageManager ipm = IPackageManager.Stub.asInterface(binderService);
			Method getInstall = ipm.getClass().getMethod("getInstallLocation");
			getInstall.setAccessible(true);
			return (Integer) getInstall.invoke(ipm);
		}catch (Throwable e) {
			Logging.e(e);
			return 0;
		}
	}
	
	
	/**
	 * Reads the installLocation field by reflection. On failure it returns 0, which isMovable
	 * treats as INSTALL_LOCATION_AUTO, i.e. movable.
	 */
	public static int getInstallLocation(ApplicationInfo appInfo) {
		try {
			Field installLocation = appInfo.getClass().getDeclaredField("installLocation");
			installLocation.setAccessible(true);
			return installLocation.getInt(appInfo);
		} catch (Throwable e) {
			Logging.e(e);
			return 0;
		}
	}
	
	/**
	 * The same reflective read on PackageInfo, with the same fallback of 0.
	 */
	public static int getInstallLocation(PackageInfo info) {
		try {
			Field installLocation = info.getClass().getDeclaredField("installLocation");
			installLocation.setAccessible(true);
			return installLocation.getInt(info);
		} catch (Throwable e) {
			Logging.e(e);
			return 0;
		}
	}

	/**
	 * Registers a new AppReceiver for a single action on the given context; the caller keeps the
	 * returned receiver so it can unregister it.
	 */
	AppReceiver register(Context context, String action) {
		AppReceiver r = new AppReceiver();
		IntentFilter intentFilter = new IntentFilter(action);
		context.registerReceiver(r, intentFilter);
		return r;
	}
	
	/**
	 * Always true here; DisableAppFragment.showDetails opens the app details only when this
	 * returns true.
	 */
	public boolean showRequestOverlay() {
		return true;
	}
}
