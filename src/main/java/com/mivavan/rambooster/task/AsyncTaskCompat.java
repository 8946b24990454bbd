/*
 * AsyncTask base that holds an optional typed result callback for subclasses and offers one method
 * that starts the task on the shared thread pool.
 */
package com.mivavan.rambooster.task;

import android.os.AsyncTask;
import android.os.Build;

public abstract class AsyncTaskCompat<P, Pr, R> extends AsyncTask<P, Pr, R> {

	/**
	 * Told of the task's outcome by the subclass; the base class never calls it.
	 */
	public interface TaskCallBack<T> {
		void onFail();

		void onSuccessful(T result);
	}

	protected TaskCallBack<R> callback;

	public void setCallback(TaskCallBack<R> callback) {
		this.callback = callback;
	}

	/**
	 * From Honeycomb on, tasks run in parallel on THREAD_POOL_EXECUTOR, and earlier versions use
	 * execute. A failure to start is swallowed and returns null.
	 */
	@SafeVarargs
	public final AsyncTask<P, Pr, R> executeParalel(P... params) {
		AsyncTask<P, Pr, R> task = null;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task = executeOnExecutor(THREAD_POOL_EXECUTOR, params);
			} else {
				task = execute(params);
			}
		} catch (Throwable th) {
		}
		return task;
	}
}
