/*
 * ArrayAdapter of EventAction rows with two kinds of row. An event with a negative key is drawn as
 * a title. Any other key gets an item row with an icon, a name, an optional detail line and a
 * checkbox. Tapping the checkbox toggles that event in mListChecks and redraws the list, and
 * getListcheck exposes the current selection. getView inflates a fresh view on every call, so
 * recycled views are never reused even when the layout would match.
 */
package com.mivavan.rambooster.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivavan.rambooster.event.EventAction;
import com.belrolia.ramboosterpro.R;

import java.util.ArrayList;

public class EventOptimizeAdapter extends ArrayAdapter<EventAction> {

	/**
	 * The reference is final, but its contents change on every checkbox tap.
	 */
	final protected ArrayList<EventAction> mListChecks = new ArrayList<EventAction>();
	protected LayoutInflater mInflater;

	public EventOptimizeAdapter(Context context, ArrayList<EventAction> data) {
		super(context, 0, data);
		mInflater = LayoutInflater.from(context);
	}

	private void addListcheck(EventAction event) {
		if (!mListChecks.contains(event))
			mListChecks.add(event);
		else
			mListChecks.remove(event);
	}

	@Override
	public void add(EventAction object) {
		// getPosition uses equals, so an event already present is not added again.
		if (!(getPosition(object) != -1))
			super.add(object);
	}

	public ArrayList<EventAction> getListcheck() {
		return mListChecks;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final EventAction event = getItem(position);
		// Negative keys mark section titles, which get only the title layout and a name.
		if (event.key < 0) {
			convertView = mInflater.inflate(R.layout.item_title_event_optimize, parent, false);
			ViewHolder holder = new ViewHolder(convertView);
			holder.text_name.setText(event.getTextAction(getContext()));
		} else {
			convertView = mInflater.inflate(R.layout.item_event_optimize, parent, false);
			ViewHolder holder = new ViewHolder(convertView);
			// Events with key 100 or more show no checkbox, so they cannot be selected. For
			// example, key 5 shows one and key 120 does not.
			holder.selected.setVisibility(event.key >= 100 ? View.GONE : View.VISIBLE);
			holder.icon.setImageResource(event.getIcon(getContext()));
			holder.text_name.setText(event.getTextAction(getContext()));
			String detail = event.getDetailAction(getContext());
			// A null or empty detail hides the detail line instead of showing a blank one.
			if (TextUtils.isEmpty(detail)) {
				holder.text_detail.setVisibility(View.GONE);
			} else {
				holder.text_detail.setVisibility(View.VISIBLE);
				holder.text_detail.setText(detail);
			}
			holder.selected.setChecked(getListcheck().contains(event));
			// A new listener is made on each bind so it captures this row's event; the redraw then
			// updates the checkbox from mListChecks.
			holder.selected.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addListcheck(event);
					EventOptimizeAdapter.this.notifyDataSetChanged();
				}
			});
		}
		return convertView;
	}

	class ViewHolder {
		ImageView icon;
		TextView text_name;
		TextView text_detail;
		CheckBox selected;

		public ViewHolder(View v) {
			icon = (ImageView) v.findViewById(R.id.image_event);
			text_name = (TextView) v.findViewById(R.id.name_event);
			text_detail = (TextView) v.findViewById(R.id.detail_event);
			selected = (CheckBox) v.findViewById(R.id.cb_select);
			v.setTag(this);
		}
	}
}
