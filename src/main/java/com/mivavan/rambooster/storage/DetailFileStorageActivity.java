/*
 * Lists a fixed set of entries handed in by the caller and keeps the activity result in step with
 * it. setResultList() runs once at start and again after each deletion, so the result carries the
 * entries still present. FileAdapter, also used by BrowserActivity, wraps mEntries directly, so
 * removals show once the adapter is notified. Folders open in BrowserActivity rather than in
 * place.
 */
package com.mivavan.rambooster.storage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.rambooster.dialog.BaseDialogFragment;
import com.mivavan.rambooster.dialog.DialogClearFile;
import com.mivavan.rambooster.util.FileUtil;
import com.mivavan.rambooster.util.StorageUtil;
import com.belrolia.ramboosterpro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The orphan files (extra_show_list_file_entry 0) or big files (2) found by Optimize, passed in
 * FILE_ENTRY_ARRAY: ticked entries are deleted after DialogClearFile, and the entries left go back
 * to the caller under FILE_ENTRY_ARRAY.
 */
public class DetailFileStorageActivity extends BasePermissonStoreActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	public static final String EXTRA_SHOW_LIST_FILE_ENTRY = "extra_show_list_file_entry";
	public static final String FILE_ENTRY_ARRAY = "FILE_ENTRY_ARRAY";

	private ArrayList<FileEntry> mEntries;
	private FileAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_list);
		// Only the value 2 picks the big files title. 0, a missing extra or any other value shows
		// orphan files.
		setTitle(getIntent().getIntExtra(EXTRA_SHOW_LIST_FILE_ENTRY, 0) == 2 ? R.string.big_files
				: R.string.orphan_files);
		mEntries = getIntent().getParcelableArrayListExtra(FILE_ENTRY_ARRAY);
		// A missing extra gives an empty list rather than null, so the adapter and the result
		// still work.
		if (mEntries == null)
			mEntries = new ArrayList<FileEntry>();
		ListView listView = (ListView) findViewById(R.id.list);
		mAdapter = new FileAdapter(this, mEntries);
		listView.setAdapter(mAdapter);
		listView.setEmptyView(findViewById(R.id.empty));
		listView.setOnItemClickListener(this);
		((Button) findViewById(R.id.action_clear_all)).setOnClickListener(this);
		// Set at once, so leaving without deleting anything still returns RESULT_OK with the
		// unchanged list.
		setResultList();
	}

	private void setResultList() {
		setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(FILE_ENTRY_ARRAY, mEntries));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FileEntry entry = mEntries.get(position);
		if (entry.isFile) {
			FileUtil.openFile(entry, this);
		} else {
			startActivity(new Intent(this, BrowserActivity.class)
					.putExtra("path", entry.path.getAbsolutePath()).putExtra("mode", 1));
		}
	}

	@Override
	public void onClick(View v) {
		final ArrayList<FileEntry> selected = mAdapter.getSelected();
		if (selected.isEmpty()) {
			Toast.makeText(this, R.string.check_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		DialogClearFile.show(getSupportFragmentManager(), selected, new BaseDialogFragment.Callback() {
			@Override
			public void runCallback() {
				for (FileEntry entry : selected) {
					// Only entries whose deletion succeeded leave the list. Failed ones stay
					// visible and are returned to the caller.
					if (StorageUtil.delete(entry.path))
						mEntries.remove(entry);
				}
				mAdapter.notifyDataSetChanged();
				setResultList();
			}
		});
	}

	/** The ticked file list, shared with BrowserActivity: a tap on a row's box ticks its entry. */
	static class FileAdapter extends ArrayAdapter<FileEntry> implements View.OnClickListener {

		FileAdapter(Context context, List<FileEntry> entries) {
			// Resource 0 is never inflated, because getView builds every row itself.
			super(context, 0, entries);
		}

		/**
		 * Walks every item, not only the visible rows, so ticks made before scrolling are kept.
		 * For example, ticks on items 0 and 5 of 8 give a two-entry list in list order.
		 */
		ArrayList<FileEntry> getSelected() {
			ArrayList<FileEntry> selected = new ArrayList<FileEntry>();
			for (int i = 0; i < getCount(); i++) {
				if (getItem(i).selected)
					selected.add(getItem(i));
			}
			return selected;
		}

		@Override
		public void onClick(View v) {
			// getView sets the tag to the entry the row currently shows, so a recycled box toggles
			// the right entry.
			FileEntry entry = (FileEntry) v.getTag();
			entry.selected = !entry.selected;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.child_row, parent, false);
			FileEntry entry = getItem(position);
			// loadInfo is called on every bind, before cachedIcon, name and size are read.
			entry.loadInfo(getContext());
			((ImageView) convertView.findViewById(R.id.imchild)).setImageDrawable(entry.cachedIcon);
			((TextView) convertView.findViewById(R.id.name)).setText(entry.name);
			((TextView) convertView.findViewById(R.id.detail)).setText(Formatter
					.formatFileSize(getContext(), entry.size));
			CheckBox check = (CheckBox) convertView.findViewById(R.id.check);
			// setChecked does not fire the click listener, so restoring a recycled box never
			// toggles its entry.
			check.setChecked(entry.selected);
			check.setTag(entry);
			check.setOnClickListener(this);
			return convertView;
		}
	}
}
