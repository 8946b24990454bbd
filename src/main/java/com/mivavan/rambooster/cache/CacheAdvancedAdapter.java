/*
 * Fills an expandable list of cache groups, one row per GroupItem and one child row per FileEntry.
 * Group rows show name, size, a loading spinner and a checkbox; child rows show name, icon and
 * size, plus a checkbox when the entry is selectable. Checkboxes and size labels share the
 * inherited onClickListener, and each view is tagged with its group or entry so the listener can
 * tell which item was hit. checkAll reverses the combined check state of the groups, using
 * getCheckAll.
 */
package com.mivavan.rambooster.cache;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivavan.rambooster.storage.FileEntry;
import com.mivavan.rambooster.storage.GroupItem;
import com.mivavan.rambooster.storage.StorageAdapter;
import com.belrolia.ramboosterpro.R;

import java.util.ArrayList;

public class CacheAdvancedAdapter extends StorageAdapter {

	public CacheAdvancedAdapter(Context context, ArrayList<GroupItem> data) {
		super(context, data);
	}

	/**
	 * The combined state is read once before the loop: if every group is checked, all are
	 * unchecked, otherwise all are checked; with 3 groups and 2 checked, for example, all 3 become
	 * checked. Each group must hold at least one item, because get(0) is read for every group, and
	 * that first item goes to addListCheck in both directions.
	 */
	public void checkAll() {
		if (!getGroups().isEmpty()) {
			boolean allChecked = getCheckAll();
			for (GroupItem g : getGroups()) {
				g.ischeck = !allChecked;
				FileEntry cacheData = g.items.get(0);
				if (cacheData != null) {
					addListCheck(cacheData);
				}
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * An empty group list counts as not all checked.
	 */
	public boolean getCheckAll() {
		if (!getGroups().isEmpty()) {
			for (GroupItem g : getGroups()) {
				if (!g.ischeck) {
					return false;
				}
			}
			return true;
		}
		return false;

	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ViewChild viewChild = null;

		// A new child row builds its ViewChild holder and stores it as the row tag; a recycled row
		// reads it back.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.child_row, null);
			viewChild = new ViewChild(convertView);
			convertView.setTag(viewChild);
		} else {
			viewChild = (ViewChild) convertView.getTag();
		}
		FileEntry cache = getChild(groupPosition, childPosition);
		if (cache != null) {
			viewChild.text_name.setText(cache.name);
			viewChild.icon.setImageDrawable(cache.cachedIcon);
			viewChild.text_detail.setText(Formatter.formatFileSize(mContext,
					cache.size));
			// Non-selectable entries hide the checkbox and drop a reused row's detail click listener.
			if (cache.selectable) {
				viewChild.check.setVisibility(View.VISIBLE);
				viewChild.check.setChecked(cache.selected);
				viewChild.check.setOnClickListener(onClickListener);
				viewChild.text_detail.setOnClickListener(onClickListener);
				// The tags carry the entry, so the shared listener knows which child was tapped.
				viewChild.check.setTag(cache);
				viewChild.text_detail.setTag(cache);
			} else {
				viewChild.check.setVisibility(View.GONE);
				viewChild.text_detail.setOnClickListener(null);
				viewChild.text_detail.setClickable(false);
			}
		}
		return convertView;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupHolder holder = null;
		// GroupHolder's constructor sets the row tag itself, so the recycled branch can read it
		// back.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.group_row_cache, null);
			holder = new GroupHolder(convertView);
		} else {
			holder = (GroupHolder) convertView.getTag();
		}
		GroupItem pItem = getGroup(groupPosition);
		if (pItem != null) {
			holder.textname.setText(pItem.name);
			holder.textsize.setText(Formatter.formatFileSize(mContext,
					pItem.size));
			// INVISIBLE rather than GONE keeps the spinner's space, so the row layout does not
			// shift while loading.
			holder.progress.setVisibility(pItem.loading ? View.VISIBLE
					: View.INVISIBLE);
			// State and listeners are set on every bind, so a recycled row shows the current
			// group.
			holder.check.setChecked(pItem.ischeck);
			holder.check.setOnClickListener(onClickListener);
			holder.check.setTag(pItem);

			holder.textsize.setOnClickListener(onClickListener);
			holder.textsize.setTag(pItem);
			Drawable icon = pItem.getIcon();
			if (icon != null) {
				holder.icon.setImageDrawable(icon);
			} else {
				// Groups without an icon get the default app image, which also clears an icon left
				// on a recycled row.
				holder.icon.setImageResource(R.drawable.app);
			}
		}
		return convertView;
	}

	class GroupHolder {
		TextView textname;
		ProgressBar progress;
		TextView textsize;
		ImageView icon;
		CheckBox check;

		public GroupHolder(View view) {
			textname = (TextView) view.findViewById(R.id.tvGroup);
			progress = (ProgressBar) view.findViewById(R.id.loading_file);
			textsize = (TextView) view.findViewById(R.id.size);
			icon = (ImageView) view.findViewById(R.id.icon_group);
			check = (CheckBox) view.findViewById(R.id.check_group);
			view.setTag(this);
		}
	}

	class ViewChild {
		ImageView icon;
		TextView text_name;
		TextView text_detail;
		CheckBox check;

		public ViewChild(View view) {
			icon = (ImageView) view.findViewById(R.id.imchild);
			text_name = (TextView) view.findViewById(R.id.name);
			text_detail = (TextView) view.findViewById(R.id.detail);
			check = (CheckBox) view.findViewById(R.id.check);
		}
	}
}
