/*
 * Scans a storage path for folders, lists them as they are found, lets the user tick folders and
 * deletes the ticked ones in the background. onCreate registers the activity as an observer of
 * both a Scanner and a SortHelper and then starts the scan. Each FolderEntry found arrives in
 * update, is added, triggers a re-sort by app and, unless it is junk, is saved through PrefsUtil.
 * Ticking a checkbox or tapping a size keeps mFolderEntriesIsChecked and the byte total mSize in
 * step, and these drive the clean button, whose confirm dialog runs DeleteFiles.
 */
package com.mivavan.rambooster.junkscanner;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.mivavan.rambooster.BaseActivity;
import com.mivavan.rambooster.dialog.BaseDialogFragment;
import com.mivavan.rambooster.storage.BrowserActivity;
import com.mivavan.rambooster.util.StorageUtil;
import com.mivavan.util.AsyncTaskCompat;
import com.belrolia.ramboosterpro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class ActivityJunkScanner extends BaseActivity implements Observer,
		View.OnClickListener, AdapterView.OnItemClickListener {
	public static final String EXTRA_PATH = null;
	private String mPath;
	private Button mBtnClean;

	private ListView mFolderListView;
	private List<FolderEntry> mFolderEntries = new ArrayList<FolderEntry>();
	private FolderAdapter mFolderAdapter;
	private Scanner mScanner;
	private Context mContext = this;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run there whatever
	 * thread sends the notification.
	 */
	private Handler mUiHandler = new Handler();
	private SortHelper mSortHelper = new SortHelper();
	/**
	 * Sum in bytes of the sizes of the entries in mFolderEntriesIsChecked.
	 */
	private long mSize = 0;
	private List<FolderEntry> mFolderEntriesIsChecked = new ArrayList<FolderEntry>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_junk_scanner);
		mPath = getIntent().getStringExtra(EXTRA_PATH);
		// show actionbar
		setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.advanced);

		// Shows the scanned path as a white subtitle.
		setSubtitle(Html.fromHtml(String.format("<font color=\"#ffffff\">%s</font>", mPath)));


		mBtnClean = (Button) findViewById(R.id.btnClean);
		mBtnClean.setOnClickListener(this);

		mFolderListView = (ListView) findViewById(R.id.junkscanner_listview);
		mFolderAdapter = new FolderAdapter(mContext, R.layout.item_junkscanner,
				mFolderEntries, this);
		mFolderListView.setAdapter(mFolderAdapter);
		mFolderListView.setOnItemClickListener(this);

		// start scan folder junk
		mScanner = new Scanner(mContext);
		mScanner.addObserver(this);
		mSortHelper.addObserver(this);
		// Both observers are registered before the scan starts, so no early result is missed.
		mScanner.backGroundProcess(mPath);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_junkscanner, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.junscanner_sortAz) {
			mSortHelper.sortAz(mFolderEntries);
		} else if (id == R.id.junscanner_sortSize) {
			mSortHelper.sortSize(mFolderEntries);
		} else if (id == R.id.junscanner_sortApp) {
			mSortHelper.sortApp(mFolderEntries);
		} else if (id == android.R.id.home) {
			finish();
		}
		return true;
	}

	@Override
	public void update(Observable observable, Object data) {

		// From the Scanner, data is a single FolderEntry.
		if (observable instanceof Scanner) {
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					final FolderEntry folderEntry = (FolderEntry) data;
					mFolderEntries.add(folderEntry);
					mFolderAdapter.notifyDataSetChanged();
					// Re-sorting after every added entry keeps the list grouped by app while the
					// scan is still running.
					mSortHelper.sortApp(mFolderEntries);
					if (!folderEntry.isJunk()) {
						PrefsUtil.saveAppInfoToDefaultPreference(
								folderEntry.getPackageName(),
								folderEntry.getPath(),
								folderEntry.getFolderIcon(), mContext);
					}
				}
			});
		}
		// From the SortHelper, data is the sorted list, which replaces mFolderEntries.
		if (observable instanceof SortHelper) {
			mUiHandler.post(new Runnable() {
				@SuppressWarnings("unchecked")
				@Override
				public void run() {
					mFolderEntries = (List<FolderEntry>) data;
					mFolderAdapter.notifyDataSetChanged();
				}
			});
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		startBrowseActivity(position);
	}

	private void startBrowseActivity(int position) {
		Intent mBrowse = new Intent(this, BrowserActivity.class);
		mBrowse.putExtra("path",
				mFolderEntries.get(position).getPath());
		mBrowse.putExtra("mode", 1);
		startActivityForResult(mBrowse, 1);
	}

	/**
	 * Handles three views: the clean button, a row checkbox whose tag is its FolderEntry, and a
	 * size text whose tag is the row position and which toggles that entry. Any other id is
	 * ignored.
	 */
	@Override
	public void onClick(View v) {

		FolderEntry folderEntry = null;
		boolean isChecked = false;
		if (v.getId() == R.id.btnClean) {
			// With nothing ticked, only a toast is shown and no dialog opens.
			if (mFolderEntriesIsChecked.size() > 0)
				showDialogClearFile();
			else
				Toast.makeText(mContext, R.string.check_empty,
						Toast.LENGTH_SHORT).show();
			return;
		}
		if (v.getId() == R.id.cbDelete) {
			CheckBox mCheckBox = (CheckBox) v;
			folderEntry = (FolderEntry) v.getTag();
			isChecked = mCheckBox.isChecked();
		} else if (v.getId() == R.id.txtFolderSize) {
			int mPos = (Integer) v.getTag();
			folderEntry = mFolderEntries.get(mPos);
			isChecked = !folderEntry.isChecked();
		} else {
			return;
		}
		updateSize(folderEntry, isChecked);
		folderEntry.setIsChecked(isChecked);
		mFolderAdapter.notifyDataSetChanged();
	}

	/**
	 * Adds or subtracts the entry's size and keeps the checked list in step. For example, ticking
	 * 2 MB and then 3 MB gives 5 MB, and unticking the 2 MB entry leaves 3 MB. The button is
	 * visible, showing the total, only while something is ticked.
	 */
	private void updateSize(FolderEntry folderEntry, boolean isChecked) {
		long size = mSize;
		long sizeClean = folderEntry.getSize();
		if (isChecked) {
			mSize = size + sizeClean;
			mFolderEntriesIsChecked.add(folderEntry);
		} else {
			mSize = size - sizeClean;
			mFolderEntriesIsChecked.remove(folderEntry);
		}

		if (mFolderEntriesIsChecked.size() != 0) {
			mBtnClean.setVisibility(View.VISIBLE);
			mBtnClean.setText(Html.fromHtml(getString(R.string.clear_junk) + " "
					+ String.format("<font color=\"#de000000\">%s</font>", Formatter.formatFileSize(mContext, mSize))));
		} else {
			mBtnClean.setText(Html.fromHtml(getString(R.string.clear_junk)));
			mBtnClean.setVisibility(View.GONE);
		}
	}

	/**
	 * show dialog when list checkbox > 0
	 */
	private void showDialogClearFile() {
		DialogDeleteFolder.show(getSupportFragmentManager(), mFolderEntriesIsChecked,
				new BaseDialogFragment.Callback() {
					@Override
					public void runCallback() {
						// delete when click ok in dialog
						new DeleteFiles().executeParalel();
					}
				});
	}

	/**
	 * Deletes the snapshot's folders one at a time off the UI thread and publishes each entry
	 * after its delete.
	 */
	class DeleteFiles extends AsyncTaskCompat<Void, FolderEntry, Void> {
		ProgressDialog progressDelele = new ProgressDialog(mContext);
		// snapshot, since progress updates remove entries from the checked list
		List<FolderEntry> mToDelete = new ArrayList<FolderEntry>(mFolderEntriesIsChecked);

		@Override
		protected void onPreExecute() {
			// Not cancelable, so the progress dialog stays up until onPostExecute dismisses it.
			progressDelele.setCancelable(false);
			progressDelele.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Any throwable ends the loop: later entries are neither deleted nor removed from the
			// list, and the task still goes on to onPostExecute.
			try {
				FolderEntry folderEntry;
				File startFile;
				{
					for (int i = 0; i < mToDelete.size(); i++) {
						folderEntry = mToDelete.get(i);
						startFile = new File(folderEntry.getPath());
						StorageUtil.delete(startFile);
						publishProgress(folderEntry);
					}
				}

			} catch (Throwable e) {
				// An exception has occurred
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(FolderEntry... remove) {
			try {
				FolderEntry folderEntry = remove[0];
				progressDelele.setMessage(getString(R.string.deleteing,
						folderEntry.getFolderName()));
				mFolderEntries.remove(folderEntry);
				mFolderAdapter.notifyDataSetChanged();
				updateSize(folderEntry, false);
			} catch (Throwable e) {
				// An exception has occurred
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				FolderEntry mFolderEntry;
				// Also drops entries whose size is 0; counting down so a removal skips nothing.
				for (int i = mFolderEntries.size() - 1; i >= 0; i--) {
					mFolderEntry = mFolderEntries.get(i);
					if (mFolderEntry.getSize() == 0) {
						mFolderEntries.remove(mFolderEntry);
						// A zero-size entry subtracts nothing, and removing one that was not
						// ticked leaves the checked list as it was.
						updateSize(mFolderEntry, false);
					}
				}
				mFolderAdapter.notifyDataSetChanged();

				if (progressDelele.isShowing())
					progressDelele.dismiss();
			} catch (Throwable e) {
				// An exception has occurred
			}
		}

	}

}
