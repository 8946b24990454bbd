/*
 * A FileEntry for one app's cache, identified by its package name. Equality and hashing use only
 * the package, so a new CacheData(pkg) can find or remove an entry.
 */
package com.mivavan.rambooster.cache;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.mivavan.rambooster.storage.FileEntry;

public class CacheData extends FileEntry {
	public String pkg;

	public CacheData() {
	}

	public CacheData(String pkg) {
		this.pkg = pkg;
	}
	
	/**
	 * Builds a type-1 entry that starts selected; the app label is turned into a String by
	 * concatenating it with an empty string.
	 */
	public static CacheData from(Context context, long size, ApplicationInfo info, boolean selectable){
		CacheData cache = new CacheData();
		cache.size = size;
		cache.type = 1;
		cache.pkg = info.packageName;
		cache.name = ""+ info.loadLabel(context.getPackageManager());
		cache.applicationInfo = info;
		cache.selectable = selectable;
		cache.selected = true;
		return cache;
	}

	@Override
	public boolean equals(Object o) {
		// Entries are looked up and removed by package: remove(new CacheData(pkg)).
		return o == this || o instanceof CacheData && pkg != null && pkg.equals(((CacheData) o).pkg);
	}

	/**
	 * Consistent with equals: entries with the same package hash alike, and a null package hashes
	 * to 0.
	 */
	@Override
	public int hashCode() {
		return pkg == null ? 0 : pkg.hashCode();
	}

	@Override
	public String toString() {
		// Returns the package name, which is null for the no-argument constructor until it is set.
		return pkg;
	}

}
