package com.mivavan.rambooster.task;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * An item whose icon can be loaded off the UI thread by IconLoader.
 */
public interface IconLoadable {

	/**
	 * Called on IconLoader's worker thread; an exception only drops this item's icon.
	 */
	Drawable getIcon(Context context);

	/**
	 * One loaded icon together with the item it belongs to, as published by IconLoader.
	 */
	class DataPair {
		public IconLoadable loadable;
		public Drawable icon;

		public DataPair(IconLoadable loadable, Drawable icon) {
			this.loadable = loadable;
			this.icon = icon;
		}
	}
}
