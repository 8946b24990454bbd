/*
 * Shows the installed apps that can still be hibernated and lets the user stop them. AppLoader
 * fills mData in the background, and AppListAdapter shows it as rows. Both share that one list, so
 * removals and notifications go through the adapter. A tap force-stops the app over a root shell
 * when root is available; otherwise it opens the app's detail screen with a hint overlay. On
 * return, onResume re-checks the last tapped app and drops it from the list once it can no longer
 * be hibernated.
 */
package com.mivavan.rambooster.appman;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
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

import com.mivavan.rambooster.CONST;
import com.mivavan.rambooster.adapter.ArrayAdapter;
import com.mivavan.rambooster.model.App;
import com.mivavan.rambooster.service.HintViewService;
import com.mivavan.rambooster.util.AppUtil;
import com.mivavan.rambooster.util.CmdUtil;
import com.mivavan.rambooster.util.Config;
import com.mivavan.rambooster.util.PackageUtil;
import com.mivavan.rambooster.util.RootUtil;
import com.belrolia.ramboosterpro.R;

import java.util.ArrayList;
import java.util.Comparator;

public class HibernateFragment extends BaseAppFragment implements
		AppManBeta.OnAppLoaderListener, AdapterView.OnItemClickListener, CONST,
		AdapterView.OnItemLongClickListener {
	
	private ListView mListView;
	
	private AppListAdapter mAdapter;
	
	private ArrayList<App> mData;

	private AppLoader mAppLoader;

	private TextView mEmptyTextView;

	private ProgressBar mEmptyProgressView;
	
	/**
	 * Adapter position of the last tapped row; -1 means none, and verifyApp skips out-of-range
	 * values.
	 */
	private int mCurCheckPosition = -1;

	/**
	 * Set only after loading finishes, so search filtering is ignored while rows are still
	 * arriving.
	 */
	private boolean mLoaded;
	
	private void applySorter(int sortby) {
		if (mAdapter != null)
			mAdapter.sort(getSorter(sortby));
	}

	/**
	 * A sortby of 0 sorts by name A–Z; any other value, such as the 5 used after loading, sorts by
	 * the running-state comparator.
	 */
	private Comparator<App> getSorter(int sortby) {
		Comparator<App> comparator = sortby == 0 ? new App.AppNameComparatorAZ()
				: new App.AppRunningComparatorM();

		return comparator;
	}

	/**
	 * Only acts when showRequestOverlay returns true. The user then stops the app by hand on its
	 * detail screen, with the hint text floating over it.
	 */
	private void hibernate(App app) {

		if (showRequestOverlay()) {
			app.showAppDetail(getActivity());

			HintViewService.show(getActivity(),
					getString(R.string.guild_text_hibernate_app));
		}

	}

	public static HibernateFragment newInstance() {
		HibernateFragment fragment = new HibernateFragment();
		return fragment;
	}

	/**
	 * Runs after a root force-stop and on every resume, so the tapped row is re-checked once the
	 * user comes back from the detail screen.
	 */
	private void verifyApp() {
		int count = mAdapter.getCount();
		if (mCurCheckPosition >=0 && mCurCheckPosition < count) {
			App app = mAdapter.getItem(mCurCheckPosition);
			maybeRemoveApp(app);
		}
	}

	@Override
	protected int getMenuResId() {
		return R.menu.menu_appman_hibernate_option;
	}

	/**
	 * Re-reads the package's current flags so canHibernate sees its new state. An app that is
	 * still installed and still hibernatable stays. An uninstalled one goes only through
	 * removeApp, and a no-longer-hibernatable one is also removed from mData first.
	 */
	public void maybeRemoveApp(App app) {

		if (PackageUtil.hasPackage(getActivity(), app.getPackage())) {
			
			ApplicationInfo info = AppUtil.getMyApplicationInfo(getActivity(), app.getPackage());
			if (info != null) {
				app.setFlags(info.flags);
			}
			
			if (app.canHibernate()) {
				// still hibernatable, keep it in the list
				return;
			} else {
				// this app can no longer be hibernated, drop it
				mData.remove(app);
			}
		}
		removeApp(app);
	}

	@Override
	public void onAppAdded(App app) {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onAppChanged(App app) {
		
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onAppLoadError(String message) {
		mEmptyProgressView.setVisibility(View.GONE);
		mEmptyTextView.setText(message);
	}

	@Override
	public void onAppLoaded() {
		// Same end state as AppLoader.onPostExecute; applySorter(5) selects the running-state
		// comparator.
		mEmptyProgressView.setVisibility(View.GONE);
		mEmptyTextView.setText(R.string.no_application);
		applySorter(5);
	}

	@Override
	public void onAppRemoved(App app) {
		if (mAdapter != null ) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mConf = Config.get(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// mData is created here, before the loader is given it, so every view creation starts a
		// fresh list and a new load.
		View view = inflater.inflate(R.layout.fragment_sysapp, null);
		
		mData = new ArrayList<App>();

		getActivity().setTitle(R.string.hibernate);
		
		mListView = (ListView) view.findViewById(R.id.list);
		
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		
		mListView.setEmptyView(view.findViewById(R.id.empty));
		mEmptyTextView = (TextView) view.findViewById(R.id.empty_text);
		mEmptyProgressView = (ProgressBar) view
				.findViewById(R.id.empty_progress);

		mAppLoader = new AppLoader(getActivity().getApplicationContext(), mData);
		mAppLoader.executeParalel();
		
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mAppLoader != null) {
			// Stops the background load so its callbacks do not touch views that have been
			// destroyed.
			mAppLoader.cancel(true);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		if (position != -1 && position < mAdapter.getCount()) {
			App app = mAdapter.getItem(position);
			mCurCheckPosition = position;
			showDetails(app);
			// Taps and long presses both count as one action for the base fragment.
			addActionCount(1);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		
		// Same bounds check as onItemClick, but mCurCheckPosition is not updated, so verifyApp on
		// resume re-checks the last tapped row rather than this one.
		if (position != -1 & position < mAdapter.getCount()) {
			App app = mAdapter.getItem(position);
			if (app != null) {
				hibernate(app);
			}
			addActionCount(1);
		}
		
		// Returning true consumes the long press, so no normal click follows it.
		return true;
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		HintViewService.hide(getActivity());
		verifyApp();
	}
	
	@Override
	protected void onSearchClose() {
		super.onSearchClose();

		if (mAdapter != null) {
			// Filtering with null clears the query and brings back the full list.
			mAdapter.getFilter().filter(null);
		}
	}

	@Override
	protected void onSearchQueryTextChange(String newText) {
		if (mAdapter != null && mLoaded) {
			mAdapter.getFilter().filter(newText);
		}
	}
	
	public void removeApp(App app) {
		if (app == null ) return;
		if (mAdapter != null) {
			mAdapter.remove(app);
			mAdapter.notifyDataSetChanged();
		}

	}

	@Override
	protected void setSorter(int sortby) {
		applySorter(sortby);
	}
	
	protected void showDetails(App app) {
		if (app != null) {
			if (RootUtil.checkRoot()) {
				try {
					// Runs "am force-stop <package>" through the root shell. If this throws, the
					// catch falls through to the non-root hibernate path.
					String cmd = "am force-stop " + app.getPackage();
					CmdUtil.get(getActivity()).runRootCmd(cmd);
					verifyApp();
					return;
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			hibernate(app);
		}
	}
	
	class AppListAdapter extends ArrayAdapter<App> {
		private Context mContext;

		protected LayoutInflater mInflater;

		public AppListAdapter(Context context, ArrayList<App> items) {
			super(context, items);

			this.mContext = context;
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a new row caches its child views in an ItemHolder tag, and a
			// recycled row reuses them.
			ItemHolder holder = null;

			if (convertView == null) {

				convertView = mInflater.inflate(R.layout.item_running_app,
						parent, false);

				holder = new ItemHolder();

				holder.mIcon = (ImageView) convertView
						.findViewById(R.id.app_icon);

				holder.mName = (TextView) convertView
						.findViewById(R.id.app_name);
				holder.mFlags = (TextView) convertView
						.findViewById(R.id.app_running);
				convertView.setTag(holder);

			} else {
				holder = (ItemHolder) convertView.getTag();
			}

			App app = getItem(position);
			holder.mName.setText(app.getName());
			// Icon order: cached drawable first, then the app's bitmap, then the default icon when
			// the bitmap is null.
			if (app.isIconLoaded) {
				if (app.cachedIcon != null) {
					holder.mIcon.setImageDrawable(app.cachedIcon);
				} else {
					Bitmap icon = app.getIcon();
					if (icon == null) {
						holder.mIcon.setImageResource(R.drawable.app);
					} else {
						holder.mIcon.setImageBitmap(icon);
					}
				}
			} else {
				// The placeholder shows until IconLoaderTask, given this ImageView, loads the real
				// icon in the background.
				holder.mIcon.setImageResource(R.drawable.app);
				new IconLoaderTask(mContext, app, holder.mIcon)
						.executeParalel();
			}

			// The app_running label is shown only for apps the loader marked as running.
			if (app.isRunning()) {
				holder.mFlags.setVisibility(View.VISIBLE);
			} else {
				holder.mFlags.setVisibility(View.GONE);
			}

			return convertView;
		}

		class ItemHolder {

			public ImageView mIcon;

			public TextView mName;
			public TextView mFlags;

		}

	}
	
	
	class AppLoader extends AppLoaderTask {
		public AppLoader(Context context, ArrayList<App> data) {
			super(context, data);
		}

		@Override
		protected App makeAndFilter(PackageInfo info) {
			ApplicationInfo appInfo = info.applicationInfo;

			// skip device admins and apps that are already stopped
			boolean validApp = true;
			if (appInfo == null) {
				validApp = false;
			} else if (isDeviceAdmin(info.packageName)
					|| ((appInfo.flags & ApplicationInfo.FLAG_STOPPED) != 0)) {
				validApp = false;
			}

			if (validApp) {

				App app = new App(mPm, info);

				// The running state is set here, once, while loading, and is used by the
				// running-state sort and the row label.
				if (isRunning(info.packageName)) {
					app.addState(App.STATE_RUNNING);
				}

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
				applySorter(5);
				// Set last, so a search typed during loading has no effect; the catch also hides
				// failures when views are gone.
				mLoaded = true;
			} catch (Throwable e) {
				// DO NOTHING
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
			// The adapter wraps the same mData list the loader fills, so onProgressUpdate only
			// needs to notify it.
			mAdapter = new AppListAdapter(getActivity().getApplicationContext(),
					mData);
			mListView.setAdapter(mAdapter);
			}catch (Throwable e) {
				// DO NOTHING
			}
		}

		@Override
		protected void onProgressUpdate(App... values) {
			super.onProgressUpdate(values);
			mAdapter.notifyDataSetChanged();
		}

	}

	

}
