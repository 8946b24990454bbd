/*
 * Lists WidgetTheme choices, each with a name, a preview image and a radio button. The button is
 * checked for the theme currently stored for one folder. Each bind reads that folder's theme key
 * from DbAction, so the checked state follows the database rather than any selection held in the
 * adapter. After the folder row is updated, notifyDataSetChanged refreshes the buttons. Cells are
 * recycled through a ViewHolder kept in each view's tag.
 */
package com.belrolia.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.belrolia.db.DbAction;
import com.belrolia.librarywidget.R;
import com.belrolia.model.WidgetTheme;

import java.util.List;

public class ThemeToggleAdapter extends ArrayAdapter<WidgetTheme> {
	
	private LayoutInflater mLayoutInflater;
	ViewHolder holder;
	/**
	 * Folder id handed to DbAction.getKeyThemeCurrent to find which theme is selected.
	 */
	private int key_parent;
	public ThemeToggleAdapter(Context context, List<WidgetTheme> widgetThemes,int key_parent) {
		super(context, 0, widgetThemes);
		mLayoutInflater = LayoutInflater.from(context);
		this.key_parent=key_parent;
	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.item_theme_widget_option, null);
			this.holder = new ViewHolder(convertView);
		} else {
			this.holder = (ViewHolder) convertView.getTag();
		}

		holder.bind(getItem(position));
		return holder.mViews;
	}

	class ViewHolder {
		View mViews;
		TextView tv_NameTheme_ThemeFragment;
		ImageView iv_Theme_ThemeFragment;
		RadioButton rb_ThemeFragment;

		public ViewHolder(View mViews) {
			this.mViews = mViews;
			this.iv_Theme_ThemeFragment = (ImageView) this.mViews
					.findViewById(R.id.iv_ItemStyle_ThemeFragment);
			this.tv_NameTheme_ThemeFragment = (TextView) this.mViews
					.findViewById(R.id.tv_NameTheme_ThemeFragment);
			this.rb_ThemeFragment = (RadioButton) this.mViews
					.findViewById(R.id.rb_ThemeFragment);
			this.mViews.setTag(this);
		}

		public void bind(WidgetTheme widgetTheme) {
			// Obtains the shared DbAction; the first call anywhere opens the database.
			DbAction db_intance = DbAction.getInstance(getContext());
			this.tv_NameTheme_ThemeFragment.setText(widgetTheme.name_theme);
			this.iv_Theme_ThemeFragment.setImageResource(widgetTheme.prototype);
			// Queried once for every bound row. It yields -1 when the folder has no row, so only a
			// theme keyed -1 could match, and 0 when the query throws.
			int keyCurrent=db_intance.getKeyThemeCurrent(key_parent);
			this.rb_ThemeFragment.setChecked(keyCurrent==widgetTheme.mKeyTheme);
		}
	}

}
