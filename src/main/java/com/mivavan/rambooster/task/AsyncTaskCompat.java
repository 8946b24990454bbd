package com.mivavan.rambooster.task;

import android.os.AsyncTask;
import android.os.Build;

/**
 * Runs tasks on the parallel pool when the platform allows it.
 */
public abstract class AsyncTaskCompat extends AsyncTask {

	public final AsyncTask executeParalel(Object... params) {
		AsyncTask task = null;
		try {
			// From API 11 the pool is requested explicitly; earlier versions use plain execute.
			if (Build.VERSION.SDK_INT >= 11) {
				task = executeOnExecutor(THREAD_POOL_EXECUTOR, params);
			} else {
				task = execute(params);
			}
		} catch (Throwable th) {
		}
		// Null when starting the task threw.
		return task;
	}
}
