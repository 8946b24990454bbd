/*
 * Implements every CacheMan.OnCacheListener callback as a no-op, so a subclass can override just
 * the events it needs, such as onDone, and ignore the rest.
 */
package com.mivavan.rambooster.cache;

import com.mivavan.rambooster.storage.FileEntry;
import com.mivavan.rambooster.storage.GroupItem;

public class LazyOnCacheListener implements CacheMan.OnCacheListener {
	@Override
	public void onInit() {
	}

    @Override
	public void onItemAdded(FileEntry item) {
	}

    @Override
	public void onGroupUpdated(GroupItem item) {
	}

    @Override
	public void onItemUpdated(FileEntry item) {
	}

    @Override
	public void onDone() {

	}

    @Override
	public void onCacheAdvancedUpdate(final long size) {

	}

}
