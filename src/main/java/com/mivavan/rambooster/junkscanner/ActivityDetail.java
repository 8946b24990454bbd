/*
 * Lists, for apps passed in by the starting intent, each folder path stored for them in default
 * shared preferences, and opens a folder in BrowserActivity when its row is tapped. onCreate reads
 * the apps from the intent bundle, expands each app's stored value into one DetailItem per path,
 * then binds those items to an adapter that shows the folder name, its computed size and the app's
 * icon. The item list is filled once, before the adapter is created.
 */
package com.mivavan.rambooster.junkscanner;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivavan.rambooster.BaseActivity;
import com.mivavan.rambooster.model.App;
import com.mivavan.rambooster.storage.BrowserActivity;
import com.mivavan.rambooster.util.StorageUtil;
import com.belrolia.ramboosterpro.R;

import java.io.File;
import java.util.ArrayList;

public class ActivityDetail extends BaseActivity implements AdapterView.OnItemClickListener {

	SharedPreferences mSharedPreferences;
	private Context mContext = this;
	private ArrayList<DetailItem> mListDetailItem = new ArrayList<ActivityDetail.DetailItem>();
	private ListView mListViewDetail;
	/**
	 * Apps read from the intent, in bundle index order.
	 */
	private ArrayList<App> mListAction = new ArrayList<App>();

	/**
	 * Bundle keys are the indexes "0" to size-1 as strings; a size of 0 or the default -1 adds
	 * nothing.
	 */
	private void getListAction(Bundle bundle, int size) {
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				App app = bundle.getParcelable("" + i);
				mListAction.add(app);
			}
		}
	}

	/**
	 * The preference key is "js" plus the package, and its value is one path or several joined by
	 * "@@". For example "/a@@/b" yields two items flagged multi-path, "/a" yields one unflagged
	 * item, and an empty or absent value yields none.
	 */
	private void getListDetailItem() {
		for (App app : mListAction) {
			String mKey = "js" + app.getPackage();
			String mPath = mSharedPreferences.getString(mKey, "");
			if (!mPath.equals("")) {
				if (mPath.contains("@@")) {
					DetailItem mDetailItem;
					String[] mTemp = mPath.split("@@");
					for (String string : mTemp) {
						mDetailItem = new DetailItem();
						mDetailItem.setPackage(app.getPackage());
						mDetailItem.setPath(string);
						mDetailItem.setMultiPath(true);
						mListDetailItem.add(mDetailItem);
					}
				} else {
					DetailItem mDetailItem;
					mDetailItem = new DetailItem();
					mDetailItem.setPackage(app.getPackage());
					mDetailItem.setPath(mPath);
					mDetailItem.setMultiPath(false);
					mListDetailItem.add(mDetailItem);
				}
			}
		}
	}

	/**
	 * Sends the tapped row's path with "mode" and "view" both set to 1, under request code 1.
	 */
	private void startBrowseActivity(int position) {
		Intent mBrowse = new Intent(this, BrowserActivity.class);
		mBrowse.putExtra("path",
				mListDetailItem.get(position).getPath());
		mBrowse.putExtra("mode", 1);
		mBrowse.putExtra("view", 1);
		startActivityForResult(mBrowse, 1);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_junk_scanner);
		setTitle(R.string.detail);
		setDisplayHomeAsUpEnabled(true);
		mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		// get list action
		getListAction(getIntent().getBundleExtra("bundle"), getIntent()
				.getIntExtra("size", -1));
		// put data to list detail
		getListDetailItem();
		// Reuses the layout of ActivityJunkScanner's screen, which holds the same list view id.
		mListViewDetail = (ListView) findViewById(R.id.junkscanner_listview);
		mListViewDetail.setAdapter(new AdapterListApp(this, mListDetailItem));
		mListViewDetail.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		startBrowseActivity(position);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up navigation only closes the screen; every menu item is reported as handled.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}

	/**
	 * class store data for listview
	 * 
	 */
	class DetailItem {
		String mPackage;
		String mPath;
		/**
		 * Set when the app's stored value held several paths; the adapter then shows the full path
		 * beside the folder name.
		 */
		boolean isMultiPath;

		public String getPackage() {
			return mPackage;
		}

		public String getPath() {
			return mPath;
		}

		public void setMultiPath(boolean isMultiPath) {
			this.isMultiPath = isMultiPath;
		}

		public void setPackage(String packageName) {
			this.mPackage = packageName;
		}

		public void setPath(String path) {
			this.mPath = path;
		}

	}

	/**
	 * Binds DetailItems to rows, keeping each row's views in a holder stored in the view tag so
	 * recycled rows skip findViewById.
	 */
	class AdapterListApp extends ArrayAdapter<DetailItem> {
		private Context mContext;
		protected LayoutInflater mInflater;

		public AdapterListApp(Context context, ArrayList<DetailItem> listDetail) {
			super(context, 0, listDetail);
			mContext = context;
			mInflater = LayoutInflater.from(context);
		}

		class Item {
			public ImageView mImage;
			public TextView mName;
			public TextView mSize;
			public CheckBox mCheckBox;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Item itemHolder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_junkscanner,
						parent, false);
				itemHolder = new Item();
				itemHolder.mImage = (ImageView) convertView
						.findViewById(R.id.imvFolderIcon);
				itemHolder.mName = (TextView) convertView
						.findViewById(R.id.txtFolderName);
				itemHolder.mSize = (TextView) convertView
						.findViewById(R.id.txtFolderSize);
				itemHolder.mCheckBox = (CheckBox) convertView
						.findViewById(R.id.cbDelete);
				// The shared row layout has a delete checkbox; it is hidden because this screen
				// offers no deletion.
				itemHolder.mCheckBox.setVisibility(View.GONE);
				convertView.setTag(itemHolder);
			} else {
				itemHolder = (Item) convertView.getTag();
			}
			DetailItem item = getItem(position);
			// The folder size is computed with StorageUtil.calculateSize each time a row is bound.
			File mFolder = new File(item.mPath);
			itemHolder.mSize
					.setText(Formatter.formatFileSize(mContext,
							StorageUtil
					.calculateSize(mFolder)));
			if (item.isMultiPath) {
				itemHolder.mName.setText(mFolder.getName() + " ("
						+ item.getPath() + ")");
			} else {
				itemHolder.mName.setText(mFolder.getName());
			}

			// The generic folder icon is set first, so a recycled row does not keep another app's
			// icon when the package lookup fails.
			itemHolder.mImage.setImageDrawable(getResources().getDrawable(
					R.drawable.mk_ic_folder));
			try {
				ApplicationInfo info = mContext.getPackageManager()
						.getApplicationInfo(item.getPackage(), 0);
				itemHolder.mImage.setImageDrawable(info.loadIcon(mContext
						.getPackageManager()));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}

}
