/*
 * Exposes a list of GroupItem objects, each holding FileEntry children, to an ExpandableListView,
 * and leaves row drawing to subclasses. It keeps the caller's list rather than a copy, so the
 * owner edits that list and then calls notifyDataSetChanged. Clicks on row widgets go to the one
 * listener set through setOnClickListener.
 */
package com.mivavan.rambooster.storage;

import android.content.Context;
import android.view.View;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.ArrayList;

/**
 * Groups of file entries for an expandable list; a checked group stands for all its entries.
 * Subclasses draw the rows.
 */
public abstract class StorageAdapter extends BaseExpandableListAdapter {

	protected Context mContext;
	protected View.OnClickListener onClickListener;
	private final ArrayList<GroupItem> mGroups;

	public StorageAdapter(Context context, ArrayList<GroupItem> groups) {
		this.mContext = context;
		this.mGroups = groups;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		this.onClickListener = listener;
	}

	public ArrayList<GroupItem> getGroups() {
		return mGroups;
	}

	@Override
	public int getGroupCount() {
		return mGroups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mGroups.get(groupPosition).items.size();
	}

	@Override
	public GroupItem getGroup(int groupPosition) {
		return mGroups.get(groupPosition);
	}

	@Override
	public FileEntry getChild(int groupPosition, int childPosition) {
		return mGroups.get(groupPosition).items.get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions, which change when groups are removed, so hasStableIds reports
		// false.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Flips only the entry's own flag; the caller must notify the adapter to redraw.
	 */
	public void addListCheck(FileEntry entry) {
		entry.selected = !entry.selected;
	}

	/**
	 * The entries of the checked groups, each with position_group set to its group's index.
	 */
	public ArrayList<FileEntry> getGroupCheck() {
		ArrayList<FileEntry> list = new ArrayList<FileEntry>();
		for (int i = 0; i < mGroups.size(); i++) {
			GroupItem group = mGroups.get(i);
			if (group.ischeck) {
				for (FileEntry entry : group.items) {
					// position_group is overwritten on every call; an entry in the group at index
					// 2 gets 2.
					entry.position_group = i;
					list.add(entry);
				}
			}
		}
		return list;
	}

	/**
	 * Counts only the entries of checked groups, not single ticks. A checked group holding 4 MB
	 * and 6 MB entries gives 10 MB.
	 */
	public long getSizeClear() {
		long size = 0;
		for (FileEntry entry : getGroupCheck()) {
			size += entry.size;
		}
		return size;
	}

	/**
	 * Loads the group icons off the UI thread, then redraws the list.
	 */
	public void loadIconAsync(final ExpandableListView listView) {
		// The snapshot keeps the worker loop off mGroups, which the UI thread may change
		// meanwhile. The GroupItem objects themselves are still shared.
		final ArrayList<GroupItem> groups = new ArrayList<GroupItem>(mGroups);
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (GroupItem group : groups) {
					group.loadImage(mContext);
				}
				// notifyDataSetChanged must run on the UI thread, so it is posted through the list
				// view.
				listView.post(new Runnable() {
					@Override
					public void run() {
						notifyDataSetChanged();
					}
				});
			}
		}).start();
	}

}
