/*
 * Shows every installed app and lets the user toggle its membership in the whitelist kept by
 * DataHelper. onCreate finds the list view, gets the database, and then calls initViewData. That
 * method wraps mApps in a WhitelistAdapter and starts a background load that reads the stored
 * whitelist state for each app. Each app found is sent to the UI thread, added to the adapter and
 * the list resorted. Tapping a row or its checkbox goes through addAppToWhileList, which writes
 * the change to the database and to the item's isCheck flag. A long press opens the system
 * settings page for that app.
 */
package com.mivavan.rambooster;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.mivavan.rambooster.adapter.WhitelistAdapter;
import com.mivavan.rambooster.db.DataHelper;
import com.mivavan.rambooster.model.AppDetail;
import com.mivavan.rambooster.util.AppUtil;
import com.mivavan.util.AsyncTaskCompat;
import com.belrolia.ramboosterpro.R;

import java.util.ArrayList;
import java.util.Collections;

public class WhitelistAppActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, View.OnClickListener {

	/**
	 * Assigned in initViewData before the loader starts, because onProgressUpdate and
	 * onPostExecute use it.
	 */
	private WhitelistAdapter	adapter				= null;
	/**
	 * Same list object the adapter wraps, so sorting it in place reorders what the adapter shows.
	 */
	private ArrayList<AppDetail>	mApps              = new ArrayList<AppDetail>();
	ListView					mListView;
	public DataHelper			mDB;

	Context context = this;

	/**
	 * The packages listed here can be added to the whitelist but never removed, and they always
	 * produce a toast. Any other app is toggled. Adding it is silent. Removing it shows a toast
	 * only when AppUtil reports a stored preference string for that package.
	 */
	private void addAppToWhileList(AppDetail app) {
		String message;
		if (app.mPakge_name.equals("com.android.systemui")
				|| app.mPakge_name.equals("system") || app.mPakge_name.equals("android")
				|| app.mPakge_name.equals("android.process.acore") || app.mPakge_name.equals("com.android.phone")
				|| app.mPakge_name.equals("android.process.media") || app.mPakge_name.equals("com.android.bluetooth")
				|| app.mPakge_name.equals("com.android.settings")) {
			// system packages always stay in the whitelist
			if (!app.isCheck) {
				// The database row and isCheck change together because WhitelistAdapter draws the
				// checkbox from isCheck.
				mDB.CreateData(app.mPakge_name);
				app.setCheck(true);
				adapter.notifyDataSetChanged();
			}
			// This message is shown whether the package was just added or was already in the
			// whitelist.
			message = getString(R.string.app_should_inside_whitelist, app.getLabel(context));
		} else {
			if (!app.isCheck) {
				mDB.CreateData(app.mPakge_name);
				app.setCheck(true);
				adapter.notifyDataSetChanged();
				// Adding a regular app returns here, so no toast is shown.
				return;
			} else {
				mDB.DeleteData(app.mPakge_name);
				app.setCheck(false);
				adapter.notifyDataSetChanged();
				if (!AppUtil.getPreferenceStringExist(context, app.mPakge_name)) {
					return;
				} else {
					message = context.getString(R.string.launcher_should_inside_whitelist, app.getLabel(context));
				}
			}
		}
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	private void getDataApp() {
		new AsyncTaskCompat<Void, AppDetail, Void>() {

			@Override
			protected Void doInBackground(Void... arg0) {
				// Runs on the background thread, once for each installed application returned by
				// the package manager.
				for (ApplicationInfo appInf: getPackageManager().getInstalledApplications(
						PackageManager.GET_META_DATA)) {
					// An exception for one app drops only that app; the loop goes on to the next
					// one.
					try {
						AppDetail app = new AppDetail(appInf);
						app.setApplicationInfo(appInf);
						// Icon and label are requested here on the background thread; their return
						// values are not kept.
						app.getIcon(context);
						app.getLabel(context);
						// Seeds isCheck from the database, so each row opens with its stored
						// whitelist state.
						app.setCheck(mDB.CheckData(app.mPakge_name));
						publishProgress(app);
					} catch (Throwable e) {
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// One refresh after the last item, then the spinner turned on in onPreExecute and
				// loaddata is hidden.
				adapter.notifyDataSetChanged();
				hideProgress();
			}

			@Override
			protected void onPreExecute() {
				showProgress(); 
			}

			@Override
			protected void onProgressUpdate(AppDetail... values) {
				// The adapter wraps mApps, so the sort below reorders the same list that
				// was just appended to.
				adapter.add(values[0]);
				// Sorting after every add keeps the list ordered by AppSorterWhileList while items
				// arrive. A sort failure is printed and the current order is kept.
				try {
					Collections.sort(mApps, new AppDetail.AppSorterWhileList());
				} catch (Throwable e) {
					e.printStackTrace();
				}

			}

		}.executeParalel();

	}

	/**
	 * A null app returns at once. Otherwise the standard application-details settings screen is
	 * tried first, and the explicit settings class with a "pkg" extra is tried only if that start
	 * throws.
	 */
	private void handleManage(ApplicationInfo app) {
		if (app == null)
			return;
		boolean ok = false;
		try {
			Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(Uri.parse("package:" + app.packageName));
			startActivityForResult(intent, 0);
			ok = true;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if (!ok) {
			try {
				Intent intent = new Intent();
				intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
				intent.putExtra("pkg", app.packageName);
				startActivityForResult(intent, 0);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	private void hideProgress() {
		setProgressBarIndeterminateVisibility(false);
	}

	private void initViewData() {
		adapter = new WhitelistAdapter(this, mApps);
		adapter.setOnclickListener(this);
		mListView.setAdapter(adapter);
		loaddata();
	}

	private void loaddata() {
		showProgress();
		getDataApp();
	}

	private void showProgress() {
		setProgressBarIndeterminateVisibility(true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.check:
			AppDetail app = (AppDetail) v.getTag();
			addAppToWhileList(app);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, so this call comes first,
		// ahead of setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_whitelist);
		setTitle(R.string.white_list_app);
		// The database is needed by the loader and the click handlers, so it is set before
		// initViewData.
		mDB = DataHelper.getInstance(context);
		mListView = (ListView) findViewById(R.id.listView1);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		setDisplayHomeAsUpEnabled(true);
		// Needs mListView, because initViewData attaches the adapter to it.
		initViewData();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		AppDetail app = adapter.getItem(position);
		addAppToWhileList(app);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		AppDetail app = adapter.getItem(position);
		handleManage(app.getApplicationInfo());
		// Returning true consumes the long press, so onItemClick does not also toggle the app.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
