package com.mivavan.rambooster.util;

import android.content.pm.PackageStats;

/**
 * Sums the sizes a PackageStats reports into the totals the app lists show: the internal part
 * plus what the package keeps on external storage.
 */
public class SizeAggregator {

	public long total(PackageStats stats) {
		// The result is in bytes. Data and cache already include their external parts, so each
		// part is counted once.
		return stats.codeSize + stats.externalCodeSize + data(stats) + cache(stats)
				+ stats.externalMediaSize + stats.externalObbSize;
	}

	public long cache(PackageStats stats) {
		return stats.cacheSize + stats.externalCacheSize;
	}

	public long data(PackageStats stats) {
		return stats.dataSize + stats.externalDataSize;
	}
}
