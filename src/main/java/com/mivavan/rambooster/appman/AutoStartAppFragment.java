/*
 * Lists installed apps that have an auto-start entry and lets the user toggle that entry.
 * onCreateView builds the list and starts AppLoader, whose makeAndFilter keeps only auto-start
 * apps and marks the running ones. The loader's onPreExecute attaches an AppListAdapter over the
 * shared mData list, progress updates refresh it, and onPostExecute sorts by running state and
 * sets mLoaded, which gates search filtering. A tap opens the toggle dialog when mIsRoot is set,
 * or else the app's detail or uninstall screen, while a long press always opens details. The
 * toggle dialog switches the component through CmdUtil and updates the app's state flags.
 */
package com.mivavan.rambooster.appman;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.rambooster.CONST;
import com.mivavan.rambooster.adapter.ArrayAdapter;
import com.mivavan.rambooster.model.App;
import com.mivavan.rambooster.util.CmdUtil;
import com.mivavan.rambooster.util.Config;
import com.belrolia.ramboosterpro.R;

import java.util.ArrayList;
import java.util.Comparator;

public class AutoStartAppFragment extends BaseAppFragment implements
		AdapterView.OnItemClickListener, CONST, AdapterView.OnItemLongClickListener {



	/**
	 * Each row shows an icon, a name, a running marker and an auto-start label whose color follows
	 * the app's current auto-start state.
	 */
	class AppListAdapter extends ArrayAdapter<App> {

		class ItemHolder {
			public TextView mAutoStart;
			public ImageView mIcon;
			public TextView mName;
			public TextView mRunning;
		}

		/**
		 * Both colors are resolved once in the constructor, so getView does no resource lookup per
		 * row.
		 */
		private int mColorDisableAutoStart;
		private int mColorEnableAutoStart;
		private Context mContext;

		protected LayoutInflater mInflater;

		public AppListAdapter(Context context,
				ArrayList<App> apps) {
			super(context, apps);
			this.mContext = context;
			this.mInflater = LayoutInflater.from(context);
			this.mColorEnableAutoStart = context.getResources().getColor(
					R.color.color_default_app);
			this.mColorDisableAutoStart = context.getResources().getColor(
					R.color.auto_start_off);
		}

		/**
		 * Apps without an auto-start entry hide the label entirely; the others show it in the
		 * enabled or the disabled color.
		 */
		private void setAutoStart(TextView textView, App app) {
			if (app.hasAutoStart()) {
				textView.setVisibility(View.VISIBLE);
				textView
						.setTextColor(app.autoStart() ? this.mColorEnableAutoStart
								: this.mColorDisableAutoStart);
			} else {
				textView.setVisibility(View.GONE);
			}
		}

		public View getView(int position, View convertView,
				ViewGroup parent) {

			ItemHolder holder;
			// Rows are recycled. A new row is inflated and its views cached in an ItemHolder tag
			// only when convertView is null; otherwise the tag is reused, and every field below is
			// rewritten so no state carries over from the previous app.
			if (convertView == null) {
				convertView = this.mInflater.inflate(
						R.layout.item_autostart_app, parent, false);
				holder = new ItemHolder();
				holder.mIcon = ((ImageView) convertView
						.findViewById(R.id.app_icon));
				holder.mName = ((TextView) convertView
						.findViewById(R.id.app_name));

				holder.mAutoStart = ((TextView) convertView
						.findViewById(R.id.app_auto_start));
				holder.mRunning = ((TextView) convertView
						.findViewById(R.id.app_running));

				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}
			App app = getItem(position);
			setAutoStart(holder.mAutoStart, app);
			holder.mName.setText(app.getName());
			// Icon order is the cached drawable, then the getIcon bitmap, then the default app
			// drawable. Until isIconLoaded is set, the placeholder is shown and an IconLoaderTask
			// is started for this ImageView on every bind.
			if (app.isIconLoaded) {
				Drawable cachedIcon = app.cachedIcon;
				if (cachedIcon != null) {
					holder.mIcon
							.setImageDrawable(cachedIcon);
				} else {

					Bitmap icon = app.getIcon();
					if (icon == null) {
						holder.mIcon
								.setImageResource(R.drawable.app);

					} else {
						holder.mIcon
								.setImageBitmap(icon);

					}
				}
			} else {
				holder.mIcon
						.setImageResource(R.drawable.app);
				new IconLoaderTask(this.mContext, app,
						holder.mIcon)
						.executeParalel();
			}

			if (app.isRunning()) {
				holder.mRunning
						.setVisibility(View.VISIBLE);
			} else {
				holder.mRunning
						.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	/**
	 * Given the same mData list that onPreExecute hands to the adapter.
	 */
	class AppLoader extends BaseAppFragment.AppLoaderTask {
		public AppLoader(Context context, ArrayList<App> apps) {
			super(context, apps);
		}

		/**
		 * Returns null for packages without applicationInfo and for apps that isAutoStart rejects;
		 * an accepted app gains STATE_RUNNING when isRunning reports its package.
		 */
		protected App makeAndFilter(PackageInfo packageInfo) {
			App app = null;
			if (packageInfo.applicationInfo == null)
				return app;
			app = new App(this.mPm, packageInfo);
			if (!isAutoStart(app)) {
				app = null;
			} else {
				boolean running = isRunning(packageInfo.packageName);
				if (running) {
					app.addState(App.STATE_RUNNING);
				}
			}

			return app;
		}

		protected void onPostExecute(
				ArrayList<App> apps) {
			super.onPostExecute(apps);

			// Sort type 5 selects the running comparator in getSorter. Any throwable here, for
			// example from views already torn down, is swallowed, and mLoaded then stays false.
			try {
				mEmptyProgressView.setVisibility(View.GONE);
				mEmptyTextView.setText(R.string.no_application);
				applySorter(5);
				mLoaded=true;
			} catch (Throwable ignored) {
			}
		}

		protected void onPreExecute() {
			super.onPreExecute();
			// The adapter is created just before loading and replaces whatever onCreateView
			// attached; it uses the application context. If this throws, mAdapter stays as it was.
			try {
				mAdapter = new AppListAdapter(getActivity()
						.getApplicationContext(), mData);
				mListView.setAdapter(mAdapter);
			} catch (Throwable ignored) {
			}
		}

		protected void onProgressUpdate(App[] apps) {
			super.onProgressUpdate(apps);
			// Redraws the list after the superclass has handled the published apps.
			mAdapter.notifyDataSetChanged();
		}
	}


	private AppListAdapter mAdapter;
	private ProgressBar mEmptyProgressView;
	private TextView mEmptyTextView;
	private ArrayList<App> mData;
	private ListView mListView;
	private AppLoader mAppLoader;
	/**
	 * Set only after the first load and sort complete; until then search text changes are ignored.
	 */
	private boolean mLoaded=false;
	
	private void applySorter(int sortType) {
		if (this.mAdapter == null) {
			
		} else {
			this.mAdapter.sort(getSorter(sortType));
		}
	}
	
	/**
	 * Type 5 sorts by running state and type 0 by name from A to Z; any other value, such as 1,
	 * falls to the auto-start comparator.
	 */
	private Comparator<App> getSorter(int sortType) {
		Comparator<App> sorter = null;
		switch (sortType) {
		default:
			sorter = new App.AppAutoStartComparatorM();
			break;
		case 5:
			sorter = new App.AppRunningComparatorM();

			break;
		case 0:
			sorter = new App.AppNameComparatorAZ();
		}
		return sorter;
	}

	public static AutoStartAppFragment newInstance() {
		return new AutoStartAppFragment();
	}
	
	/**
	 * The title, the message and the neutral button label are chosen from the auto-start state
	 * when the dialog is built; the click handler reads that state again when the button is
	 * pressed.
	 */
	private void showToggleDialog(final App app) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity());
		builder.setTitle(app.getName());
		builder
				.setMessage(app.autoStart() ? R.string.message_auto_start
						: R.string.message_auto_start_enable);
		AlertDialog dialog = builder
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialogInterface,
									int which) {
								dialogInterface.dismiss();
							}
						})
				.setNeutralButton(
						app.autoStart() ? R.string.disable
								: R.string.enable,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialogInterface,
									int which) {
								// The boot receiver is switched in the root shell, then the state
								// flag and the list follow.
								if (app.autoStart()) {
									CmdUtil.get(getActivity()).disable(app.component.getPackageName(), app.component.getClassName());
									app
											.removeState(App.STATE_ENABLE_AUTO_START);
								} else {
									CmdUtil.get(getActivity()).enable(app.component.getPackageName(), app.component.getClassName());
									app.addState(App.STATE_ENABLE_AUTO_START);
								}
								// Redrawing the rows makes the auto-start label color follow the
								// new state flag.
								mAdapter.notifyDataSetChanged();
							}
						}).create();
		dialog.show();
	}

	@Override
	protected int getMenuResId() {
		return R.menu.menu_appman_auto_start_option;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Read once when the fragment is created and kept in the inherited mConf field.
		mConf=Config.get(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the XML root's layout params are not resolved against any
		// container.
		View view=inflater.inflate(
							R.layout.fragment_userapp, null);

		// A fresh list on each view creation; the loader fills it, and the adapter built in
		// onPreExecute wraps it.
		this.mData = new ArrayList<>();
		this.mListView = (ListView) view.findViewById(R.id.list);
		this.mListView.setOnItemClickListener(this);
		this.mListView.setOnItemLongClickListener(this);

		this.mListView.setEmptyView(view.findViewById(R.id.empty));
		this.mEmptyTextView = ((TextView) view.findViewById(R.id.empty_text));
		this.mEmptyProgressView = ((ProgressBar) view.findViewById(R.id.empty_progress));

		getActivity().setTitle(R.string.auto_start);

		// On first creation mAdapter can still be null here; the loader's onPreExecute installs
		// the adapter that the list uses.
		this.mListView.setAdapter(this.mAdapter);

		this.mAppLoader = new AppLoader(getActivity()
				.getApplicationContext(), this.mData);
		this.mAppLoader.executeParalel();
		checkRoot();
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (this.mAppLoader != null) {
			// A pending load is cancelled whenever the view is destroyed, and a new one starts on
			// the next onCreateView.
			this.mAppLoader.cancel(true);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		App app;
		// Positions outside 0 to count minus 1 are ignored. Without root, system apps open their
		// detail page and all other apps open the uninstall screen instead of the toggle dialog;
		// every handled click adds 1 to the action count.
		if ((position != -1) && (position < this.mAdapter.getCount())) {
			app = this.mAdapter.getItem(position);
			if (mIsRoot) {
				showToggleDialog(app);
			} else {
				if (app.isSystemApp()) {
					app
							.showAppDetail(getActivity());
				} else {
					app.showAppUninstall(getActivity());
				}
			}

			addActionCount(1);
		}
	}
	
	public boolean onItemLongClick(AdapterView<?> parent,
			View view, int position, long id) {
		// A long press shows details whether or not root is available, and returning true consumes
		// the event, so no regular click follows.
		if ((position != -1) & (position < this.mAdapter.getCount())) {
			App app = mAdapter.getItem(position);
			showDetails(app);
		}
		return true;
	}
	
	@Override
	protected void onSearchClose() {
		super.onSearchClose();
		if (this.mAdapter != null) {
			// Clears the filter when search closes, so the list is no longer narrowed by the last
			// query.
			this.mAdapter.getFilter().filter(null);
		}
	}
	
	@Override
	protected void onSearchQueryTextChange(String query) {
		// Queries typed before loading finishes are dropped, not queued.
		if ((this.mAdapter != null) && (mLoaded)) {

			this.mAdapter.getFilter().filter(query);
		}
	}
	
	@Override
	protected void setSorter(int sortType) {
		applySorter(sortType);
	}
	
	/**
	 * A null app does nothing, and a failure to open the detail screen shows a short toast instead
	 * of propagating.
	 */
	protected void showDetails(App app) {
		if (app != null)
			try {
				app.showAppDetail(getActivity());
			} catch (Throwable e) {
				Toast.makeText(getActivity(), R.string.uninstall_failed,
						Toast.LENGTH_SHORT).show();
			}
	}
}
