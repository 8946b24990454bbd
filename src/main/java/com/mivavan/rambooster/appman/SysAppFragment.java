/*
 * Shows the installed packages whose application flags carry FLAG_SYSTEM in a list, with a header
 * giving the app count and the apps' total size against the size of the data partition.
 * onCreateView creates the mData list, reads the partition size, adds the header and starts
 * AppLoader. That loader's callbacks bind an AppListAdapter over the same mData and refresh the
 * list and header as apps arrive. When loading ends, the list is sorted and AppInfoLoader runs
 * over a copy of the list; only after it finishes does search filtering work. Tapping a row opens
 * a dialog on rooted devices and the app details screen otherwise, and onDestroyView cancels both
 * loaders.
 */
package com.mivavan.rambooster.appman;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivavan.rambooster.adapter.ArrayAdapter;
import com.mivavan.rambooster.dialog.SysAppDialogFragment;
import com.mivavan.rambooster.model.App;
import com.mivavan.rambooster.util.RootUtil;
import com.mivavan.rambooster.util.StorageUtil;
import com.belrolia.ramboosterpro.R;

import java.util.ArrayList;
import java.util.Comparator;

public class SysAppFragment extends BaseAppFragment implements AppManBeta.OnAppLoaderListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * One list is shared by AppLoader, which receives it in onCreateView, and by AppListAdapter,
	 * which wraps it, so notifyDataSetChanged shows what the loader has added.
	 */
	private ArrayList<App> mData;
	private AppListAdapter mAdapter;
	private AppLoader mAppLoader;
	/**
	 * Stays null until AppLoader.onPostExecute creates it.
	 */
	public AppInfoLoader mAppInfoLoader;

	private ProgressBar mEmptyProgressView;
	private TextView mEmptyTextView;

	private ListView mListView;

	private TextView mHeaderAppCountView;
	private TextView mHeaderAppStorageView;

	/**
	 * Stays null if reading the partition size throws, and the header then shows only the app
	 * count.
	 */
	private StorageUtil.StorageSize mStorageSize;

	/**
	 * Set only in AppInfoLoader.onPostExecute; onSearchQueryTextChange drops queries while it is
	 * false.
	 */
	private boolean mLoaded = false;// when info was loaded, search is enable

	/**
	 * Runs in onCreateView before AppLoader starts, so the header is in place before onPreExecute
	 * calls setAdapter; the header takes list position 0, which the click handlers subtract.
	 */
	private void addHeaderView() {
		View header = LayoutInflater.from(getActivity()).inflate(
				R.layout.header_system_app, null);
		mHeaderAppCountView = (TextView) header.findViewById(R.id.text1);
		mHeaderAppStorageView = (TextView) header.findViewById(R.id.text2);

		mListView.addHeaderView(header);

		notifyHeaderDataChanged();
	}

	private void applySorter() {
		if (mAdapter != null) {
			mAdapter.sort(getSorter());
		}
	}

	/**
	 * Maps the stored sort index to a comparator: 0, 1 and 2 pick the three named orders, and any
	 * other value falls through to the system-type comparator.
	 */
	private Comparator<App> getSorter() {
		switch (mConf.getSortSysApp()) {
		case 0:
			return new App.AppNameComparatorAZ();
		case 1:
			return new App.AppSizeComparator90();
		case 2:
			return new App.AppStateComparatorM();
		default:
			return new App.SystemTypeComparator();
		}
	}

	public static SysAppFragment newInstance() {
		return new SysAppFragment();
	}

	/**
	 * Needs mData, so it works only after onCreateView; the storage text is set only when
	 * mStorageSize is known.
	 */
	private void notifyHeaderDataChanged() {
		mHeaderAppCountView.setText(getString(R.string.apps_, mData.size()));
		if (mStorageSize != null) {
			// Bytes are divided by 1073741824 (2^30) to give GB; for example, an inherited
			// mTotalAppSize of 1610612736 bytes prints as 1.50.
			String detail = String.format(
					" <font color=\"#424242\">%1$.2f</font>"
							+ "<font color=\"#757575\"><small>GB</small></font>"
							+ "/<font color=\"#424242\">%2$.2f</font>"
							+ "<font color=\"#757575\"><small>GB</small></font>",
					mTotalAppSize / 1073741824.0f,
					mStorageSize.total / 1073741824.0f);
			// Html.fromHtml turns the font tags into coloured spans after the percent_free prefix.
			mHeaderAppStorageView.setText(Html.fromHtml(getString(R.string.percent_free) + detail));
		}
	}

	@Override
	protected int getMenuResId() {
		return R.menu.menu_appman_system;
	}

	@Override
	public void onAppAdded(App app) {
		// The adapter does not exist until AppLoader.onPreExecute, so earlier events are ignored.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
			notifyHeaderDataChanged();
		}
	}

	@Override
	public void onAppChanged(App app) {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
			notifyHeaderDataChanged();
		}
	}

	@Override
	public void onAppLoadError(String e) {
		mEmptyProgressView.setVisibility(View.GONE);
		// The loader's error message replaces the empty-view text, and the spinner is hidden.
		mEmptyTextView.setText(e);
	}

	@Override
	public void onAppLoaded() {
		mEmptyProgressView.setVisibility(View.GONE);
		mEmptyTextView.setText(R.string.no_application);
		applySorter();
	}

	@Override
	public void onAppRemoved(App app) {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
			notifyHeaderDataChanged();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_sysapp, null);
		mData = new ArrayList<App>();

		mListView = (ListView) v.findViewById(R.id.list);
		mListView.setEmptyView(v.findViewById(R.id.empty));
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);

		mEmptyProgressView = (ProgressBar) v
				.findViewById(R.id.empty_progress);
		mEmptyTextView = (TextView) v.findViewById(R.id.empty_text);

		// Any Throwable is caught, so a failed size query still lets the list load.
		try {
			mStorageSize = StorageUtil.getStorageSize(Environment
					.getDataDirectory().getAbsolutePath());
		} catch (Throwable e) {
			e.printStackTrace();
		}

		addHeaderView();

		mAppLoader = new AppLoader(getActivity().getApplicationContext(), mData);
		// The loader is given the shared mData list; its callbacks below create the adapter and
		// refresh rows.
		mAppLoader.executeParalel();

		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Either loader may still be null or already finished; cancel(true) also allows an
		// interrupt of a running background step.
		if (mAppLoader != null) {
			mAppLoader.cancel(true);
		}
		if (mAppInfoLoader != null) {
			mAppInfoLoader.cancel(true);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 is the header, so it gives index -1 and is ignored; position 3, for example,
		// maps to adapter item 2.
		int index = position - 1; // remove header
		if (index != -1) {
			final App app = mAdapter.getItem(index);
			// With root, the dialog is shown and the rows are redrawn when it is dismissed;
			// without root, the app details screen opens instead.
			if (RootUtil.checkRoot()) {
				SysAppDialogFragment.showDialog(getFragmentManager(), app,
						new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								mAdapter.notifyDataSetChanged();
							}
						});
			} else {
				// open Application Info dialog
				app.showAppDetail(getActivity());
			}
			// The action is counted once per row tap on either path, never for the header.
			addActionCount(1);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		int index = position - 1; // remove header
		if (index != -1) {
			final App app = mAdapter.getItem(index);
			showDetails(app);
		}
		// Returning true consumes the long press, so no click event follows it.
		return true;
	}

	@Override
	protected void onSearchClose() {
		super.onSearchClose();
		if (mAdapter != null) {
			// The null query is sent whenever search closes, even before mLoaded is set.
			mAdapter.getFilter().filter(null);
		}
	}

	@Override
	protected void onSearchQueryTextChange(String newText) {
		// Queries typed before info loading finishes are dropped and not applied later.
		if (mAdapter != null && mLoaded) {
			mAdapter.getFilter().filter(newText);
		}
	}

	@Override
	protected void setSorter(int currentSort) {
		// The choice is saved to the config first, so getSorter reads the new value.
		mConf.setSortSysApp(currentSort);
		applySorter();
	}

	protected void showDetails(App app) {
		app.showAppDetail(getActivity());
	}

	class AppInfoLoader extends AppInfoLoaderTask {

		public AppInfoLoader(Context context) {
			super(context, 1);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Errors are swallowed; if notifying fails, mLoaded stays false and search stays off.
			try {
				mAdapter.notifyDataSetChanged();
				mLoaded = true;
			} catch (Throwable e) {
			}
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			try {
				mAdapter.notifyDataSetChanged();
				notifyHeaderDataChanged();
			} catch (Throwable e) {
			}
		}
	}
	
	class AppLoader extends AppLoaderTask {

		public AppLoader(Context context, ArrayList<App> data) {
			super(context, data);
		}

		@Override
		protected App makeAndFilter(PackageInfo p) {
			// Only packages with the FLAG_SYSTEM bit become App objects; all others give null.
			if ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
				App app = new App(mPm, p);
				updateState(app);
				return app;
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<App> apps) {
			super.onPostExecute(apps);
			try {
				mEmptyProgressView.setVisibility(View.GONE);
				mEmptyTextView.setText(R.string.no_application);
				applySorter();
				// Info loading starts only after the package scan ends, and toArray hands it a new
				// array rather than the live mData list.
				mAppInfoLoader = new AppInfoLoader(mContext);
				mAppInfoLoader.executeParalel(mData.toArray(new App[0]));
			} catch (Throwable e) {
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				// Runs on the UI thread before the background scan, so the progress callbacks find
				// an adapter; exceptions are swallowed, which leaves mAdapter null.
				mAdapter = new AppListAdapter(getActivity().getApplicationContext(),
						mData);
				mListView.setAdapter(mAdapter);
			} catch (Throwable e) {
			}
		}

		@Override
		protected void onProgressUpdate(App... values) {
			super.onProgressUpdate(values);
			try {
				mAdapter.notifyDataSetChanged();
				notifyHeaderDataChanged();
			} catch (Exception e) {
			}
		}
	}

	class AppListAdapter extends ArrayAdapter<App> {

		private Context mContext;
		protected LayoutInflater mInflater;
		/**
		 * Background colour used for rows whose app is deleted or frozen.
		 */
		private int mBgColorFrozen;

		class ItemHolder {
			public ImageView mIcon;
			public TextView mName;
			public TextView mSize;
		}

		public AppListAdapter(Context context, ArrayList<App> data) {
			super(context, data);
			this.mContext = context;
			mInflater = LayoutInflater.from(context);
			mBgColorFrozen = context.getResources().getColor(
					R.color.bg_app_frozen);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemHolder holder;
			// A new row inflates its views once and stores the holder as its tag; a recycled row
			// reuses that holder.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_sys_app, parent,
						false);

				holder = new ItemHolder();
				holder.mIcon = (ImageView) convertView
						.findViewById(R.id.app_icon);
				holder.mName = (TextView) convertView
						.findViewById(R.id.app_name);
				holder.mSize = (TextView) convertView
						.findViewById(R.id.app_size);
				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}
			App app = getItem(position);
			holder.mSize.setText(app.getSize(mContext));
			// Both branches set a background, so a recycled row never keeps the frozen colour of
			// an earlier app.
			if (app.isDelete() || app.isFrozen()) {
				convertView.setBackgroundColor(mBgColorFrozen);
			} else {
				convertView
						.setBackgroundResource(R.drawable.bg_selector_common);
			}

			holder.mName.setText(app.getName());

			// A loaded icon is taken from cachedIcon, then from getIcon(), then from the default
			// image; an unloaded icon shows the default image while an IconLoaderTask fills in
			// this ImageView.
			if (app.isIconLoaded) {
				if (app.cachedIcon != null) {
					holder.mIcon.setImageDrawable(app.cachedIcon);
				} else {
					Bitmap bm = app.getIcon();
					if(bm == null){
						holder.mIcon.setImageResource(R.drawable.app);
					}else{
						holder.mIcon.setImageBitmap(bm);
					}
				}
			} else {
				holder.mIcon.setImageResource(R.drawable.app);
				IconLoaderTask loaderTask = new IconLoaderTask(mContext, app,
						holder.mIcon);
				loaderTask.executeParalel();
			}

			return convertView;
		}
	}
}
