/*
 * Builds the list of widget themes and a single-choice dialog adapter that shows each theme's name
 * with its icon on the left. getListTheme makes one entry per element of the list_theme_widget
 * array, and getAdapterWidget wraps that same list, so both share one order.
 */
package com.belrolia.util;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belrolia.librarywidget.R;
import com.belrolia.model.WidgetTheme;

import java.util.ArrayList;

public class ThemeWidgetUtil {
	public static final String WIDGET_THEME_KEY = "THEME_WIDGET";
	public static final int WIDGET_DARK = 0;
	public static final int WIDGET_LIGHT = 1;
	public static final int WIDGET_TRANSPARENT = 2;
	

	public static int setViewThemeWidget(String theme) {
		return -1;
	}

	public static ListAdapter getAdapterWidget(final Context context) {
		final ArrayList<Item> items = getListTheme(context);
		final ListAdapter adapter = new ArrayAdapter<Item>(context,
				android.R.layout.select_dialog_singlechoice,
				android.R.id.text1, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				// The row keeps the array adapter's text and adds the item's icon as the left
				// drawable, 10 pixels from the text, with the other sides empty.
				TextView tv = (TextView) v.findViewById(android.R.id.text1);
				tv.setCompoundDrawablesWithIntrinsicBounds(items.get(position).icon, 0, 0, 0);
				tv.setCompoundDrawablePadding(10);
				return v;
			}
		};
		return adapter;
	}

	public static ArrayList<Item> getListTheme(Context context) {
		final ArrayList<Item> items = new ArrayList<Item>();
		Resources res = context.getResources();
		// Only the array's length matters: each index i becomes WidgetTheme(context, i), so a
		// three-element array yields themes 0, 1 and 2 in that order.
		int[] ids = res.getIntArray(R.array.list_theme_widget);
		for (int i = 0; i < ids.length; ++i) {
			WidgetTheme theme = new WidgetTheme(context, i);
			Item item = new Item(theme.name_theme, theme.prototype);
			items.add(item);
		}
		return items;
	}

}
