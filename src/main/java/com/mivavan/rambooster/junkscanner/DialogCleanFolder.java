/*
 * A dialog-styled screen that shows one app's icon, name and stored folder paths, with each
 * folder's size and a report of the file types in it, and deletes all of those folders when OK is
 * pressed. onCreate reads the key, path and app name from the intent and splits the paths on "@@".
 * It shows the icon from a cache file named after the key and then deletes that file. Tapping a
 * row opens the folder in BrowserActivity, and Cancel closes the screen without deleting.
 */
package com.mivavan.rambooster.junkscanner;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.rambooster.BaseActivity;
import com.mivavan.rambooster.CONST;
import com.mivavan.rambooster.FragmentWrapper;
import com.mivavan.rambooster.storage.BrowserActivity;
import com.mivavan.rambooster.util.StorageUtil;
import com.belrolia.ramboosterpro.R;

import java.io.File;
import java.util.ArrayList;

public class DialogCleanFolder extends BaseActivity implements
		AdapterView.OnItemClickListener {

	private String mPackageName;
	/**
	 * "js" followed by the package name; it also names the icon file in the external cache
	 * directory.
	 */
	private String mKey;
	private String mPath;
	private String mAppName;
	private ImageView mImvAppIcon;
	private Context mContext = this;
	private ListView mListViewJunkFolder;
	/**
	 * One entry per folder path, filled in onCreate.
	 */
	private ArrayList<String> mListDetailItem = new ArrayList<String>();

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void cleanCache() {
		StorageUtil.delete(new File(getExternalCacheDir(), mKey));
	}

	/**
	 * Returns null when the cache file cannot be read, and setImageBitmap(null) then leaves the
	 * icon empty.
	 */
	private Bitmap getBitmap() {
		File mFolderCache = new File(getExternalCacheDir(), mKey);
		Bitmap bitmap = null;
		if (mFolderCache.canRead())
			bitmap = BitmapFactory.decodeFile(mFolderCache.getPath());
		return bitmap;
	}

	private void startBrowseActivity(int position) {
		Intent mBrowse = new Intent(this, BrowserActivity.class);
		mBrowse.putExtra("path",
				mListDetailItem.get(position));
		mBrowse.putExtra("mode", 1);
		mBrowse.putExtra("view", 1);
		startActivityForResult(mBrowse, 1);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_junkscanner);

		hideActionBar();
		// setFinishOnTouchOutside exists only from API 11, so older devices skip it.
		if (CONST.API11) {
			setFinishOnTouchOutside(false);
		}

		this.mImvAppIcon = ((ImageView) findViewById(R.id.junkscanner_imv_app_icon));
		this.mListViewJunkFolder = ((ListView) findViewById(R.id.junkscanner_lv_dialog));

		View getPro = findViewById(R.id.junk_reminder);
		getPro.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FragmentWrapper.start(mContext, 1);
			}
		});
		Bundle bundleDialog = getIntent().getExtras();
		mKey = bundleDialog.getString("key");
		// The package name is the key without its leading "js".
		mPackageName = mKey.substring(2);
		mPath = getIntent().getExtras().getString("path");
		mAppName = getIntent().getExtras().getString("appname");

		// For example "/a@@/b" gives two rows and "/a" gives one.
		if (mPath.contains("@@")) {
			String[] mTemp = mPath.split("@@");
			for (String string : mTemp) {
				mListDetailItem.add(string);
			}
		} else {
			mListDetailItem.add(mPath);
		}

		/**
		 * set icon for app
		 */
		this.mImvAppIcon.setImageBitmap(getBitmap());
		// Must run after getBitmap, because it deletes the file getBitmap reads.
		cleanCache();
		/**
		 * set text for dialog
		 */
		if (TextUtils.isEmpty(mAppName)) {
			mAppName = mPackageName;

		}

		TextView txtTitle = (TextView) findViewById(R.id.junkscanner_txtInfo);
		txtTitle.setText(getString(R.string.junkscanner_txtInfo, mAppName));

		/**
		 * show list view junk folder
		 */
		mListViewJunkFolder
				.setAdapter(new AdapterListApp(mContext, mListDetailItem));
		mListViewJunkFolder.setOnItemClickListener(this);

		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DialogCleanFolder.this.finish();
			}
		});
		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The folders are deleted before finish closes the screen.
				cleanFolder();
				DialogCleanFolder.this.finish();
			}
		});
	}

	/**
	 * &= does not short-circuit, so every path is deleted even after one fails, and the toast
	 * reports failure if any delete returned false.
	 */
	private void cleanFolder() {
		boolean deleted = true;
		for (int i = 0; i < mListDetailItem.size(); i++) {
			deleted
					&= StorageUtil.delete(new File(this.mListDetailItem
							.get(i)));
		}
		try {
			Toast.makeText(mContext,
					deleted ? R.string.folder_deleted
							: R.string.failed_to_delete_folder,
					Toast.LENGTH_SHORT).show();
		} catch (Throwable e) {
			// An exception has occurred
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		startBrowseActivity(position);
	}

	/**
	 * Each bind builds a FolderModel for that path to get the folder's size and its file-type
	 * report.
	 */
	class AdapterListApp extends ArrayAdapter<String> {
		private Context mContext;
		protected LayoutInflater mInflater;

		public AdapterListApp(Context context, ArrayList<String> listDetail) {
			super(context, 0, listDetail);
			this.mContext = context;
			mInflater = LayoutInflater.from(context);
		}

		class Item {
			public ImageView mImage;
			public TextView mName;
			public TextView mSize;
			public TextView mReport;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Item itemHolder;

			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.item_junkscanner_dialog, parent, false);
				itemHolder = new Item();
				itemHolder.mImage = ((ImageView) convertView
						.findViewById(R.id.imvFolderIcon));
				itemHolder.mName = ((TextView) convertView
						.findViewById(R.id.txtFolderName));
				// The large text style is applied only when a row view is first inflated, and
				// recycled rows keep it.
				itemHolder.mName.setTextAppearance(this.mContext,
						android.R.style.TextAppearance_Large);
				itemHolder.mSize = ((TextView) convertView
						.findViewById(R.id.txtFolderSize));
				itemHolder.mReport = ((TextView) convertView
						.findViewById(R.id.txtTypeOfFolder));

				convertView.setTag(itemHolder);
			} else {
				itemHolder = (Item) convertView.getTag();
			}
			String path = getItem(position);
			File mFolder = new File(path);

			FolderModel mFolderModel = new FolderModel();
			mFolderModel.calculateFolder(mFolder, mContext);

			itemHolder.mSize.setText(Formatter.formatFileSize(mContext,
					mFolderModel.folderSize));
			itemHolder.mName.setText(mFolder.getName());

			Resources res = getResources();
			Drawable drawable = res.getDrawable(R.drawable.mk_ic_folder);
			itemHolder.mImage.setImageDrawable(drawable);

			// An empty report shows the junkscanner_no_contain text instead.
			String mListReport = mFolderModel.getReportTypeOfFile(this.mContext);
			if (!mListReport.equals(""))
				itemHolder.mReport.setText(mListReport);
			else
				itemHolder.mReport.setText(getString(R.string.junkscanner_no_contain));

			return convertView;
		}
	}
}
