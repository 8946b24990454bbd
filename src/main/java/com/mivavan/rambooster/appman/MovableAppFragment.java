/*
 * Lists the installed apps that the loader judges movable, so the user can open each one's system
 * detail screen and move it to the SD card. When the view is created, the fragment reads the data
 * partition's size, adds a header row and starts AppLoader, which fills the shared mData list.
 * AppLoader then hands a snapshot of that list to AppInfoLoader, and when that second task
 * finishes, sorting and search are enabled. On each resume the last tapped app is checked again.
 * If it is uninstalled or now sits on the SD card, it leaves the list, the header totals are
 * adjusted and it is broadcast with "ACTION_TO_SDCARD".
 */
package com.mivavan.rambooster.appman;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivavan.rambooster.CONST;
import com.mivavan.rambooster.adapter.ArrayAdapter;
import com.mivavan.rambooster.model.App;
import com.mivavan.rambooster.service.HintViewService;
import com.mivavan.rambooster.util.AppUtil;
import com.mivavan.rambooster.util.Config;
import com.mivavan.rambooster.util.Logging;
import com.mivavan.rambooster.util.PackageUtil;
import com.mivavan.rambooster.util.StorageUtil;
import com.mivavan.rambooster.util.StorageUtil.StorageSize;
import com.mivavan.util.AsyncTaskCompat;
import com.belrolia.ramboosterpro.R;

import java.util.ArrayList;
import java.util.Comparator;

public class MovableAppFragment extends BaseAppFragment implements OnItemClickListener, CONST,
		OnItemLongClickListener {
	/**
	 * Created when AppLoader finishes. It is cancelled together with AppLoader in onDestroyView.
	 */
	public AsyncTaskCompat<App, Object, Void> mAppInfoLoader;
	private ListView mListView;
	private ArrayList<App> mData;
	private TextView mHeaderAppCountView, mHeaderAppStorageView;
	private TextView mEmptyTextView;
	private ProgressBar mEmptyProgressView;
	private StorageSize mStorageSize;
	private AppListAdapter mAdapter;
	private App mCurCheckItem;
	/**
	 * Adapter index of the last tapped row, with the header row already subtracted.
	 */
	private int mCurCheckPosition;
	private AppLoader mAppLoader;
	/**
	 * Stays false until AppInfoLoader completes, and until then search queries are ignored.
	 */
	private boolean mLoaded = false;
	private AppReceiver mAppReceiver;

	/**
	 * Runs in onCreateView before AppLoader's onPreExecute attaches the adapter, so the header is
	 * added before setAdapter.
	 */
	private void addHeaderView() {
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.header_user_app, null);
		mHeaderAppCountView = (TextView) v.findViewById(R.id.text1);
		mHeaderAppStorageView = (TextView) v.findViewById(R.id.text2);

		mListView.addHeaderView(v);
		notifyHeaderDataChanged();
	}

	private void applySorter() {
		if (mAdapter != null)
			mAdapter.sort(getSorter());
	}

	private Comparator<App> getSorter() {
		// Stored index 0 sorts by name A to Z, 3 uses AppInstallComparator90, and every other
		// value falls back to the size comparator.
		switch (mConf.getSortUserApp()) {
		case 0:
			return new App.AppNameComparatorAZ();
		case 3:
			return new App.AppInstallComparator90();
		default:
			return new App.AppSizeComparator90();
		}
	}

	public static MovableAppFragment newInstance() {
		MovableAppFragment fragment = new MovableAppFragment();
		return fragment;
	}

	private void notifyHeaderDataChanged() {
		mHeaderAppCountView.setText(getString(R.string.apps_, mData.size()));
		// If the storage size could not be read, only the app count is refreshed and the storage
		// text keeps its previous content.
		if (mStorageSize == null)
			return;

		// Byte counts are shown in GB with two decimals, e.g. mTotalAppSize 1610612736 and total
		// 34359738368 give 1.50GB/32.00GB.
		String size = String.format(
				" <font color=\"#424242\">%1$.2f</font><font color=\"#757575\"><small>GB</small></font>"
						+ "/<font color=\"#424242\">%2$.2f</font><font color=\"#757575\"><small>GB</small></font>",
				mTotalAppSize / (1024f * 1024f * 1024f),
				mStorageSize.total / (1024f * 1024f * 1024f));
		mHeaderAppStorageView.setText(Html.fromHtml(getString(R.string.percent_free) + size));
	}

	/**
	 * The stored position is checked against the current count, because the list may have shrunk
	 * since the tap.
	 */
	private void onAppDetailResult() {
		int size = mAdapter.getCount();
		if (mCurCheckPosition >= 0 && mCurCheckPosition < size) {
			App app = mAdapter.getItem(mCurCheckPosition);
			maybeRemoveApp(app);
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Result code and data are ignored, and the outcome is decided only by whether the package is
	 * still installed.
	 */
	private void onUninstallResult(int resultCode, Intent data) {
		try {
			App app = mCurCheckItem;
			boolean fUninstalled = !PackageUtil.hasPackage(getActivity(), app.getPackage());
			if (fUninstalled) {
				app.removeState(App.STATE_FREEZE);
				app.addState(App.STATE_DELETE);
				maybeRemoveApp(app);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	@Override
	protected int getMenuResId() {
		return R.menu.menu_appman_userapp_option;
	}

	/**
	 * If the package is still installed, its flags are re-read so that isSdCardApp reflects a move
	 * made on the system detail screen.
	 */
	public void maybeRemoveApp(App app) {
		boolean fUninstalled = !PackageUtil.hasPackage(getActivity(), app.getPackage());
		if (fUninstalled) {
			removeApp(app);
		} else {
			ApplicationInfo info = AppUtil.getMyApplicationInfo(getActivity(), app.getPackage());
			if (info != null) {
				app.setFlags(info.flags);
			}
			if (app.isSdCardApp()) {
				mData.remove(app);
				removeApp(app);
				// The moved App goes out as a parcelable extra so another receiver of
				// "ACTION_TO_SDCARD" can add it to its own list.
				getActivity().sendBroadcast(new Intent("ACTION_TO_SDCARD").putExtra("app", app));
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1001) {
			onUninstallResult(resultCode, data);
		}
	}

	@Override
	public void onAppUpdate(Intent intent) {
		try {
			// Appends without a duplicate check or re-sort, and any failure is swallowed.
			App app = intent.getParcelableExtra("app");
			if (app != null) {
				mData.add(app);
				mTotalAppSize += app.mAppSize;
				mAdapter.notifyDataSetChanged();
				notifyHeaderDataChanged();
			}
		} catch (Throwable e) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before getSorter or setSorter read the sort preference.
		mConf = Config.get(getActivity());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.findItem(R.id.menu_search).setVisible(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_userapp, null);

		// One list per view creation, shared by AppLoader, the adapter and the header count.
		mData = new ArrayList<App>();

		mListView = (ListView) v.findViewById(R.id.list);

		// Kept so that onDestroyView can unregister it.
		mAppReceiver = register(getActivity(), "ACTION_TO_INTERNAL");
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);

		mListView.setEmptyView(v.findViewById(R.id.empty));
		mEmptyTextView = (TextView) v.findViewById(R.id.empty_text);
		mEmptyProgressView = (ProgressBar) v.findViewById(R.id.empty_progress);

		try {
			// Measures the data partition. On failure mStorageSize stays null and the header shows
			// only the count.
			mStorageSize = StorageUtil.getStorageSize(Environment.getDataDirectory()
					.getAbsolutePath());
		} catch (Throwable e) {
			e.printStackTrace();
		}

		addHeaderView();

		v.findViewById(R.id.action_uninstall).setVisibility(View.GONE);

		// The application context keeps the loader from holding the activity.
		mAppLoader = new AppLoader(getActivity().getApplicationContext(), mData);
		mAppLoader.executeParalel();

		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancelling both loaders keeps their callbacks from touching views after they are
		// destroyed; an unregister failure is ignored.
		if (mAppLoader != null)
			mAppLoader.cancel(true);
		if (mAppInfoLoader != null)
			mAppInfoLoader.cancel(true);
		try {
			if (mAppReceiver != null)
				getActivity().unregisterReceiver(mAppReceiver);
		} catch (Throwable e) {
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long uid) {
		// skip the header row
		pos -= 1;
		// Position 0 is the header, so it becomes -1 and is ignored, while the first app row at 1
		// maps to index 0.
		if (pos == -1 || pos >= mAdapter.getCount())
			return;

		mCurCheckPosition = pos;

		showDetails(mAdapter.getItem(pos));
		addActionCount(1);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long uid) {
		// skip the header row
		pos -= 1;
		// Behaves like a click, but returns true even for the header so that the long press counts
		// as handled.
		if (pos == -1 || pos >= mAdapter.getCount())
			return true;

		mCurCheckPosition = pos;

		showDetails(mAdapter.getItem(pos));
		addActionCount(1);

		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Hides the hint shown by showDetails, then re-checks the app the user just returned from.
		HintViewService.hide(getActivity());
		onAppDetailResult();
	}

	@Override
	protected void onSearchClose() {
		super.onSearchClose();
		if (mAdapter != null)
			mAdapter.getFilter().filter(null);
	}

	@Override
	protected void onSearchQueryTextChange(String newText) {
		Logging.e("search: %s %s", mLoaded, newText);
		if (mAdapter != null && mLoaded)
			mAdapter.getFilter().filter(newText);
	}

	public void removeApp(App app) {
		// Nothing is changed when the adapter does not exist yet, including the size total.
		if (app == null)
			return;
		if (mAdapter != null) {
			mAdapter.remove(app);
			mTotalAppSize -= app.mAppSize;
			mAdapter.notifyDataSetChanged();
			notifyHeaderDataChanged();
		}
	}

	@Override
	protected void setSorter(int index) {
		// Persists the choice first, because getSorter reads it back from mConf.
		mConf.setSortUserApp(index);
		applySorter();
	}

	protected void showDetails(App app) {
		if (app != null) {
			mCurCheckItem = app;
			// The detail screen and move hint open only when showRequestOverlay returns true; the
			// selected item is recorded either way.
			if (showRequestOverlay()) {
				app.showAppDetail(getActivity());
				HintViewService.show(getActivity(), getString(R.string.guild_text_move_sdcard));
			}
		}
	}

	/**
	 * Second loading phase over the snapshot taken by AppLoader. Its updates refresh the list and
	 * header, and it re-sorts at the end, since size ordering can change once the data arrives.
	 */
	class AppInfoLoader extends AppInfoLoaderTask {

		public AppInfoLoader(Context context) {
			super(context, 1);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			mAdapter.notifyDataSetChanged();
			applySorter();
			// Set last, so that search starts only on a fully loaded and sorted list.
			mLoaded = true;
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

	/**
	 * Reuses row views through ItemHolder tags, so that findViewById runs only when a row is first
	 * inflated.
	 */
	class AppListAdapter extends ArrayAdapter<App> {
		private Context mContext;
		protected LayoutInflater mInflater;

		class ItemHolder {
			public ImageView mIcon;
			public TextView mName;
			public TextView mSize;
		}

		public AppListAdapter(Context context, ArrayList<App> items) {
			super(context, items);
			mContext = context;

			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ItemHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_movable_app, parent, false);

				holder = new ItemHolder();
				holder.mIcon = (ImageView) convertView.findViewById(R.id.item_icon);
				holder.mName = (TextView) convertView.findViewById(R.id.item_name);
				holder.mSize = (TextView) convertView.findViewById(R.id.item_size);
				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}

			App app = getItem(position);

			holder.mSize.setText(app.getSize(mContext));
			holder.mName.setText(app.getName());

			// A loaded icon prefers the cached drawable, then the bitmap, then the default image
			// when both are missing.
			if (app.isIconLoaded) {
				if (app.cachedIcon != null)
					holder.mIcon.setImageDrawable(app.cachedIcon);
				else {
					Bitmap b = app.getIcon();
					if (b == null)
						holder.mIcon.setImageResource(R.drawable.app);
					else
						holder.mIcon.setImageBitmap(b);
				}
			} else {
				// The default image shows while IconLoaderTask fetches the real icon for this
				// ImageView in parallel.
				holder.mIcon.setImageResource(R.drawable.app);
				new IconLoaderTask(mContext, app, holder.mIcon).executeParalel();
			}

			return convertView;
		}
	}

	class AppLoader extends AppLoaderTask {

		public AppLoader(Context context, ArrayList<App> apps) {
			super(context, apps);
		}

		@Override
		protected App makeAndFilter(PackageInfo pkgInfo) {
			ApplicationInfo info = pkgInfo.applicationInfo;
			if (info == null)
				return null;

			if (isMovable(info, pkgInfo)) {
				App app = new App(mPm, pkgInfo);
				app.isCanMove = true;
				return app;
			} else {
				return null;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<App> result) {
			super.onPostExecute(result);
			try {
				// Loading is over: the spinner is hidden and the empty text switches to the
				// no-application message, which shows if nothing was found.
				mEmptyProgressView.setVisibility(View.GONE);
				mEmptyTextView.setText(R.string.no_application);
				// end loading

				applySorter();

				mAppInfoLoader = new AppInfoLoader(mContext);
				// Passes an array copy of the list, so later additions or removals in mData do not
				// change what AppInfoLoader iterates.
				mAppInfoLoader.executeParalel(mData.toArray(new App[0]));

			} catch (Throwable e) {
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				// Runs on the calling thread before background work, so the adapter exists and
				// wraps mData before the first progress update.
				mAdapter = new AppListAdapter(getActivity().getApplicationContext(), mData);

				mListView.setAdapter(mAdapter);
			} catch (Throwable e) {
			}
		}

		@Override
		protected void onProgressUpdate(App... values) {
			super.onProgressUpdate(values);
			try {
				// Each batch of found apps refreshes the rows and the header count.
				mAdapter.notifyDataSetChanged();
				notifyHeaderDataChanged();
			} catch (Throwable e) {
			}
		}
	}
}
