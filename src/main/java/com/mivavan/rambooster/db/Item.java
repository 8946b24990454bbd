package com.mivavan.rambooster.db;

/** The theme-picker row under the name ThemeUtil imports; the row itself is com.belrolia.util.Item. */
public class Item extends com.belrolia.util.Item {

	/**
	 * Passes the name and icon resource straight to the base row.
	 */
	public Item(String name, int icon) {
		super(name, icon);
	}
}
