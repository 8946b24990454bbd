package com.mivavan.rambooster.task;

import android.content.Context;

import com.mivavan.util.AsyncTaskCompat;

/**
 * Loads the icon of each item in the background and publishes it as a DataPair; callers
 * override onProgressUpdate to put the icon on screen.
 */
public abstract class IconLoader extends AsyncTaskCompat<IconLoadable, IconLoadable.DataPair, Void> {

	protected final Context context;

	public IconLoader(Context context) {
		this.context = context;
	}

	@Override
	protected Void doInBackground(IconLoadable... params) {
		for (IconLoadable loadable : params) {
			// A cancelled task stops before the next item; icons already published stay.
			if (isCancelled())
				break;
			try {
				// If getIcon throws, nothing is published for that item and the loop goes on with
				// the next.
				publishProgress(new IconLoadable.DataPair(loadable, loadable.getIcon(context)));
			} catch (Throwable e) {
			}
		}
		return null;
	}
}
