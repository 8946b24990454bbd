package com.mivavan.rambooster.task;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;

import com.mivavan.rambooster.storage.StorageInfo;
import com.mivavan.rambooster.util.Config;
import com.mivavan.rambooster.util.PackageUtil;
import com.mivavan.rambooster.util.StorageUtil;
import com.mivavan.util.PrefUtils;
import com.belrolia.ramboosterpro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Finds the first reason to remind the user to clean, checked in this order: system cache over
 * its threshold (MB), external cache over its threshold (MB), device storage used over its limit
 * (percent), an external volume used over its limit (percent). Blocks while it measures, so it
 * runs on a worker thread.
 */
public class ReminderScanner {

	/**
	 * 1,048,576 bytes; a threshold of 15 means 15,728,640 bytes.
	 */
	private static final long MB = 1024 * 1024;

	private Context mContext;

	public ReminderScanner(Context context) {
		this.mContext = context;
	}

	public static class ReminderResult {
		/**
		 * 0 nothing, 1 system cache, 2 external cache, 3 low device storage, 4 external storage
		 * used.
		 */
		public int status;
		/**
		 * The size shown: the cache size, the free device storage or the used external storage.
		 */
		public long referenceSize;
	}

	public ReminderResult scan() {
		Config config = Config.get(mContext);
		ReminderResult result = new ReminderResult();

		long systemCache = getSystemCacheSize();
		// The first reason found is returned, so a large system cache hides every later check.
		if (systemCache > config.getInternalCacheThreshold() * MB) {
			result.status = 1;
			result.referenceSize = systemCache;
			return result;
		}

		long externalCache = getExternalCacheSize();
		// The external cache threshold is read from preferences as text, not from Config.
		if (externalCache > getExternalCacheThreshold() * MB) {
			result.status = 2;
			result.referenceSize = externalCache;
			return result;
		}

		ArrayList<StorageInfo> storages = StorageUtil.getStorageInformation(mContext);
		for (int i = 0; i < storages.size(); i++) {
			StorageUtil.StorageSize size;
			try {
				size = StorageUtil.getStorageSize(storages.get(i).path);
			} catch (Throwable e) {
				continue;
			}
			if (size.total <= 0)
				continue;
			// Integer percent: a total of 200 with 50 free gives 150 * 100 / 200 = 75.
			int used = (int) ((size.total - size.avail) * 100 / size.total);
			// Index 0 is taken as device storage and reports the free space; later volumes report
			// the used space.
			if (i == 0 && used > config.getInternalStorageLowThreshold()) {
				result.status = 3;
				result.referenceSize = size.avail;
				return result;
			}
			if (i > 0 && used > config.getExternalStorageLowThreshold()) {
				result.status = 4;
				result.referenceSize = size.total - size.avail;
				return result;
			}
		}
		return result;
	}

	private int getExternalCacheThreshold() {
		try {
			return Integer.parseInt(PrefUtils.getString(mContext,
					R.string.key_reminder_external_cache_threshold, "15"));
		} catch (Throwable t) {
			// A preference that does not parse as a number falls back to 15.
			return 15;
		}
	}

	/**
	 * Sum of every installed app's cache, asked one package at a time.
	 */
	private long getSystemCacheSize() {
		PackageManager pm = mContext.getPackageManager();
		List<ApplicationInfo> apps = pm.getInstalledApplications(0);
		// An array, so the callback can add to it.
		final long[] total = new long[1];
		for (ApplicationInfo app : apps) {
			// One latch per package: the loop waits for each reply before asking the next package.
			final CountDownLatch latch = new CountDownLatch(1);
			PackageUtil.getPackageSizeInfo(pm, app.packageName, new IPackageStatsObserver.Stub() {
				@Override
				public void onGetStatsCompleted(PackageStats stats, boolean succeeded) {
					// A failed or empty reply adds nothing to the sum.
					if (succeeded && stats != null)
						total[0] += stats.cacheSize;
					latch.countDown();
				}
			});
			try {
				latch.await();
			} catch (InterruptedException e) {
				// An interrupt stops the loop and the sum so far is returned.
				break;
			}
		}
		return total[0];
	}

	/**
	 * Sum of the Android/data/<package>/cache folders of every volume.
	 */
	private long getExternalCacheSize() {
		long size = 0;
		for (StorageInfo info : StorageUtil.getStorageInformation(mContext)) {
			File[] folders = new File(info.path, "Android/data").listFiles();
			if (folders == null)
				continue;
			for (File folder : folders) {
				// Every package folder's cache subfolder on every volume is added.
				size += StorageUtil.calculateSize(new File(folder, "cache"));
			}
		}
		return size;
	}

}
