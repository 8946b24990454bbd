/*
 * Shows one folder at a time in a ListView whose adapter wraps mEntries, so each move rewrites
 * that list through load() and then notifies the adapter. Taps on folders move mCurrent down and
 * back presses move it up, never above mRoot. The delete button removes the ticked entries and
 * then reloads. Nothing is listed until the storage permission check passes; the base class calls
 * doActionAfterRequestPrmisson once permission is granted.
 */
package com.mivavan.rambooster.storage;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.mivavan.rambooster.dialog.BaseDialogFragment;
import com.mivavan.rambooster.dialog.DialogClearFile;
import com.mivavan.rambooster.util.FileUtil;
import com.mivavan.rambooster.util.StorageUtil;
import com.belrolia.ramboosterpro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * File browser started on a folder (extra "path"): lists it, goes into sub-folders (back goes up
 * again, as far as the start folder), opens files and deletes the ticked entries after
 * DialogClearFile. Callers also pass "mode" and "view"; nothing here depends on them.
 */
public class BrowserActivity extends BasePermissonStoreActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * The folder given in the "path" extra, and the upper bound for back. The extra must be
	 * present, since new File(null) throws.
	 */
	private File mRoot;
	private File mCurrent;
	/**
	 * Backing list of mAdapter. load() refills it in place, so it must never be swapped for a new
	 * list.
	 */
	private final ArrayList<FileEntry> mEntries = new ArrayList<FileEntry>();
	private DetailFileStorageActivity.FileAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_list);
		mRoot = new File(getIntent().getStringExtra("path"));
		mCurrent = mRoot;
		ListView listView = (ListView) findViewById(R.id.list);
		mAdapter = new DetailFileStorageActivity.FileAdapter(this, mEntries);
		listView.setAdapter(mAdapter);
		listView.setEmptyView(findViewById(R.id.empty));
		listView.setOnItemClickListener(this);
		((Button) findViewById(R.id.action_clear_all)).setOnClickListener(this);
		// Without permission, listing waits for doActionAfterRequestPrmisson.
		if (checkPermission()) {
			load();
		}
	}

	@Override
	protected void doActionAfterRequestPrmisson() {
		load();
	}

	private void load() {
		setTitle(mCurrent.getName());
		mEntries.clear();
		// listFiles returns null for an unreadable folder or a plain file. The list then stays
		// empty and the empty view shows.
		File[] files = mCurrent.listFiles();
		if (files != null) {
			for (File file : files) {
				mEntries.add(FileEntry.from(file));
			}
		}
		Collections.sort(mEntries);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		// getParentFile is null at the file system root, so back also closes the screen there.
		if (!mCurrent.equals(mRoot) && mCurrent.getParentFile() != null) {
			mCurrent = mCurrent.getParentFile();
			load();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FileEntry entry = mEntries.get(position);
		if (entry.isFile) {
			FileUtil.openFile(entry, this);
		} else {
			mCurrent = entry.path;
			load();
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
				boolean deleted = true;
				for (FileEntry entry : selected) {
					// &= keeps deleted false once any entry fails, yet the loop still tries every
					// remaining entry.
					deleted &= StorageUtil.delete(entry.path);
				}
				if (!deleted)
					Toast.makeText(BrowserActivity.this, R.string.failed_to_delete_folder,
							Toast.LENGTH_SHORT).show();
				// RESULT_OK is set whether or not every deletion succeeded.
				setResult(RESULT_OK);
				load();
			}
		});
	}
}
