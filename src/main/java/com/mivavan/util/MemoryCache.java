package com.mivavan.util;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Bitmaps kept in memory by key, the least recently used dropped first once they fill an eighth
 * of the heap.
 */
public class MemoryCache {
	private final LruCache<String, Bitmap> mCache;

	public MemoryCache() {
		// For example, a 256 MB heap gives 262144 KB and so a 32768 KB limit.
		int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
		mCache = new LruCache<String, Bitmap>(maxKb / 8) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Sizes are in KB like the limit. A tiny bitmap still counts as 1.
				return Math.max(1, bitmap.getByteCount() / 1024);
			}
		};
	}

	public void put(String key, Bitmap bitmap) {
		mCache.put(key, bitmap);
	}

	public Bitmap get(String key) {
		return mCache.get(key);
	}

	public void clear() {
		mCache.evictAll();
	}
}
