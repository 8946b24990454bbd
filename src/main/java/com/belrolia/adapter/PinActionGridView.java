/*
 * Adapts SettingToggleAction items into grid cells for choosing pinned actions. Each cell shows a
 * pin-style icon for the given WidgetTheme, the action's label, and a marker that is visible only
 * for pinned items. A new cell is inflated and tagged with its ViewHolder only when convertView is
 * null; otherwise the tag is reused. bind then fills in the item at the requested position.
 */
package com.belrolia.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrolia.librarywidget.R;
import com.belrolia.model.SettingToggleAction;
import com.belrolia.model.WidgetTheme;

import java.util.List;

public class PinActionGridView extends ArrayAdapter<SettingToggleAction> {
	/**
	 * Reassigned on each getView call, so it refers only to the cell bound last.
	 */
	ViewHolder holder;
	private LayoutInflater mLayoutInflater;
	WidgetTheme mWidgetTheme;

	public PinActionGridView(Context context,
			List<SettingToggleAction> settingToggleActions,
			WidgetTheme widgetTheme) {
		super(context, 0, settingToggleActions);
		this.mLayoutInflater = LayoutInflater.from(context);
		this.mWidgetTheme = widgetTheme;
	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = this.mLayoutInflater.inflate(
					R.layout.item_action_pin, null);
			this.holder = new ViewHolder(convertView);
		} else {
			this.holder = (ViewHolder) convertView.getTag();
		}
		this.holder.bind(getItem(position));
		return holder.mViews;
	}
	/**
	 * Only forwards to the base adapter, which redraws the grid so that changed pin values in the
	 * list show up.
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	class ViewHolder {
		View mViews;
		TextView tv_NameActionPin_WidgetOptionActivity;
		ImageView iv_ActionPin_WidgetOptionActivity, iv_isPin;

		public ViewHolder(View mViews) {
			this.mViews = mViews;
			this.iv_ActionPin_WidgetOptionActivity = (ImageView) this.mViews
					.findViewById(R.id.iv_actionPin_WidgetOptionActivity);
			this.iv_isPin = (ImageView) this.mViews
					.findViewById(R.id.iv_isPin);
			this.tv_NameActionPin_WidgetOptionActivity = (TextView) this.mViews
					.findViewById(R.id.tv_NameActionPin_WidgetOptionActivity);
			this.mViews.setTag(this);
		}

		@SuppressWarnings("deprecation")
		public void bind(SettingToggleAction action) {
			iv_ActionPin_WidgetOptionActivity.setImageDrawable(action
					.getDrawablePin(getContext(), mWidgetTheme));
			// A pin value of exactly 1 shows the marker; any other value hides it with INVISIBLE
			// rather than GONE, so the cell keeps its layout space and cells stay aligned.
			iv_isPin.setVisibility(action.getPin()==1?View.VISIBLE:View.INVISIBLE);
			tv_NameActionPin_WidgetOptionActivity.setText(action
					.getLabel(getContext()));
		}

	}
}
