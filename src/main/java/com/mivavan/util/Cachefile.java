package com.mivavan.util;

import android.content.Context;

import java.io.File;

/**
 * Files of downloaded images in the app's cache folder, one per URL, named after the URL's hash.
 */
public class Cachefile {
	private final File mDir;

	public Cachefile(Context context) {
		mDir = new File(context.getCacheDir(), "images");
		if (!mDir.exists()) {
			mDir.mkdirs();
		}
	}

	public File getFile(String url) {
		// Two URLs with the same hash code map to the same file.
		return new File(mDir, String.valueOf(url.hashCode()));
	}

	public void clear() {
		File[] files = mDir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			// Only files directly in the folder are removed; a subfolder with content stays.
			f.delete();
		}
	}
}
