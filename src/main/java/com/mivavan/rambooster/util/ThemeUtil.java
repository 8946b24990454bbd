/*
 * Maps saved theme keys to labels, to positions in the picker dialogs and to sets of memory
 * drawables, for two separate choices: the memory indicator style and the notification icon style.
 * A picker from getAdapter or getAdapterNotificaton reports a position. setItemTheme or
 * setItemThemeNotification turns that position into a key string and saves it through PrefUtils,
 * and setViewIcon or setViewIconNotification turns a saved key back into the same position. The
 * saved keys are the only shared state: getImage and getImageSmartNotifi read them again on every
 * call and pick a drawable from the share of available memory, counted in tenths of the total. Key
 * strings, adapter order and the index switches must be changed together, or positions and keys
 * stop matching.
 */
package com.mivavan.rambooster.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.mivavan.rambooster.db.Item;
import com.mivavan.rambooster.service.SystemViewService;
import com.mivavan.util.PrefUtils;
import com.belrolia.ramboosterpro.R;

public class ThemeUtil {
	/**
	 * Each of these memory arrays holds eight drawables, ordered by the number in their names.
	 * getOverlayIndicatorId indexes them by free-memory tenth, so any new theme array needs
	 * exactly eight entries or the higher bands go out of bounds.
	 */
	private static final int[] image_simple_white = { R.drawable.memory_simple_white_10,
			R.drawable.memory_simple_white_20, R.drawable.memory_simple_white_30, R.drawable.memory_simple_white_40,
			R.drawable.memory_simple_white_50, R.drawable.memory_simple_white_60, R.drawable.memory_simple_white_70,
			R.drawable.memory_simple_white_80 };
	private static final int[] image_Default = { R.drawable.memory_10, R.drawable.memory_20, R.drawable.memory_30,
			R.drawable.memory_40, R.drawable.memory_50, R.drawable.memory_60, R.drawable.memory_70, R.drawable.memory_80 };
	private static final int[] image_bone_blue = { R.drawable.memory_bone_blue_10, R.drawable.memory_bone_blue_20,
			R.drawable.memory_bone_blue_30, R.drawable.memory_bone_blue_40, R.drawable.memory_bone_blue_50,
			R.drawable.memory_bone_blue_60, R.drawable.memory_bone_blue_70, R.drawable.memory_bone_blue_80 };
	private static final int[] image_bone_green = { R.drawable.memory_bone_green_10, R.drawable.memory_bone_green_20,
			R.drawable.memory_bone_green_30, R.drawable.memory_bone_green_40, R.drawable.memory_bone_green_50,
			R.drawable.memory_bone_green_60, R.drawable.memory_bone_green_70, R.drawable.memory_bone_green_80 };
	private static final int[] image_capsule_red = { R.drawable.memory_capsule_red_10, R.drawable.memory_capsule_red_20,
			R.drawable.memory_capsule_red_30, R.drawable.memory_capsule_red_40, R.drawable.memory_capsule_red_50,
			R.drawable.memory_capsule_red_60, R.drawable.memory_capsule_red_70, R.drawable.memory_capsule_red_80 };
	private static final int[] image_normal_green = { R.drawable.memory_normal_green_10, R.drawable.memory_normal_green_20,
			R.drawable.memory_normal_green_30, R.drawable.memory_normal_green_40, R.drawable.memory_normal_green_50,
			R.drawable.memory_normal_green_60, R.drawable.memory_normal_green_70, R.drawable.memory_normal_green_80 };
	private static final int[] image_normal_blue = { R.drawable.memory_normal_blue_10, R.drawable.memory_normal_blue_20,
			R.drawable.memory_normal_blue_30, R.drawable.memory_normal_blue_40, R.drawable.memory_normal_blue_50,
			R.drawable.memory_normal_blue_60, R.drawable.memory_normal_blue_70, R.drawable.memory_normal_blue_80 };
	private static final int[] image_outline_blue = { R.drawable.memory_outline_blue_10, R.drawable.memory_outline_blue_20,
			R.drawable.memory_outline_blue_30, R.drawable.memory_outline_blue_40, R.drawable.memory_outline_blue_50,
			R.drawable.memory_outline_blue_60, R.drawable.memory_outline_blue_70, R.drawable.memory_outline_blue_80 };
	private static final int[] image_outline_green = { R.drawable.memory_outline_green_10, R.drawable.memory_outline_green_20,
			R.drawable.memory_outline_green_30, R.drawable.memory_outline_green_40, R.drawable.memory_outline_green_50,
			R.drawable.memory_outline_green_60, R.drawable.memory_outline_green_70, R.drawable.memory_outline_green_80 };
	private static final int[] image_3d_blue = { R.drawable.memory_3d_blue_10, R.drawable.memory_3d_blue_20,
			R.drawable.memory_3d_blue_30, R.drawable.memory_3d_blue_40, R.drawable.memory_3d_blue_50,
			R.drawable.memory_3d_blue_60, R.drawable.memory_3d_blue_70, R.drawable.memory_3d_blue_80 };

	private static final int[] image_3d_green = { R.drawable.memory_3d_green_10, R.drawable.memory_3d_green_20,
			R.drawable.memory_3d_green_30, R.drawable.memory_3d_green_40, R.drawable.memory_3d_green_50,
			R.drawable.memory_3d_green_60, R.drawable.memory_3d_green_70, R.drawable.memory_3d_green_80 };

	private static final int[] image_3d_red = { R.drawable.memory_3d_blue_10, R.drawable.memory_3d_red_20,
			R.drawable.memory_3d_red_30, R.drawable.memory_3d_red_40, R.drawable.memory_3d_red_50,
			R.drawable.memory_3d_red_60, R.drawable.memory_3d_red_70, R.drawable.memory_3d_red_80 };

	private static final int[] image_orange_stroke = { R.drawable.memory_stroke_orange_10, R.drawable.memory_stroke_orange_20,
			R.drawable.memory_stroke_orange_30, R.drawable.memory_stroke_orange_40, R.drawable.memory_stroke_orange_50,
			R.drawable.memory_stroke_orange_60, R.drawable.memory_stroke_orange_70, R.drawable.memory_stroke_orange_80 };

	private static final int[] image_blue_new = { R.drawable.memory_blue_new_10, R.drawable.memory_blue_new_20,
			R.drawable.memory_blue_new_30, R.drawable.memory_blue_new_40, R.drawable.memory_blue_new_50,
			R.drawable.memory_blue_new_60, R.drawable.memory_blue_new_70, R.drawable.memory_blue_new_80 };

	/**
	 * This set has seven entries, not eight. getImageSmartNotifi uses index 0 for tenths 0 and 1
	 * and index 6 for tenth 7 and above, so no tenth reaches past the end.
	 */
	private static final int[] image_color_notification = { R.drawable.ic_red_10, R.drawable.ic_red_20,
			R.drawable.ic_yellow_30, R.drawable.ic_yellow_green_40, R.drawable.ic_green_50, R.drawable.ic_green_60,
			R.drawable.ic_green_70

	};

	/**
	 * Builds the indicator theme picker. The array order is the contract: position n here is the
	 * key that setItemTheme stores for n and the id that setViewIcon returns for that key, so
	 * reordering one breaks the other two.
	 */
	public static ListAdapter getAdapter(final Context context) {
		final Item[] items = { new Item(context.getString(R.string.theme_default), R.drawable.memory_50),
				new Item(context.getString(R.string.theme_circle), R.drawable.boostnow_ic),
				new Item(context.getString(R.string.theme_blue_simple), R.drawable.memory_blue_new_50),
				new Item(context.getString(R.string.theme_blue_bone), R.drawable.memory_bone_blue_50),
				new Item(context.getString(R.string.theme_green_bone), R.drawable.memory_bone_green_50),
				new Item(context.getString(R.string.theme_red_capsule), R.drawable.memory_capsule_red_50),
				new Item(context.getString(R.string.theme_green_normal), R.drawable.memory_normal_green_50),
				new Item(context.getString(R.string.theme_blue_normal), R.drawable.memory_normal_blue_50),
				new Item(context.getString(R.string.theme_blue_outline), R.drawable.memory_outline_blue_50),
				new Item(context.getString(R.string.theme_green_outline), R.drawable.memory_outline_green_50),
				new Item(context.getString(R.string.theme_white_simple), R.drawable.memory_simple_white_50),
				new Item(context.getString(R.string.theme_blue_3d), R.drawable.memory_3d_blue_50),
				new Item(context.getString(R.string.theme_green_3d), R.drawable.memory_3d_green_50),
				new Item(context.getString(R.string.theme_red_3d), R.drawable.memory_3d_red_50),
				new Item(context.getString(R.string.theme_orange_stroke), R.drawable.memory_stroke_orange_50)

		};

		// The row layout is the platform's single-choice dialog row. ArrayAdapter fills text1 from
		// each item's toString.
		ListAdapter adapter = new ArrayAdapter<Item>(context, android.R.layout.select_dialog_singlechoice,
				android.R.id.text1, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The superclass inflates or reuses the row and sets its text. Only the icon is
				// added here, and it is set on every call because a recycled row still carries the
				// previous icon.
				View view = super.getView(position, convertView, parent);
				TextView textView = (TextView) view.findViewById(android.R.id.text1);
				// The icon goes in the left slot only. The zeros clear the top, right and bottom
				// slots.
				textView.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);
				// The padding is in pixels, so the gap between icon and text changes size with
				// screen density.
				textView.setCompoundDrawablePadding(20);
				return view;
			}
		};
		return adapter;
	}

	/**
	 * Same picker pattern for the notification style. Positions 0 to 3 match
	 * setItemThemeNotification, setViewIconNotification and the cases in getImageSmartNotifi.
	 */
	public static ListAdapter getAdapterNotificaton(final Context context) {
		final Item[] items = { new Item(context.getString(R.string.theme_default), R.drawable.ic_notification_on),
				new Item(context.getString(R.string.notification_color), R.drawable.ic_green_50),
				new Item(context.getString(R.string.notification_transparent), R.drawable.ic_transparent),
				new Item(context.getString(R.string.icon), R.drawable.ic_notification_new) };

		ListAdapter adapter = new ArrayAdapter<Item>(context, android.R.layout.select_dialog_singlechoice,
				android.R.id.text1, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView textView = (TextView) view.findViewById(android.R.id.text1);
				textView.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);
				textView.setCompoundDrawablePadding(20);
				return view;
			}
		};
		return adapter;
	}

	/**
	 * Colours of the main view's theme, by slot: 0 background, 1 used fill, 2 used text, 3 free
	 * fill, 4 free text, 5 text.
	 */
	private static final int[][] THEME_VIEW_COLORS = { { 0xFF263238, 0xFFE53935, 0xFFFFFFFF,
			0xFF43A047, 0xFFFFFFFF, 0xFFECEFF1 } };

	/**
	 * Reads the main view theme index, defaulting to 0. It is meant to be passed as the theme
	 * argument of getValueColor.
	 */
	public static int getThemeView(Context context) {
		return PrefUtils.getInt(context, "com.rambooster.theme.view", 0);
	}

	/**
	 * An unknown theme index falls back to row 0, so a stale or negative preference still yields
	 * colours. slot must be 0 to 5, the row width; it is not clamped and indexes the row directly.
	 */
	public static int getValueColor(int theme, int slot) {
		if (theme < 0 || theme >= THEME_VIEW_COLORS.length) {
			theme = 0;
		}
		return THEME_VIEW_COLORS[theme][slot];
	}

	/**
	 * Resolves a colour attribute against the context's current theme, returning 0 when the
	 * attribute is unset or not a colour. The TypedArray is recycled only after the value is read,
	 * because it must not be used after recycle.
	 */
	public static int getColor(Context context, int id) {
		TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { id });
		int result = a.getColor(0, 0);
		a.recycle();
		return result;
	}

	/**
	 * Turns a saved indicator key into its display label. Every unknown key gets the default
	 * label. key must not be null, since equals is called on it.
	 */
	public static String getEntry(String key, Context context) {
		if (key.equals("com.rambooster.theme.default"))
			return context.getString(R.string.theme_default);
		else if (key.equals("com.rambooster.theme.bone_blue"))
			return context.getString(R.string.theme_blue_bone);
		else if (key.equals("com.rambooster.theme.bone_green"))
			return context.getString(R.string.theme_green_bone);
		else if (key.equals("com.rambooster.theme.capsule_red"))
			return context.getString(R.string.theme_red_capsule);
		else if (key.equals("com.rambooster.theme.normal_green"))
			return context.getString(R.string.theme_green_normal);
		else if (key.equals("com.rambooster.theme.normal_blue"))
			return context.getString(R.string.theme_blue_normal);
		else if (key.equals("com.rambooster.theme.outline_blue"))
			return context.getString(R.string.theme_blue_outline);
		else if (key.equals("com.rambooster.theme.outline_green"))
			return context.getString(R.string.theme_green_outline);
		else if (key.equals("com.rambooster.theme.simple_white"))
			return context.getString(R.string.theme_white_simple);
		else if (key.equals("com.rambooster.theme.3d_blue"))
			return context.getString(R.string.theme_blue_3d);
		else if (key.equals("com.rambooster.theme.3d_green"))
			return context.getString(R.string.theme_green_3d);
		else if (key.equals("com.rambooster.theme.3d_red"))
			return context.getString(R.string.theme_red_3d);
		else if (key.equals("com.rambooster.theme.orange_stroke"))
			return context.getString(R.string.theme_orange_stroke);
		else if (key.equals("com.rambooster.theme.blue_new"))
			return context.getString(R.string.theme_blue_simple);
		else if (key.equals("com.rambooster.theme.style_circle"))
			return context.getString(R.string.theme_circle);
		else
			return context.getString(R.string.theme_default);
	}

	/**
	 * Label lookup for the notification keys. The fourth style is stored as the bare key "3", so
	 * it is matched here as that string.
	 */
	public static String getEntryNotifi(String key, Context context) {
		if (key.equals("com.rambooster.theme.default.notification"))
			return context.getString(R.string.theme_default);
		else if (key.equals("com.rambooster.theme.default.notification.color"))
			return context.getString(R.string.notification_color);
		else if (key.equals("com.rambooster.theme.default.notification.transparency"))
			return context.getString(R.string.notification_transparent);
		else if (key.equals("3"))
			return context.getString(R.string.icon);
		else
			return context.getString(R.string.theme_default);
	}

	/**
	 * Returns the drawable set for the saved indicator key, or the default set when the key is
	 * missing or unknown. The circle style has no set of its own and shares the blue_new set.
	 */
	public static int[] getImage(Context context) {
		String key = PrefUtils.getString(context, "com.rambooster.theme.key", "com.rambooster.theme.default");
		if (key.equals("com.rambooster.theme.outline_blue")) {
			return image_outline_blue;
		} else if (key.equals("com.rambooster.theme.outline_green")) {
			return image_outline_green;
		} else if (key.equals("com.rambooster.theme.bone_blue")) {
			return image_bone_blue;
		} else if (key.equals("com.rambooster.theme.bone_green")) {
			return image_bone_green;
		} else if (key.equals("com.rambooster.theme.normal_blue")) {
			return image_normal_blue;
		} else if (key.equals("com.rambooster.theme.normal_green")) {
			return image_normal_green;
		} else if (key.equals("com.rambooster.theme.capsule_red")) {
			return image_capsule_red;
		} else if (key.equals("com.rambooster.theme.simple_white")) {
			return image_simple_white;
		} else if (key.equals("com.rambooster.theme.3d_blue")) {
			return image_3d_blue;
		} else if (key.equals("com.rambooster.theme.3d_green")) {
			return image_3d_green;
		} else if (key.equals("com.rambooster.theme.3d_red")) {
			return image_3d_red;
		} else if (key.equals("com.rambooster.theme.orange_stroke")) {
			return image_orange_stroke;
		} else if (key.equals("com.rambooster.theme.blue_new")) {
			return image_blue_new;
		} else if (key.equals("com.rambooster.theme.style_circle")) {
			return image_blue_new;
		} else
			return image_Default;
	}

	/**
	 * Picks the notification icon from the saved notification key. Only the colour style depends
	 * on memory; the others return one fixed drawable each, and an unrecognised key gives the same
	 * icon as the default style.
	 */
	public static int getImageSmartNotifi(Context context) {
		String key = PrefUtils.getString(context, "com.rambooster.theme.key.notification",
				"com.rambooster.theme.default.notification");
		switch (ThemeUtil.setViewIconNotification(key)) {
		case 0:
			return R.drawable.ic_notification_on;
		case 1:
			int iconId = 0;
			// getAvailMemory is divided by 1024 * 1024 before scaling, so the remainder is dropped
			// first. For example, 1,073,741,824 becomes 1024, times 10 is 10240, and a
			// readTotalRam of 4096 gives 2.5, which is case 2 and index 1. Because the numerator
			// is a double, a total of 0 gives Infinity or NaN instead of throwing.
			double percent = ((double) (10 * (BoostUtil.getAvailMemory(context) / (1024 * 1024))))
					/ BoostUtil.readTotalRam(context);
			// The cast truncates toward zero. Infinity casts to Integer.MAX_VALUE and lands in the
			// default case; NaN casts to 0.
			switch ((int) percent) {
			case 0:
				iconId = image_color_notification[0];
				break;
			case 1:
				iconId = image_color_notification[0];
				break;
			case 2:
				iconId = image_color_notification[1];
				break;
			case 3:
				iconId = image_color_notification[2];
				break;
			case 4:
				iconId = image_color_notification[3];
				break;
			case 5:
				iconId = image_color_notification[4];
				break;
			case 6:
				iconId = image_color_notification[5];
				break;
			case 7:
				iconId = image_color_notification[6];
				break;
			default:
				iconId = image_color_notification[6];
				break;
			}
			return iconId;
		case 2:
			return R.drawable.ic_transparent;
		case 3:
			return R.drawable.ic_notification_new;
		}
		return R.drawable.ic_notification_on;

	}

	/**
	 * Chooses one of the eight drawables in the current set by free memory in tenths of the total.
	 * For example, 3 free of 8 gives 3.75, which is case 3 and index 2.
	 */
	public static int getOverlayIndicatorId(long availableMemory, long totalMemory, Context context) {
		int idResourceSensor = 0;
		int[] ImageTheme = ThemeUtil.getImage(context);
		// The multiply by 10 is done in long before the division, so values near the long limit
		// can wrap. A total of 0 gives Infinity, or NaN when both values are 0, which cast to
		// MAX_VALUE and 0.
		double percent = ((double) (availableMemory * 10)) / totalMemory;
		// Tenths 0 and 1 share the first image. Anything 8 or above, and any negative tenth from
		// -1 down, falls to the last image.
		switch ((int) percent) {
		case 0:
		case 1:
			idResourceSensor = ImageTheme[0];
			break;
		case 2:
			idResourceSensor = ImageTheme[1];
			break;
		case 3:
			idResourceSensor = ImageTheme[2];
			break;
		case 4:
			idResourceSensor = ImageTheme[3];
			break;
		case 5:
			idResourceSensor = ImageTheme[4];
			break;
		case 6:
			idResourceSensor = ImageTheme[5];
			break;
		case 7:
			idResourceSensor = ImageTheme[6];
			break;
		default:
			idResourceSensor = ImageTheme[7];
			break;
		}
		return idResourceSensor;
	}

	/**
	 * Saves the indicator theme for a picker position from getAdapter. A position outside 0 to 14
	 * leaves the preference unchanged and does not restart the view.
	 */
	public static void setItemTheme(int which, Context context) {
		String theme = null;
		switch (which) {
		case 0:
			theme = "com.rambooster.theme.default";
			break;
		case 1:
			theme = "com.rambooster.theme.style_circle";
			break;
		case 2:
			theme = "com.rambooster.theme.blue_new";
			break;
		case 3:
			theme = "com.rambooster.theme.bone_blue";
			break;
		case 4:
			theme = "com.rambooster.theme.bone_green";
			break;
		case 5:
			theme = "com.rambooster.theme.capsule_red";
			break;
		case 6:
			theme = "com.rambooster.theme.normal_green";
			break;
		case 7:
			theme = "com.rambooster.theme.normal_blue";
			break;
		case 8:
			theme = "com.rambooster.theme.outline_blue";
			break;
		case 9:
			theme = "com.rambooster.theme.outline_green";
			break;
		case 10:
			theme = "com.rambooster.theme.simple_white";
			break;
		case 11:
			theme = "com.rambooster.theme.3d_blue";
			break;
		case 12:
			theme = "com.rambooster.theme.3d_green";
			break;
		case 13:
			theme = "com.rambooster.theme.3d_red";
			break;
		case 14:
			theme = "com.rambooster.theme.orange_stroke";
			break;

		default:
			break;
		}
		// The null check is what makes out-of-range positions do nothing.
		if (theme != null)
			setTheme(theme, context);

	}

	/**
	 * Notification counterpart of setItemTheme for positions 0 to 3. Any other position is
	 * ignored.
	 */
	public static void setItemThemeNotification(int which, Context context) {
		String theme = null;
		switch (which) {
		case 0:
			theme = "com.rambooster.theme.default.notification";
			break;
		case 1:
			theme = "com.rambooster.theme.default.notification.color";
			break;
		case 2:
			theme = "com.rambooster.theme.default.notification.transparency";
			break;

		case 3:
			theme = "3";
			break;
		default:
			break;
		}
		if (theme != null)
			setThemeNotificatiton(theme, context);

	}

	/**
	 * The key is written before the service is started with the update action, so a getImage call
	 * made for that update already returns the new set.
	 */
	private static void setTheme(String key, Context context) {
		PrefUtils.setString(context, "com.rambooster.theme.key", key);
		SystemViewService.startSystemViewService(context, "com.mivavan.rambooster.update_view");
	}

	/**
	 * Only the preference is written and no service is started. The new icon appears the next time
	 * getImageSmartNotifi is called.
	 */
	private static void setThemeNotificatiton(String key, Context context) {
		PrefUtils.setString(context, "com.rambooster.theme.key.notification", key);
	}

	/**
	 * Inverse of setItemTheme: it gives the picker position for a saved key, usable as the
	 * preselected row. It returns -1 for an unknown key; blue_new maps to 2 even though getEntry
	 * shows it with the simple-blue label.
	 */
	public static int setViewIcon(String key) {
		int id;
		if (key.equals("com.rambooster.theme.default"))
			id = 0;
		else if (key.equals("com.rambooster.theme.style_circle"))
			id = 1;
		else if (key.equals("com.rambooster.theme.blue_new"))
			id = 2;
		else if (key.equals("com.rambooster.theme.bone_blue"))
			id = 3;
		else if (key.equals("com.rambooster.theme.bone_green"))
			id = 4;
		else if (key.equals("com.rambooster.theme.capsule_red"))
			id = 5;
		else if (key.equals("com.rambooster.theme.normal_green"))
			id = 6;
		else if (key.equals("com.rambooster.theme.normal_blue"))
			id = 7;
		else if (key.equals("com.rambooster.theme.outline_blue"))
			id = 8;
		else if (key.equals("com.rambooster.theme.outline_green"))
			id = 9;
		else if (key.equals("com.rambooster.theme.simple_white"))
			id = 10;
		else if (key.equals("com.rambooster.theme.3d_blue"))
			id = 11;
		else if (key.equals("com.rambooster.theme.3d_green"))
			id = 12;
		else if (key.equals("com.rambooster.theme.3d_red"))
			id = 13;
		else if (key.equals("com.rambooster.theme.orange_stroke"))
			id = 14;
		else
			id = -1;
		return id;
	}

	/**
	 * Inverse of setItemThemeNotification, returning -1 for unknown keys. getImageSmartNotifi
	 * switches on this value, so the numbers here must match its cases.
	 */
	public static int setViewIconNotification(String key) {
		int id;
		if (key.equals("com.rambooster.theme.default.notification"))
			id = 0;
		else if (key.equals("com.rambooster.theme.default.notification.color"))
			id = 1;
		else if (key.equals("com.rambooster.theme.default.notification.transparency"))
			id = 2;
		else if (key.equals("com.rambooster.theme.default.notification.transparency"))
			id = 2;
		else if (key.equals("3"))
			id = 3;
		else
			id = -1;
		return id;
	}
}
