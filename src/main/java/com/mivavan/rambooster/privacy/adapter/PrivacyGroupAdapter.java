/*
 * Binds each PrivacyGroup in the list to an item_privacy_advisor row showing its name, how many
 * apps it holds and an icon. A ViewHolder is stored as the row's tag, so recycled rows skip the
 * view lookups. Icons come from a typed-array resource indexed by the group's index and are cached
 * on the group after the first bind.
 */
package com.mivavan.rambooster.privacy.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivavan.rambooster.privacy.model.PrivacyGroup;
import com.belrolia.ramboosterpro.R;

import java.util.ArrayList;

@SuppressLint("Recycle")
public class PrivacyGroupAdapter extends ArrayAdapter<PrivacyGroup> {

	private Activity mContext;
	private LayoutInflater mInflater;
	/**
	 * Obtained once in the constructor from iconsId and indexed by each group's index field.
	 */
	private TypedArray mIcons;
	private ArrayList<PrivacyGroup> data;

	public PrivacyGroupAdapter(Activity context, ArrayList<PrivacyGroup> data,
			int iconsId) {
		super(context, 0, data);
		this.mContext = context;
		this.mIcons = mContext.getResources().obtainTypedArray(iconsId);
		this.mInflater = LayoutInflater.from(context);
		this.data = data;
	}

	class ViewHolder {
		TextView mName;
		TextView mCount;
		ImageView mIcon;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_privacy_advisor, null);
			holder = new ViewHolder();
			holder.mName = (TextView) convertView.findViewById(R.id.text_name);
			holder.mCount = (TextView) convertView.findViewById(R.id.text_count);
			holder.mIcon = (ImageView) convertView.findViewById(R.id.image_icon);
			convertView.setTag(holder);
		} else {
			// A recycled row already carries the holder set when it was first inflated.
			holder = (ViewHolder) convertView.getTag();
		}
		final PrivacyGroup group = data.get(position);
		if (group != null) {
			holder.mName.setText(group.name);
			// The count is the size of appList, so a group holding 3 apps shows "3".
			holder.mCount.setText(Integer.toString(group.appList.size()));
			if (mIcons != null) {
				// The drawable is loaded once per group and then reused from the model object on
				// later binds or scrolls.
				if (group.iconGroup == null) {
					group.iconGroup = mIcons.getDrawable(group.index);
				}
				holder.mIcon.setImageDrawable(group.iconGroup);
			}
		}

		return convertView;
	}
}
