/*
 * Shows installed apps whose ApplicationInfo flags include FLAG_EXTERNAL_STORAGE, lets the user
 * check apps and uninstall them, and opens an app's detail screen when its row is tapped.
 * onCreateView builds the shared mData list, the header and the uninstall button, then starts
 * AppLoader. AppLoader's onPreExecute binds AppListAdapter to mData, its makeAndFilter keeps only
 * external-storage apps, and its onPostExecute sorts the list and starts AppInfoLoader on an array
 * copy of the loaded apps. Loader callbacks, removals and onAppUpdate each refresh the adapter and
 * the header's count and size text. On resume, the app last opened in details is removed if it was
 * uninstalled, or broadcast with "ACTION_TO_INTERNAL" if it is no longer on external storage.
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
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivavan.rambooster.CONST;
import com.mivavan.rambooster.adapter.ArrayAdapter;
import com.mivavan.rambooster.dialog.UninstallDialogFragment;
import com.mivavan.rambooster.model.App;
import com.mivavan.rambooster.service.HintViewService;
import com.mivavan.rambooster.util.AppUtil;
import com.mivavan.rambooster.util.Config;
import com.mivavan.rambooster.util.PackageUtil;
import com.mivavan.rambooster.util.StorageUtil;
import com.mivavan.rambooster.util.StorageUtil.StorageSize;
import com.belrolia.ramboosterpro.R;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Serves as loader listener, row click handler and uninstall button handler at once.
 * mSelectedCount and mSelectedSize follow the checked apps through adapter clicks and uninstall
 * results.
 */
public class SdCardAppFragment extends BaseAppFragment implements
		AppManBeta.OnAppLoaderListener, OnItemClickListener, CONST,
		OnClickListener, OnItemLongClickListener {
	private AppListAdapter mAdapter;
	private Button mButtonUninstall;
	/**
	 * Sum of getSize() over checked apps; adapter clicks raise and lower it, and onDoneUninstall
	 * rebuilds it from the selected apps still installed.
	 */
	public long mSelectedSize;
	private int mSelectedCount = 0;
	private ListView mListView;
	private  AppLoader mAppLoader;
	public AppInfoLoader mAppInfoLoader;
	private AppReceiver mAppReceiver;
	private ProgressBar mEmptyProgressView;
	private TextView mEmptyTextView;
	private StorageSize mStorageSize;
	private TextView mHeaderAppCountView;
	private TextView mHeaderAppStorageView;
	/**
	 * Adapter position of the last tapped row, with the header already excluded. It starts at 0,
	 * so a resume before any tap re-checks the first item if there is one.
	 */
	private int mCurCheckPosition;
	/**
	 * App whose details were last opened; onUninstallResult reads it.
	 */
	private App mCurCheckItem;
	/**
	 * Backing list that AppLoader fills and AppListAdapter shows; a new list is created in each
	 * onCreateView.
	 */
	private ArrayList<App> mData;
	/**
	 * Set only when AppInfoLoader finishes; search text changes are ignored until then.
	 */
	private boolean mLoaded = false;
	
	/**
	 * Adds the number of checked apps to mSelectedCount without resetting it first, holding the
	 * lock on mData while it iterates.
	 */
	private void calculateSelectedCount() {
		synchronized (mData) {
			for (App app : mData) {
				if(app.mChecked) mSelectedCount++;				
			}
		}
	}

	/**
	 * Inflates the header that shows the app count and storage text. It takes list position 0, so
	 * the click handlers subtract one from each position.
	 */
	private void addHeaderView() {

		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.header_user_app, null);
		mHeaderAppCountView = (TextView) view.findViewById(R.id.text1);
		mHeaderAppStorageView = (TextView) view.findViewById(R.id.text2);
		mListView.addHeaderView(view);
		notifyHeaderDataChanged();
	}

	private void applySorter() {
		if (mAdapter != null) {
			mAdapter.sort(getSorter());
		}
	}

	/**
	 * Maps the stored sort id to a comparator: 0 sorts by name A to Z, 3 by install time, and any
	 * other id by size.
	 */
	private Comparator<App> getSorter() {
		int id = mConf.getSortUserApp();
		switch (id) {
		case 0:
			return new App.AppNameComparatorAZ();
		case 3:
			return new App.AppInstallComparator90();
		default:
			return new App.AppSizeComparator90();
		}
	}

	public static SdCardAppFragment newInstance() {
		SdCardAppFragment fragment = new SdCardAppFragment();
		return fragment;
	}
	
	/**
	 * The storage text divides byte counts by 1024^3, so an mTotalAppSize of 1610612736 shows as
	 * 1.50 GB. The line is skipped when the storage size could not be read.
	 */
	private void notifyHeaderDataChanged() {
		mHeaderAppCountView.setText(getString(R.string.apps_, mData.size()));
		if (mStorageSize != null) {
			final float gb = 1024f * 1024f * 1024;
			String sizeText = String.format(" <font color=\"#424242\">%1$.2f</font><font color=\"#757575\"><small>GB</small></font>/<font color=\"#424242\">%2$.2f</font><font color=\"#757575\"><small>GB</small></font>", mTotalAppSize / gb, mStorageSize.total / gb);
			mHeaderAppStorageView.setText(Html.fromHtml(getString(R.string.percent_free)+ sizeText));
		}
	}

	@Override
	protected int getMenuResId() {
		return R.menu.menu_appman_userapp_option;
	}

	/**
	 * Called from onResume to re-examine the app at mCurCheckPosition, which may have been
	 * uninstalled or moved while its detail screen was open, then redraws the list.
	 */
	private void onAppDetailResult() {
		final int count = mAdapter.getCount();
		if (mCurCheckPosition >= 0 && mCurCheckPosition < count) {
			maybeRemoveApp(mAdapter.getItem(mCurCheckPosition));		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Marks the last opened app as deleted and removes it once its package is gone; resultCode and
	 * data are not read.
	 */
	private void onUninstallResult(int resultCode, Intent data) {
		try {
			App item = mCurCheckItem;
			if (!PackageUtil.hasPackage(getActivity(), item.getPackage())) {
				item.removeState(App.STATE_FREEZE);
				item.addState(App.STATE_DELETE);
				maybeRemoveApp(item);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes the app if its package is no longer installed. Otherwise it refreshes the app's
	 * flags from the current ApplicationInfo, and if isSdCardApp() is now false, drops the app
	 * here and broadcasts it under "ACTION_TO_INTERNAL".
	 */
	public void maybeRemoveApp(App item) {
		if (!PackageUtil.hasPackage(getActivity(), item.getPackage())) {
			removeApp(item);
		} else {
			ApplicationInfo info = AppUtil.getMyApplicationInfo(getActivity(), item.getPackage());
			if(info != null){
				item.setFlags(info.flags);
			}
			if (!item.isSdCardApp()) {
				mData.remove(item);
				removeApp(item);
				getActivity().sendBroadcast(new Intent("ACTION_TO_INTERNAL").putExtra("app", item));
			}

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1001:
			onUninstallResult(resultCode, data);
			break;
		default:
			break;
		}
	}

	@Override
	public void onAppAdded(App item) {
		// The adapter exists only after AppLoader.onPreExecute, so events that come earlier redraw
		// nothing.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
			notifyHeaderDataChanged();
		}
	}

	@Override
	public void onAppChanged(App item) {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
			notifyHeaderDataChanged();
		}
	}

	/**
	 * Hides the loading spinner and shows the error text in the empty view.
	 */
	public void onAppLoadError(String error) {
		mEmptyProgressView.setVisibility(View.GONE);
		mEmptyTextView.setText(error);
	}

	@Override
	public void onAppLoaded() {
		mEmptyProgressView.setVisibility(View.GONE);
		mEmptyTextView.setText(R.string.no_application);
		applySorter();
	}

	/*
	 * 
	 * @see com.mivavan.rambooster.appman.AppManBeta.OnAppLoaderListener#
	 * onAppRemoved(com.mivavan.rambooster.model.App)
	 */
	@Override
	public void onAppRemoved(App item) {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
			notifyHeaderDataChanged();
		}
	}

	/**
	 * Appends the App carried in the intent's "app" extra and adds its size to the total; any
	 * exception is ignored.
	 */
	public void onAppUpdate(Intent intent) {
		try {
			App app = intent.getParcelableExtra("app");
			if(app != null){
				mData.add(app);
				mTotalAppSize += app.mAppSize;
				mAdapter.notifyDataSetChanged();
				notifyHeaderDataChanged();
			}
		} catch (Throwable e) {
		}

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.action_uninstall:

			// Copies the checked apps into a separate list so the dialog callback works on the
			// selection made at click time.
			final ArrayList<App> selectApps = new ArrayList<App>();
			ArrayList<App> apps = mData;
			for (App app : apps) {
				if (app.mChecked) {
					selectApps.add(app);
				}
			}

			UninstallDialogFragment.show(getFragmentManager(), selectApps,
					new UninstallDialogFragment.Callback() {

						@Override
						public void onDone() {
							// Runs when the dialog finishes and reconciles the list with what is
							// still installed.
							onDoneUninstall(selectApps);
						}
					});
			break;
		default:
			break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mConf = Config.get(getActivity());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		MenuItem searchItem = menu.findItem(R.id.menu_search);
		// Search stays hidden for this list even though the inherited menu contains it.
		searchItem.setVisible(false); 
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_userapp, null);
		mData = new ArrayList<App>();
		mListView = (ListView) contentView.findViewById(R.id.list);
		// The receiver is kept so onDestroyView can unregister it.
		mAppReceiver = register(getActivity(), "ACTION_TO_SDCARD");
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);

		mListView.setEmptyView(contentView.findViewById(R.id.empty));
		mEmptyTextView = (TextView) contentView.findViewById(R.id.empty_text);
		mEmptyProgressView = (ProgressBar) contentView.findViewById(R.id.empty_progress);
		
		// If the external storage size can't be read, mStorageSize stays null and the header shows
		// only the app count.
		try {

			mStorageSize = StorageUtil.getStorageSize(Environment
					.getExternalStorageDirectory().getAbsolutePath());
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// The header is added before AppLoader sets the adapter, which older ListView versions
		// require for header views.
		addHeaderView();
		mButtonUninstall = (Button) contentView
				.findViewById(R.id.action_uninstall);
		mButtonUninstall.setOnClickListener(this);
		calculateSelectedCount();
		
		// AppLoader fills mData in the background; its onPreExecute binds the adapter to the same
		// list.
		mAppLoader = new AppLoader(getActivity().getApplicationContext(), mData);
		mAppLoader.executeParalel(); // loading app to mData 
		return contentView;
	}

	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancels both loaders, allowing interruption, when the view is torn down.
		if (mAppLoader != null) {
			mAppLoader.cancel(true);
		}
		if (mAppInfoLoader != null) {
			mAppInfoLoader.cancel(true);
		}
		if (mAppReceiver != null) {
			// unregisterReceiver throws if the receiver is not registered; that exception is
			// swallowed.
			try {
				getActivity().unregisterReceiver(mAppReceiver);
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Resets the selection totals, removes each selected app whose package is gone, and counts
	 * only those still installed. For example, three selected apps with one uninstalled leave
	 * mSelectedCount at 2.
	 */
	protected void onDoneUninstall(ArrayList<App> selectApps) {
		if (selectApps != null) {
			mSelectedCount = 0;
			mSelectedSize = 0;
			for (App app : selectApps) {
				if(!PackageUtil.hasPackage(getActivity(), app.getPackage())){
					removeApp(app);
				}else {
					mSelectedCount++;
					mSelectedSize+= app.getSize();
				}
			}

		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Skips past the header: list position 1 becomes adapter item 0, and the header's position
		// 0 becomes -1 and is ignored.
		position = position - 1;
		if (position != -1 && position < mAdapter.getCount()) {
			mCurCheckPosition = position;
			showDetails(mAdapter.getItem(position));
			addActionCount(1);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		position = position - 1;

		// Uses the same header offset as onItemClick; returning true consumes the long press.
		if (position != -1 & position < mAdapter.getCount()) {
			mCurCheckPosition = position;
			showDetails(mAdapter.getItem(position));
			addActionCount(1);
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Hides the hint shown by showDetails, then checks whether the app opened in details has
		// changed.
		HintViewService.hide(getActivity());
		onAppDetailResult();
	}

	@Override
	protected void onSearchClose() {
		super.onSearchClose();
		if (mAdapter != null) {
			// A null constraint restores the full list.
			mAdapter.getFilter().filter(null);
		}
	}

	@Override
	protected void onSearchQueryTextChange(String query) {
		if (mAdapter != null && mLoaded) {
			mAdapter.getFilter().filter(query);
		}
	}

	/**
	 * Removes the app from the adapter and subtracts its size from the total; before the adapter
	 * exists it does nothing.
	 */
	public void removeApp(App app) {
		if (app == null) {
			return;
		}
		if (mAdapter != null) {
			mAdapter.remove(app);
			mTotalAppSize -= app.mAppSize;
			mAdapter.notifyDataSetChanged();
			notifyHeaderDataChanged();
		}
	}

	@Override
	protected void setSorter(int sortType) {
		mConf.setSortUserApp(sortType);
		applySorter();

	}

	/**
	 * Remembers the app. Only when showRequestOverlay() returns true does it open the app's detail
	 * screen and show the move-storage hint over it.
	 */
	protected void showDetails(App app) {
		if (app == null) {
			return;
		}
		mCurCheckItem = app;
		if (showRequestOverlay()) {
			app.showAppDetail(getActivity());
			String title = getString(R.string.guild_text_move_storage);
			HintViewService.show(getActivity(), title);
		}
	}

	/**
	 * Second pass that runs after AppLoader; progress refreshes the rows and header, and on finish
	 * it sorts again and enables search.
	 */
	class AppInfoLoader extends AppInfoLoaderTask {

		public AppInfoLoader(Context context) {
			super(context, 1);
		}

		 
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				mAdapter.notifyDataSetChanged();
				applySorter();
				mLoaded = true;
			} catch (Throwable e) {
			}
		}

		 
		@Override
		protected void onProgressUpdate(Object... result) {
			super.onProgressUpdate(result);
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
		protected App makeAndFilter(PackageInfo info) {
			ApplicationInfo appInfo = info.applicationInfo;
			if (appInfo != null
					&& (appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
				App app = new App(mPm, info);
				return app;
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<App> result) {
			super.onPostExecute(result);
			try {
				mEmptyProgressView.setVisibility(View.GONE);
				mEmptyTextView.setText(R.string.no_application);
				applySorter();
				// Details load for an array copy of mData, so apps added to the list later are not
				// part of that pass.
				mAppInfoLoader = new AppInfoLoader(mContext);
				mAppInfoLoader.executeParalel(mData.toArray(new App[0]));
			} catch (Throwable e) {
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The adapter is created here, before any loading, from mData; the fragment's
			// callbacks skip redrawing until it exists.
			mAdapter = new AppListAdapter(getActivity().getApplicationContext(), mData);
			mListView.setAdapter(mAdapter);

		}

		@Override
		protected void onProgressUpdate(App... result) {
			super.onProgressUpdate(result);
			try {
				mAdapter.notifyDataSetChanged();
				notifyHeaderDataChanged();
			} catch (Throwable e) {
			}

		}

	}

	class AppListAdapter extends ArrayAdapter<App> implements
			android.view.View.OnClickListener {
		private Context mContext;
		protected LayoutInflater mInflater;

		public AppListAdapter(Context context, ArrayList<App> objects) {
			super(context, objects);
			this.mContext = context;
			mInflater = LayoutInflater.from(context);
			context.getResources().getColor(R.color.color_default_app);
			context.getResources().getColor(R.color.auto_start_off);
		}

		@Override
		public View getView(int position, View convertView,
				final ViewGroup parent) {
			TextView name, size;
			View view = convertView;
			ItemHolder holder;
			// Rows are recycled: a new view gets a fresh holder, and a reused one gets its holder
			// back from the tag.
			if (view == null) {
				// The row of the user-app list: its select area, size and check box toggle the
				// app for uninstalling; the last-used and auto-start lines are not shown here.
				view = mInflater.inflate(R.layout.item_user_app, parent,
						false);
				holder = new ItemHolder();
				holder.mIcon = (ImageView) view.findViewById(R.id.app_icon);
				holder.mName = (TextView) view.findViewById(R.id.app_name);
				holder.mSize = (TextView) view.findViewById(R.id.app_size);
				holder.mCheck = (CheckBox) view.findViewById(R.id.check);
				holder.mSelectView = view.findViewById(R.id.select_view);
				view.findViewById(R.id.time_last_used).setVisibility(View.GONE);
				view.findViewById(R.id.app_auto_start).setVisibility(View.GONE);
				view.setTag(holder);
			} else {
				holder = (ItemHolder) view.getTag();
			}

			final App item = getItem(position);
			size = holder.mSize;
			size.setText(item.getSize(mContext));
			// The size text, select area and check box each carry the App as their tag, so the
			// shared onClick can toggle it.
			size.setTag(item);
			size.setOnClickListener(this);
			holder.mSelectView.setTag(item);
			holder.mSelectView.setOnClickListener(this);
			holder.mCheck.setTag(item);
			holder.mCheck.setChecked(item.mChecked);
			holder.mCheck.setOnClickListener(this);

			name = holder.mName;
			name.setText(item.getName());

			// Uses the cached drawable first, then the bitmap, then the default icon. An icon not
			// yet loaded shows the default while IconLoaderTask loads into this ImageView.
			if (item.isIconLoaded) {
				if (item.cachedIcon != null) {
					holder.mIcon.setImageDrawable(item.cachedIcon);
				} else {
					Bitmap bitmap = item.getIcon();
					if (bitmap == null) {
						holder.mIcon.setImageResource(R.drawable.app);
					} else {
						holder.mIcon.setImageBitmap(bitmap);
					}
				}
			} else {
				holder.mIcon.setImageResource(R.drawable.app);
				new IconLoaderTask(mContext, item, holder.mIcon)
						.executeParalel();
			}

			return view;
		}

		@Override
		public void onClick(View view) {
			int id = view.getId();
			switch (id) {
			case R.id.select_view:
			case R.id.check:
			case R.id.app_size:
				App app = (App) view.getTag();
				app.mChecked = !app.mChecked;
				if (app.mChecked) {
					mSelectedCount++;
					mSelectedSize += app.getSize();
				}else {
					mSelectedCount--;
					mSelectedSize -= app.getSize();
				}
				notifyDataSetChanged();
				break;
			default:
				break;
			}

		}

		/**
		 * Views of one row, looked up once and cached on the row's tag.
		 */
		class ItemHolder {
			public ImageView mIcon;
			public TextView mName, mSize;
			public CheckBox mCheck;
			public View mSelectView;

		}

	}

}
