/*
 * Lists preinstalled system apps so the user can freeze or unfreeze them. onCreateView builds the
 * list with a count header and starts AppLoader. AppLoader keeps only FLAG_SYSTEM packages, marks
 * frozen and running ones, and appends them to mData, the list AppListAdapter is bound to.
 * Clicking an item opens a dialog when root was detected, otherwise the app-details page with a
 * hint overlay. On return, onResume hides the hint and rereads the frozen state of the last
 * touched item; search filtering works only after loading finishes.
 */
package com.mivavan.rambooster.appman;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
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
import com.mivavan.rambooster.service.HintViewService;
import com.mivavan.rambooster.util.FabricHelper;
import com.belrolia.ramboosterpro.R;

import java.util.ArrayList;
import java.util.Comparator;

public class DisableAppFragment extends BaseAppFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private AppLoader mAppLoader;

	private ListView mListView;
	private TextView mHeaderAppCountView;
	private TextView mHeaderAppStorageView;
	private AppListAdapter mAdapter;
	private ProgressBar mEmptyProgressView;
	private TextView mEmptyTextView;
	/**
	 * Backing list shared by AppLoader and AppListAdapter, recreated in each onCreateView.
	 */
	private ArrayList<App> mData;
	/**
	 * Set in onPostExecute; until then search queries are ignored.
	 */
	private boolean mLoaded = false;
	/**
	 * Adapter index of the last clicked item, header excluded; onAppDetailResult refreshes this
	 * item. It starts at 0.
	 */
	private int mCurCheckPosition;

	private void addHeaderView() {
		View headerView = LayoutInflater.from(
						getActivity()).inflate(
								R.layout.header_system_app, null);
		mHeaderAppCountView = (TextView) headerView.findViewById(R.id.text1);
		mHeaderAppStorageView = (TextView) headerView.findViewById(R.id.text2);
		mListView.addHeaderView(headerView);
		// Needs mData, so onCreateView creates it first; before loading starts, the header shows
		// zero apps.
		notifyHeaderDataChanged();
	}

	private void applySorter(int order) {
		if (mAdapter != null) {
			mAdapter.sort(getSorter(order));
		}
	}

	/**
	 * Order 0 sorts by name A to Z, 2 sorts by state, and any other value falls back to the
	 * system-type order.
	 */
	private Comparator<App> getSorter(int order) {
		switch (order) {
		case 0:
			return new App.AppNameComparatorAZ();
		case 2:
			return new App.AppStateComparatorM();
		default:
			return new App.SystemTypeComparator();
		}
	}

	public DisableAppFragment() {};
	
	public static DisableAppFragment newInstance() {
		 return new DisableAppFragment();
	}
	
	private void notifyDataChanged() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	private void notifyHeaderDataChanged() {
		// Counts mData, the full loaded list, not the filtered view. The storage line is hidden
		// because AppLoader loads no sizes.
		mHeaderAppCountView.setText(getString(R.string.apps_, mData.size()));
		mHeaderAppStorageView.setVisibility(View.INVISIBLE);
	}

	private void onAppDetailResult() {
		try {
			// refresh the frozen state of the app whose details were last opened
			if (mAdapter != null ) {
					int s = mAdapter.getCount();
					// The index is checked against the adapter's current count because the list
					// may have been filtered since the click. At the first resume it is 0, so the
					// first item, if any, is refreshed.
					if(mCurCheckPosition >= 0 && mCurCheckPosition < s) {
						App app = mAdapter.getItem(mCurCheckPosition);
						PackageManager pm = getActivity().getPackageManager();
						int state = pm.getApplicationEnabledSetting(app.getPackage());	
						if(state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || state== PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
							app.addState(App.STATE_FREEZE);
						}else if(state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED && state!= PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER){
							app.removeState(App.STATE_FREEZE);
						}
					}
					notifyDataChanged();
			}
		} catch (Throwable e) {
			FabricHelper.report("DisableAppFragment -onAppDetailResult", e);
		}
	}
	
	@Override
	protected int getMenuResId() {
		return R.menu.menu_appman_disable;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getActivity().setTitle(R.string.disable);
		mData = new ArrayList<App>();
		View contentView = inflater.inflate(R.layout.fragment_sysapp, null);
		mListView = (ListView) contentView.findViewById(R.id.list);
		mListView.setEmptyView(contentView.findViewById(R.id.empty));
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mEmptyProgressView = (ProgressBar) contentView.findViewById(R.id.empty_progress);
		mEmptyTextView = (TextView) contentView.findViewById(R.id.empty_text);

		addHeaderView();
		
	    // The loader fills mData in place, and the adapter created in onPreExecute shows it.
	    mAppLoader = new AppLoader(getActivity().getApplicationContext(), mData);
	    mAppLoader.executeParalel();
	    
	    // Runs in parallel with loading; until it finishes, mIsRoot stays false and clicks open
	    // the details page.
	    checkRoot();
	    return contentView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mAppLoader != null) {
			// Cancelling makes the background walk stop at the next package.
			mAppLoader.cancel(true);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 is the header view, so positions shift by one and a header click gives -1,
		// which is ignored. Example: position 3 maps to adapter item 2.
		int pos = position - 1;
		if (pos != -1) {
			mCurCheckPosition = pos;
			App app = mAdapter.getItem(pos);
			if(mIsRoot) {
				// With root, a dialog acts on the app, and dismissing it redraws the list to show
				// any state change.
				SysAppDialogFragment.showDialog(getFragmentManager(), app, new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						mAdapter.notifyDataSetChanged();
					}
				});
			}else {
				showDetails(app);
			}
			addActionCount(1);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		int pos = position - 1;
		if (pos != -1) {
			mCurCheckPosition = pos;
			App app = mAdapter.getItem(pos);
			// A long press always opens the details page, even with root.
			showDetails(app);
		}
		return true;
	}

	
	@Override
	public void onResume() {
		super.onResume();
		// Hides the hint that showDetails put up, once the user returns to this screen.
		HintViewService.hide(getActivity());
		onAppDetailResult();
	}
	
	@Override
	protected void onSearchClose() {
		super.onSearchClose();
		if (mAdapter != null) {
			mAdapter.getFilter().filter(null);
		}
	};

	@Override
	protected void onSearchQueryTextChange(String query) {
		// Queries arriving before loading finishes are dropped, not queued.
		if (mAdapter != null && mLoaded) {
			mAdapter.getFilter().filter(query);
		}
	}
	
	@Override
	protected void setSorter(int order) {
		applySorter(order);
	}
	
	@SuppressWarnings("deprecation")
	class AppListAdapter extends ArrayAdapter<App> {
		
		class ItemHolder {
			public ImageView mIcon;
			public TextView mName;
			public TextView mFlags;
		}

		protected LayoutInflater mInflater;
		private int mBgColorFrozen;
		private Context mContext;

		public AppListAdapter(Context context, ArrayList<App> apps) {
			super(context, apps);
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
			mBgColorFrozen = context.getResources().getColor(R.color.bg_app_frozen);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemHolder holder;
			// A recycled row reuses its holder, so every field below is set on each call to
			// replace the previous app's values.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_running_app, parent, false);
				holder = new ItemHolder();
				holder.mIcon = (ImageView) convertView.findViewById(R.id.app_icon);
				holder.mName = (TextView) convertView.findViewById(R.id.app_name);
				holder.mFlags = (TextView) convertView.findViewById(R.id.app_running);

				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}
			App app = getItem(position);

			// Frozen or deleted apps get a solid background colour; others get the normal
			// selector.
			if (app.isDelete() || app.isFrozen()) {
				convertView.setBackgroundColor(mBgColorFrozen);
			} else {
				convertView.setBackgroundResource(R.drawable.bg_selector_common);
			}

			holder.mName.setText(app.getName());
			
			// Icon order is the cached drawable, then the bitmap from getIcon, then the default
			// image. An icon not yet loaded shows the default and starts an IconLoaderTask for
			// this view.
			if(app.isIconLoaded) {
				if(app.cachedIcon != null) {
					holder.mIcon.setImageDrawable(app.cachedIcon);
				}else {
					Bitmap iconBitmap = app.getIcon();
					if(iconBitmap == null) {
						holder.mIcon.setImageResource(R.drawable.app);
					}else {
						holder.mIcon.setImageBitmap(iconBitmap);
					}
				}
			}else {
				holder.mIcon.setImageResource(R.drawable.app);
				new IconLoaderTask(mContext, app, holder.mIcon).executeParalel();
			}
			
			if(app.isRunning()) {
				holder.mFlags.setVisibility(View.VISIBLE);
			}else {
				holder.mFlags.setVisibility(View.GONE);
			}
			
			return convertView;
		}
	}

	protected void showDetails(App app) {
		if(app == null) {
			return;
		}
		
		if(showRequestOverlay()) {
			app.showAppDetail(getActivity());
			// The hint tells the user to enable a frozen app, or to disable an active one, on the
			// details page.
			HintViewService.show(getActivity(), getString(	app.isFrozen() ? 
					R.string.guild_text_enable_system_app: R.string.guild_text_disable_system_app));
		}
	}
	
	/**
	 * Connects the loader to this fragment's views. The adapter is created before loading, the
	 * list and header are refreshed for each app, and the list is sorted by name when loading is
	 * done.
	 */
	class AppLoader extends AppLoaderTask {
		
		public AppLoader(Context context, ArrayList<App> apps) {
			super(context, apps);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Created on the UI thread before doInBackground, so rows appear as each app is
			// published.
			mAdapter = new AppListAdapter(getActivity().getApplicationContext(), mData);
			mListView.setAdapter(mAdapter);
		};

		@Override
		protected void onProgressUpdate(App... values) {
			// super adds the app to mData first; the refresh then shows it and updates the count.
			super.onProgressUpdate(values);
			try {
				mAdapter.notifyDataSetChanged();
				notifyHeaderDataChanged();
			} catch (Throwable e) {
			
			}
		}

		@Override
		protected App makeAndFilter(PackageInfo packageInfo) {
			// filter + Make app
			if(packageInfo.applicationInfo == null || ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)) {
				return null;
			}
			
			App app = new App(mPm, packageInfo);
			updateState(app);

			// The running-process list is fetched on the first call and reused for every later
			// package.
			if(isRunning(packageInfo.packageName)) {
				app.addState(App.STATE_RUNNING);
			}


			return app;
		}

		@Override
		protected void onPostExecute(ArrayList<App> result) {
			super.onPostExecute(result);
			 
	        try {
	        	mEmptyProgressView.setVisibility(View.GONE);
	        	mEmptyTextView.setText(R.string.no_application);
	        	// After loading, the default order is by name, and then search is enabled.
	        	applySorter(0);
	        	mLoaded = true;
	        }catch (Throwable e) {
	        	
	        }
			
		}

		
	}
	
}
