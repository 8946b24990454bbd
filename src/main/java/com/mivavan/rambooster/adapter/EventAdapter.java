/*
 * Shows a list of EventAction items, each row inflated from list_item_event with an icon and a
 * text that the action derives from the context. Rows are recycled through convertView, with a
 * ViewHolder kept in the view tag to skip repeated view lookups.
 */
package com.mivavan.rambooster.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivavan.rambooster.event.EventAction;
import com.belrolia.rambooster.R;

import java.util.ArrayList;

public class EventAdapter extends ArrayAdapter<EventAction> {

	protected LayoutInflater mInflater;

	public EventAdapter(Context context, ArrayList<EventAction> items) {
		// Resource id 0 is passed because getView inflates its own row layout instead of
		// ArrayAdapter's default one.
		super(context, 0, items);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A fresh row gets a holder stored in its tag; a recycled row reuses that holder, and only
		// its contents are rebound.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_event, parent,
					false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		EventAction event = getItem(position);
		holder.icon.setImageResource(event.getIcon(getContext()));
		holder.text_name.setText(event.getTextAction(getContext()));
		return convertView;
	}

	class ViewHolder {
		ImageView icon;
		TextView text_name;

		public ViewHolder(View convertView) {
			icon = (ImageView) convertView.findViewById(R.id.icon_event);
			text_name = (TextView) convertView.findViewById(R.id.name_event);
			convertView.setTag(this);
		}
	}
}
