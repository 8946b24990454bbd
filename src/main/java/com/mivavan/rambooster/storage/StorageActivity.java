/*
 * Scans every volume on a background ScanTask, sorts what it finds into GroupItem lists and shows
 * them through GroupAdapter, which reads mGroups directly. Ticks live on the FileEntry objects
 * themselves. Row and group boxes flip them, getSelected() gathers them and updateButton() shows
 * their total on the clear button. DeleteTask deletes on a worker thread, then prunes each entry
 * whose path is gone and any group it leaves empty.
 */
package com.mivavan.rambooster.storage;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.rambooster.appman.AppManager;
import com.mivavan.rambooster.dialog.BaseDialogFragment;
import com.mivavan.rambooster.dialog.DialogClearAlbum;
import com.mivavan.rambooster.dialog.DialogClearFile;
import com.mivavan.rambooster.event.EventAction;
import com.mivavan.rambooster.util.FileUtil;
import com.mivavan.rambooster.util.PackageUtil;
import com.mivavan.rambooster.util.StorageUtil;
import com.mivavan.util.AsyncTaskCompat;
import com.belrolia.ramboosterpro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Storage analysis: the files of every volume in groups (GroupItem types 0 temporary files,
 * 1 orphan files, 2 big files, 3 big folders, 4 other places to clean). Ticked entries are
 * deleted after DialogClearFile, or DialogClearAlbum when only folders are ticked.
 */
public class StorageActivity extends BasePermissonStoreActivity implements
		View.OnClickListener, ExpandableListView.OnChildClickListener {

	/** Same limit as the Optimize scan's big files. */
	static final long BIG_FILE = 10 * 1024 * 1024;
	/**
	 * A top-level folder whose walked total reaches 100 MB (>=) becomes a big folder, while a big
	 * file must be strictly larger than BIG_FILE.
	 */
	static final long BIG_FOLDER = 100 * 1024 * 1024;

	/**
	 * Shared with mAdapter by reference. It is replaced or pruned only in the onPostExecute of
	 * ScanTask and DeleteTask, on the UI thread.
	 */
	private final ArrayList<GroupItem> mGroups = new ArrayList<GroupItem>();
	private GroupAdapter mAdapter;
	private ExpandableListView mListView;
	private Button mClear;
	private View mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_storage);
		setTitle(R.string.storage);
		mListView = (ExpandableListView) findViewById(R.id.expandlv_storage);
		mProgress = findViewById(R.id.progress_loadding);
		mClear = (Button) findViewById(R.id.action_clear_all);
		mClear.setOnClickListener(this);
		mAdapter = new GroupAdapter();
		mAdapter.setOnClickListener(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnChildClickListener(this);
		if (checkPermission()) {
			scan();
		}
	}

	@Override
	protected void doActionAfterRequestPrmisson() {
		scan();
	}

	private void scan() {
		// The progress view stays until ScanTask.onPostExecute hides it.
		mProgress.setVisibility(View.VISIBLE);
		new ScanTask().executeParalel();
	}

	class ScanTask extends AsyncTaskCompat<Void, Void, ArrayList<GroupItem>> {

		/**
		 * Created at the start of doInBackground, so scanAndroidFolder and scanFile may only run
		 * after that point.
		 */
		private GroupItem temporary, orphan, bigFiles, bigFolders;

		@Override
		protected ArrayList<GroupItem> doInBackground(Void... params) {
			temporary = new GroupItem(getString(R.string.temporary_files), 0);
			orphan = new GroupItem(getString(R.string.orphan_files), 1);
			bigFiles = new GroupItem(getString(R.string.big_files), 2);
			bigFolders = new GroupItem(getString(R.string.big_folders), 3);
			GroupItem other = new GroupItem(getString(R.string.other_files), 4);
			for (StorageInfo info : StorageUtil.getStorageInformation(StorageActivity.this)) {
				File root = new File(info.path);
				// Android/data is checked only for orphan folders. The loop below skips the whole
				// Android folder, so nothing under it counts as temporary, big file or big folder.
				scanAndroidFolder(new File(root, "Android/data"));
				File[] list = root.listFiles();
				if (list == null)
					continue;
				for (File file : list) {
					if ("Android".equals(file.getName()))
						continue;
					// Walking each top-level item also fills the temporary and big-file groups.
					// Only folders can become big folders: a 150 MB folder is added here, while a
					// 150 MB file at the root lands only in big files.
					long size = scanFile(file, 0);
					if (file.isDirectory() && size >= BIG_FOLDER) {
						FileEntry entry = FileEntry.fromNoSize(file);
						entry.size = size;
						bigFolders.addItem(entry);
					}
				}
			}
			// Kinds 2, 3 and 4 match the cases onChildClick handles for entries that are not
			// selectable.
			other.addItem(FileEntry.special(StorageActivity.this, 2));
			other.addItem(FileEntry.special(StorageActivity.this, 3));
			other.addItem(FileEntry.special(StorageActivity.this, 4));
			ArrayList<GroupItem> groups = new ArrayList<GroupItem>();
			for (GroupItem group : new GroupItem[] { temporary, orphan, bigFiles, bigFolders, other }) {
				// Empty groups are dropped, so a group's index in mGroups need not equal its type.
				if (!group.items.isEmpty()) {
					Collections.sort(group.items);
					groups.add(group);
				}
			}
			return groups;
		}

		/**
		 * Data folders of packages that are no longer installed.
		 */
		private void scanAndroidFolder(File data) {
			File[] list = data.listFiles();
			if (list == null)
				return;
			for (File file : list) {
				// Plain files in Android/data are ignored. Folders are checked against installed
				// packages by folder name.
				if (file.isDirectory() && PackageUtil.getApplicationInfo(StorageActivity.this, file.getName()) == null)
					orphan.addItem(FileEntry.from(file));
			}
		}

		/**
		 * Sorts the files below into the temporary and big groups and returns their total size;
		 * stops 15 levels down.
		 */
		private long scanFile(File file, int level) {
			if (file.isFile()) {
				String ext = StorageUtil.getFileExtension(file);
				// The extension test comes first, so a 12 MB .log file counts as temporary, not
				// big. Its length still adds to its folder's total.
				if ("tmp".equals(ext) || "log".equals(ext)) {
					temporary.addItem(FileEntry.from(file));
				} else if (file.length() > BIG_FILE) {
					bigFiles.addItem(FileEntry.from(file));
				}
				return file.length();
			}
			long size = 0;
			File[] list = file.listFiles();
			// A folder at depth 15, or one whose list is null, adds 0. Files below that depth are
			// neither grouped nor counted.
			if (list != null && level < 15) {
				for (File child : list) {
					size += scanFile(child, level + 1);
				}
			}
			return size;
		}

		@Override
		protected void onPostExecute(ArrayList<GroupItem> groups) {
			// Replaced in place, because GroupAdapter holds this same list.
			mGroups.clear();
			mGroups.addAll(groups);
			mProgress.setVisibility(View.GONE);
			mAdapter.notifyDataSetChanged();
			updateButton();
		}
	}

	private ArrayList<FileEntry> getSelected() {
		ArrayList<FileEntry> list = new ArrayList<FileEntry>();
		for (GroupItem group : mGroups) {
			for (FileEntry entry : group.items) {
				if (entry.selected)
					list.add(entry);
			}
		}
		return list;
	}

	/**
	 * Sums the ticked sizes. For example, ticks of 3 MB and 12 MB put about 15 MB after the clear
	 * label.
	 */
	private void updateButton() {
		long size = 0;
		for (FileEntry entry : getSelected()) {
			size += entry.size;
		}
		// The font tag lets Html.fromHtml colour the size apart from the label text.
		mClear.setText(Html.fromHtml(getString(R.string.clear_junk) + " "
				+ String.format("<font color=\"#de000000\">%s</font>", Formatter.formatFileSize(this, size))));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.action_clear_all) {
			final ArrayList<FileEntry> selected = getSelected();
			if (selected.isEmpty()) {
				Toast.makeText(this, R.string.check_empty, Toast.LENGTH_SHORT).show();
				return;
			}
			BaseDialogFragment.Callback callback = new BaseDialogFragment.Callback() {
				@Override
				public void runCallback() {
					// Deletion runs on a worker task started from the dialog's callback.
					new DeleteTask(selected).executeParalel();
				}
			};
			// True only when every ticked entry is a folder; the empty case has already returned.
			// Two big folders pick DialogClearAlbum, while a folder plus a file picks
			// DialogClearFile.
			boolean folders = true;
			for (FileEntry entry : selected) {
				folders &= !entry.isFile;
			}
			if (folders) {
				DialogClearAlbum.show(getSupportFragmentManager(), selected, callback,
						getString(R.string.big_folders));
			} else {
				DialogClearFile.show(getSupportFragmentManager(), selected, callback);
			}
		} else if (v.getId() == R.id.check) {
			// Flips one entry's tick and leaves the group's box as it was.
			mAdapter.addListCheck((FileEntry) v.getTag());
			mAdapter.notifyDataSetChanged();
			updateButton();
		} else if (v.getId() == R.id.check_group) {
			GroupItem group = (GroupItem) v.getTag();
			// The group box sets every selectable entry to the group's new state, overriding
			// single ticks. A group with two of five ticked becomes all five or none.
			group.ischeck = !group.ischeck;
			for (FileEntry entry : group.items) {
				if (entry.selectable)
					entry.selected = group.ischeck;
			}
			mAdapter.notifyDataSetChanged();
			updateButton();
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
			int childPosition, long id) {
		FileEntry entry = mAdapter.getChild(groupPosition, childPosition);
		// Entries that can't be ticked stand for actions chosen by type. Any other type does
		// nothing, and the click is still consumed.
		if (!entry.selectable) {
			switch (entry.type) {
				case 2:
					new EventAction(0).actionExcute(this);
					break;
				case 3:
					startActivity(new Intent(this, AppManager.class));
					break;
				case 4:
					new EventAction(12).actionExcute(this);
					break;
			}
		} else if (entry.isFile) {
			FileUtil.openFile(entry, this);
		} else {
			startActivity(new Intent(this, BrowserActivity.class)
					.putExtra("path", entry.path.getAbsolutePath()).putExtra("mode", 1));
		}
		return true;
	}

	class DeleteTask extends AsyncTaskCompat<Void, FileEntry, Void> {
		private final ArrayList<FileEntry> mToDelete;
		private ProgressDialog mDialog = new ProgressDialog(StorageActivity.this);

		DeleteTask(ArrayList<FileEntry> toDelete) {
			mToDelete = toDelete;
		}

		@Override
		protected void onPreExecute() {
			// Not cancelable, so the dialog stays until onPostExecute dismisses it.
			mDialog.setCancelable(false);
			mDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			for (FileEntry entry : mToDelete) {
				// Progress is published only for successful deletions, so the message names the
				// last entry removed. Failures pass without a message.
				if (StorageUtil.delete(entry.path))
					publishProgress(entry);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(FileEntry... values) {
			mDialog.setMessage(getString(R.string.deleteing, values[0].name));
		}

		@Override
		protected void onPostExecute(Void result) {
			// Entries inside a deleted folder are gone too, in whatever group they stand.
			for (int i = mGroups.size() - 1; i >= 0; i--) {
				GroupItem group = mGroups.get(i);
				boolean removed = false;
				// Iterates over a copy, because removeItem changes group.items during the loop.
				for (FileEntry item : new ArrayList<FileEntry>(group.items)) {
					// Entries without a path are kept, and so is any file still present, such as
					// one whose deletion failed.
					if (item.path != null && !item.path.exists()) {
						group.removeItem(item);
						removed = true;
					}
				}
				// A group is dropped only if this pass emptied it.
				if (removed && group.items.isEmpty())
					mGroups.remove(i);
			}
			mAdapter.notifyDataSetChanged();
			if (mDialog.isShowing())
				mDialog.dismiss();
			updateButton();
		}
	}

	class GroupAdapter extends StorageAdapter {

		GroupAdapter() {
			super(StorageActivity.this, mGroups);
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(mContext).inflate(R.layout.group_row_cache, parent, false);
			GroupItem group = getGroup(groupPosition);
			((TextView) convertView.findViewById(R.id.tvGroup)).setText(group.name);
			TextView size = (TextView) convertView.findViewById(R.id.size);
			// Group 4 holds actions rather than files, so it shows no size and no group box.
			size.setText(group.type == 4 ? "" : Formatter.formatFileSize(mContext, group.size));
			((ProgressBar) convertView.findViewById(R.id.loading_file)).setVisibility(View.INVISIBLE);
			((ImageView) convertView.findViewById(R.id.icon_group)).setImageResource(group.getResourceImage());
			CheckBox check = (CheckBox) convertView.findViewById(R.id.check_group);
			check.setVisibility(group.type == 4 ? View.GONE : View.VISIBLE);
			check.setChecked(group.ischeck);
			check.setTag(group);
			check.setOnClickListener(onClickListener);
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(mContext).inflate(R.layout.child_row, parent, false);
			FileEntry entry = getChild(groupPosition, childPosition);
			entry.loadInfo(mContext);
			((ImageView) convertView.findViewById(R.id.imchild)).setImageDrawable(entry.cachedIcon);
			((TextView) convertView.findViewById(R.id.name)).setText(entry.name);
			TextView detail = (TextView) convertView.findViewById(R.id.detail);
			detail.setText(entry.showSize ? Formatter.formatFileSize(mContext, entry.size)
					: "");
			// The parent folder is appended only for entries that show a size, after two spaces.
			if (entry.path != null && !TextUtils.isEmpty(entry.path.getParent()) && entry.showSize)
				detail.setText(detail.getText() + "  " + entry.path.getParent());
			CheckBox check = (CheckBox) convertView.findViewById(R.id.check);
			// Unselectable entries get no box, so only onChildClick acts on them.
			check.setVisibility(entry.selectable ? View.VISIBLE : View.GONE);
			check.setChecked(entry.selected);
			check.setTag(entry);
			// Clicks go to the listener set on the adapter; StorageActivity.onClick tells row
			// boxes from group boxes by view id.
			check.setOnClickListener(onClickListener);
			return convertView;
		}
	}
}
