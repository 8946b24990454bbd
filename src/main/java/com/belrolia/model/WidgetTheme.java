/*
 * Holds a widget theme's name, drawables and enable/disable colours. The two-argument constructor
 * looks up a style by index in list_theme_widget, applies it to the context, and reads six
 * attributes. If any step fails, the field defaults stay. getDrawableIcon needs the context from
 * that constructor, since the no-argument constructor leaves it unset.
 */
package com.belrolia.model;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import com.belrolia.librarywidget.R;

public class WidgetTheme {

	public String name_theme = "light";
	public int prototype = R.drawable.prototype_light_small;
	public int bg_main = R.drawable.bg_widget_dark;
	public int bg_action = R.drawable.bg_action_dark;
	public int color_enable = Color.BLACK;
	public int color_disable = Color.WHITE;
	public int mKeyTheme;
	
	public Context context;
	
	public WidgetTheme(){}
	
	public WidgetTheme(Context context, int keyTheme){
		Resources.Theme themes = context.getTheme();
		this.mKeyTheme = keyTheme;
		this.context = context;
		try{
			// getThemeResId reads this.context, so the context must be assigned before this call.
			int id_theme = getThemeResId(keyTheme);
			this.context.setTheme(id_theme);
			themes.applyStyle(id_theme, true);
			// The TypedArray indices 0 to 5 used below follow this attribute order. Reordering one
			// side without the other mixes up the values.
			TypedArray typeArray = themes.obtainStyledAttributes(new int[]{
					R.attr.name_theme,
					R.attr.prototype,
					R.attr.bg_widget,
					R.attr.bg_action,
					R.attr.color_enable,
					R.attr.color_disable
			});
			this.name_theme = context.getString(typeArray.getResourceId(0, R.string.theme_light));
			prototype =  typeArray.getResourceId(1, R.drawable.prototype_light_small);
			bg_main = typeArray.getResourceId(2, R.drawable.bg_widget_dark);
			bg_action = typeArray.getResourceId(3, R.drawable.bg_action_dark);
			color_enable = typeArray.getColor(4, Color.BLACK);
			color_disable = typeArray.getColor(5, Color.WHITE);
			typeArray.recycle();
		}catch (Throwable e){
		}
	}
	
	public int getColorFilter(boolean enable){
		return (enable ? color_enable : color_disable);
	}
	
	public Drawable getDrawableIcon(int id, boolean isActive){
		// mutate gives this drawable its own state, so the colour filter does not tint other
		// drawables loaded from the same resource.
		Drawable drawable = context.getResources().getDrawable(id).mutate();
		drawable.setColorFilter((isActive ? color_enable : color_disable), PorterDuff.Mode.SRC_ATOP);
		return drawable;
	}
	public int getThemeResId(int keyTheme){
		int id_theme = R.style.Theme_Widget_dark;
		try{
			TypedArray typeArray = context.getResources().obtainTypedArray(R.array.list_theme_widget);
			// keyTheme indexes list_theme_widget. An entry with no resource yields 0. An exception
			// keeps the dark style default.
			id_theme = typeArray.getResourceId(keyTheme, 0);
			typeArray.recycle();
		}catch(Throwable e){
		}
		return id_theme;
	}
}
