/*
 * backGroundProcess hands the path to a new thread that runs scan, so every observer callback
 * arrives off the caller's thread. For each folder, the package name returned by isAppFolder picks
 * the app icon, and a generic folder icon stands in when there is none or the lookup fails.
 */
package com.mivavan.rambooster.junkscanner;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.mivavan.rambooster.util.StorageUtil;
import com.belrolia.ramboosterpro.R;

import java.io.File;
import java.util.List;

/**
 * Scans the top-level folders of one volume on a worker thread and notifies its observers with
 * one FolderEntry per folder; system folders are left out.
 */
public class Scanner extends AbsScanner {

	private Context mContext;

	public Scanner(Context context) {
		this.mContext = context;
	}

	/**
	 * Each call starts its own thread, so two calls at once scan in parallel and their
	 * notifications interleave.
	 */
	public void backGroundProcess(final String path) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				scan(path);
			}
		}).start();
	}

	private void scan(String path) {
		File[] files = getAllFileOfSdcard(path);
		if (files == null)
			return;
		List<AppInfo> appInfos = getAllInfoOfAppInstalled(mContext);
		for (File file : files) {
			if (!file.isDirectory() || isSystemFolder(file.getName(), mContext))
				continue;
			String packageName = isAppFolder(file.getName(), mContext, appInfos);
			Drawable icon = null;
			// An empty package name means the folder matched no app, so no icon lookup is tried.
			if (packageName.length() > 0) {
				try {
					icon = mContext.getPackageManager().getApplicationIcon(packageName);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			// Reached when there was no match or getApplicationIcon threw, for example because the
			// package is gone.
			if (icon == null)
				icon = mContext.getResources().getDrawable(R.drawable.mk_ic_folder);
			// The folder size is computed here, on the worker thread, before the entry is
			// published.
			FolderEntry entry = new FolderEntry(file.getAbsolutePath(),
					file.getName(), packageName, icon,
					StorageUtil.calculateSize(file));
			setChanged();
			notifyObservers(entry);
		}
	}

}
