/*
 * AppRunningAdapter variant for the whitelist screen. It uses the list_item_whitelist layout and
 * shares the parent's icon cache. Both the marker and the checkbox come from each AppDetail's
 * isCheck flag, not from the parent's mWhiteList or listCheck. It declares its own ViewHolder with
 * no memory size or info view.
 */
package com.mivavan.rambooster.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivavan.rambooster.model.AppDetail;
import com.belrolia.ramboosterpro.R;

import java.util.ArrayList;

public class WhitelistAdapter extends AppRunningAdapter {

	public WhitelistAdapter(Context context, ArrayList<AppDetail> actions) {
		super(context, actions);
	}

	@Override
	public View getView(
			int position,
			View convertView,
			ViewGroup parent) {

		ViewHolder holder = null;

		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.list_item_whitelist,
					parent,
					false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Unlike the parent, there is no range check, so an invalid position fails here.
		AppDetail app = getItem(position);

		Drawable icon = mIconMap.get(app);
		if (icon != null) {
			holder.icon.setImageDrawable(icon);
		} else {
			icon = app.getIcon(context);
			holder.icon.setImageDrawable(icon);
			mIconMap.put(app, icon);
		}

		holder.text_name.setText(app.getLabel(context));

		// The marker and the checkbox both follow isCheck, so flipping the flag and calling
		// notifyDataSetChanged updates the row.
		if (app.isCheck) {
			holder.view_in_white_list.setVisibility(View.VISIBLE);
		} else {
			holder.view_in_white_list.setVisibility(View.GONE);
		}
		holder.checkbox.setChecked(app.isCheck);
		holder.checkbox.setTag(app);
		// The listener is set on every bind, so a listener set after rows exist still reaches
		// recycled rows.
		holder.checkbox.setOnClickListener(getOnclickListener());

		return convertView;
	}

	class ViewHolder {
		ImageView	icon;
		TextView	text_name;
		TextView	view_in_white_list;
		CheckBox	checkbox;

		public ViewHolder(View v) {
			icon = (ImageView) v.findViewById(R.id.imageViewRunning);
			text_name = (TextView) v.findViewById(R.id.name_app_running);
			view_in_white_list = (TextView) v.findViewById(R.id.viewWhiteList);
			checkbox = (CheckBox) v.findViewById(R.id.check);
			v.setTag(this);
		}
	}
}
