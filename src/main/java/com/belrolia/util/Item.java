package com.belrolia.util;

/**
 * A theme choice in the picker: its name (shown by the ArrayAdapter through toString) and icon.
 */
public class Item {
	public final String name;
	public final int icon;

	public Item(String name, int icon) {
		this.name = name;
		this.icon = icon;
	}

	/**
	 * The adapter's row text and its filter both come from this, so it must stay the name.
	 */
	@Override
	public String toString() {
		return name;
	}
}
