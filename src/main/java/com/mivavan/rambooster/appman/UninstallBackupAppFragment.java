/*
 * Shows the installed non-system apps in a checkable list with a header of app count and storage
 * use, and lets the user uninstall or back up the checked apps. onCreateView reads the sort choice
 * and fetches usage stats when usage access is granted. It then starts AppLoader, whose
 * onPreExecute binds an AppListAdapter over mData and whose completion starts AppInfoLoader over a
 * snapshot; that second loader sorts the list and sets mLoaded, which gates search filtering.
 * Check toggles in the adapter keep mSelectedCount and mSelectedSize, which drive the action bar
 * and the uninstall button label. Uninstalls go through the system delete screen (request 1001) or
 * UninstallDialogFragment, and each outcome is confirmed by asking the package manager whether the
 * package is still installed.
 */
package com.mivavan.rambooster.appman;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.usage.UsageStats;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.rambooster.CONST;
import com.mivavan.rambooster.RamBoosterApplication;
import com.mivavan.rambooster.adapter.ArrayAdapter;
import com.mivavan.rambooster.dialog.UninstallDialogFragment;
import com.mivavan.rambooster.junkscanner.ScannerFolderAlarm;
import com.mivavan.rambooster.model.ApkFileItem;
import com.mivavan.rambooster.model.App;
import com.mivavan.rambooster.util.AppUtil;
import com.mivavan.rambooster.util.Config;
import com.mivavan.rambooster.util.FormatUtil;
import com.mivavan.rambooster.util.Logging;
import com.mivavan.rambooster.util.PackageUtil;
import com.mivavan.rambooster.util.StorageUtil;
import com.mivavan.util.AsyncTaskCompat;
import com.belrolia.ramboosterpro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class UninstallBackupAppFragment extends BaseAppFragment implements
        AppManBeta.OnAppLoaderListener, AdapterView.OnItemClickListener, CONST, View.OnClickListener,
        AdapterView.OnItemLongClickListener {

    private ListView mListView;
    /**
     * Backing list of loaded apps: AppLoader fills it, the adapter is built over it, and removals
     * take apps out of both it and the adapter.
     */
    private final ArrayList<App> mData = new ArrayList<App>();
    private AppListAdapter mAdapter;
    private TextView mHeaderAppCountView;
    private TextView mHeaderAppStorageView;
    private ProgressBar mEmptyProgressView;
    private TextView mEmptyTextView;
    private StorageUtil.StorageSize mStorageSize;

    /**
     * Adapter index of the last tapped or long-pressed row, already shifted by one for the header
     * view; onAppDetailResult and onResume read it back.
     */
    private int mCurCheckPosition;
    /**
     * App whose uninstall or detail screen was last started; onUninstallResult checks this app
     * when the system delete screen returns.
     */
    private App mCurCheckItem;

    private Button mButtonUninstall;
    private Button mButtonBackup;
    private View mLayoutAction;

    private Context mContext;
    private List<UsageStats> mListAppsUsage;
    /**
     * Set only when AppInfoLoader finishes; until then search text changes are ignored.
     */
    private boolean mLoaded = false;

    AppInfoLoader mAppInfoLoader;
    AppLoader mAppLoader;

    /**
     * Handle result from device admin pending. This is used to perform uninstall after
     * de-activating the device admin.
     */
    private int mRequestCode = 0;

    /**
     * Sum in bytes of getSize() over checked apps, kept in step with mSelectedCount by the
     * adapter's toggles and recomputed by onDoneUninstall.
     */
    public long mSelectedSize;
    private int mSelectedCount = 0;

    /**
     * True on API 21+ with usage access granted; decides whether AppLoader fills mUsedDate and
     * whether sorting by last use can go ahead without a prompt.
     */
    private boolean enableAppUsage = false;
    /**
     * Lets sortByTimeUsed act once; it is cleared after each run and set again only by the
     * sort-by-time-used menu item.
     */
    private boolean firstShowUsed = true;

    /**
     * Adds the count/storage header as list position 0, which is why the click handlers subtract
     * one from the position. onCreateView calls it before AppLoader sets the adapter, because
     * ListView on older platforms accepts header views only before setAdapter.
     */
    private void addHeaderView() {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View headerView = inflater.inflate(R.layout.header_user_app, null);
        mHeaderAppCountView = (TextView) headerView.findViewById(R.id.text1);
        mHeaderAppStorageView = (TextView) headerView.findViewById(R.id.text2);

        mListView.addHeaderView(headerView);
        notifyHeaderDataChanged();
    }

    /**
     * Does nothing before AppLoader has created the adapter.
     */
    private void applySorter() {
        if (mAdapter != null) {
            mAdapter.sort(getSorter());
        }
    }

    /**
     * Adds one to mSelectedCount per checked app without resetting it first and without touching
     * mSelectedSize; selectNone in onDestroyView zeroes both between views.
     */
    private void calculateSelectedCount() {
        synchronized (mData) {
            for (App app : mData) {
                if (app.mChecked) {
                    mSelectedCount++;
                }
            }
        }
    }

    /**
     * Maps the saved sort type: 0 sorts by name A-Z, 3 by install time, 7 by last use, and any
     * other value, such as 1, falls back to size.
     */
    private Comparator<App> getSorter() {
        Comparator<App> comparator;
        switch (mConf.getSortUserApp()) {
            case 0:
                comparator = new App.AppNameComparatorAZ();
                break;
            case 3:
                comparator = new App.AppInstallComparator90();
                break;
            case 7:
                comparator = new App.AppLastTimeUsed();
                break;
            default:
                comparator = new App.AppSizeComparator90();
        }
        return comparator;
    }

    public static UninstallBackupAppFragment newInstance() {
        UninstallBackupAppFragment fragment = new UninstallBackupAppFragment();
        return fragment;
    }

    private void notifyHeaderDataChanged() {

        mHeaderAppCountView.setText(getString(R.string.apps_, mData.size()));
        if (mStorageSize != null) {
            // Bytes become gigabytes by dividing by 1024^3, so 1610612736 bytes of apps on a
            // 34359738368-byte data partition reads 1.50GB/32.00GB. The line is set only when the
            // data-partition size lookup in onCreateView succeeded.
            String format = " <font color=\"#424242\">%1$.2f</font>" +
                    "<font color=\"#757575\"><small>GB</small></font>" +
                    "/<font color=\"#424242\">%2$.2f</font>" +
                    "<font color=\"#757575\"><small>GB</small></font>";
            String content = String.format(format,
                    ((float) mTotalAppSize) / (1024 * 1024 * 1024),
                    ((float) mStorageSize.total) / (1024 * 1024 * 1024));
            String text = getString(R.string.percent_free) + content;
            mHeaderAppStorageView.setText(Html.fromHtml(text));
        }
    }

    /**
     * Runs for request 1000. Only on RESULT_OK does it re-check the app at mCurCheckPosition,
     * after a bounds check against the adapter size, drop it if its package is gone, and refresh
     * the list.
     */
    private void onAppDetailResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Remove it from the list if it is no longer installed
            final int N = mAdapter.getCount();
            if (mCurCheckPosition >= 0 && mCurCheckPosition < N) {
                App app = mAdapter.getItem(mCurCheckPosition);
                maybeRemoveApp(app);
            }
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Runs for request 1001 whatever the resultCode; the package manager decides instead. A
     * removed app is marked deleted instead of frozen before it leaves the list, and any error,
     * such as mCurCheckItem still null, is only printed.
     */
    private void onUninstallResult(int resultCode, Intent data) {
        // Remove the app from the list
        try {
            App app = mCurCheckItem;
            boolean installed = PackageUtil.hasPackage(getActivity(), app.getPackage());
            if (!installed) {
                app.removeState(App.STATE_FREEZE);
                app.addState(App.STATE_DELETE);
                maybeRemoveApp(app);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Unchecks every loaded app and zeroes the selection totals; onDestroyView calls it.
     */
    private void selectNone() {
        for (App app : mData) {
            app.mChecked = false;
        }
        mSelectedCount = 0;
        mSelectedSize = 0;
    }

    /**
     * Acts only on the first call after firstShowUsed is set, and only on API 21+. With usage
     * access it sorts by last use (type 7). Without access it asks the user to open the
     * usage-access settings, whose return arrives as request 1002 and sorts there. If
     * enableAppUsage is false but access is now granted, neither branch runs.
     */
    private void sortByTimeUsed() {
        if (firstShowUsed && RamBoosterApplication.API21) {
            if (enableAppUsage) {
                setSorter(7);
            } else if ((!AppUtil.hasEnableAppwithUsage(getActivity()))) {
                new AlertDialog.Builder(mContext)
                        .setTitle(R.string.enable_apps_usage)
                        .setMessage(R.string.enable_apps_usage_messager)
                        .setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                                    startActivityForResult(intent, 1002);
                                } catch (Throwable e) {
                                    // Failures, for example no activity handling the settings
                                    // action, are only shown as a toast.
                                    Toast.makeText(mContext, e.getMessage() + " ", Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create().show();

            }
        }
        // Cleared on every path, so later calls do nothing until the menu item sets it again.
        firstShowUsed = false;
    }

    /**
     * Remembers the app for onUninstallResult, then opens the system uninstall screen for a URI
     * such as "package:a.b.c" under request 1001.
     */
    private void uninstallApp(App app) {
        mCurCheckItem = app;
        Uri packageURI = Uri.parse("package:" + app.getPackage());
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
        startActivityForResult(uninstallIntent, 1001);
    }

    @Override
    protected int getMenuResId() {
        return R.menu.menu_appman_userapp_option;
    }

    /**
     * A linear scan returns the last-used time of the first usage record whose package name
     * matches. It returns 0 below API 21, for a null or empty list, or when nothing matches. The
     * adapter shows 0 with the not_used_long_time string, while -1 hides the last-used text.
     */
    public long getTimeLastUsed(String packageName, List<UsageStats> usageStatList) {
        if (!RamBoosterApplication.API21 || usageStatList == null || usageStatList.isEmpty()) return 0;

        for (UsageStats usage : usageStatList) {
            if (usage.getPackageName().equals(packageName)) {
                return usage.getLastTimeUsed();
            }
        }
        return 0;
    }

    /**
     * Takes "no longer installed" per the package manager as proof of a finished uninstall; an app
     * still installed stays listed.
     */
    public void maybeRemoveApp(App app) {
        boolean installed = PackageUtil.hasPackage(getActivity(), app.getPackage());
        if (!installed) {
            // The package isn't installed. So it was successfully uninstalled
            removeApp(app);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes: 1000 returns from the app detail screen, 1001 from the system uninstall
        // screen and 1002 from the usage-access settings.
        switch (requestCode) {
            case 1000:
                onAppDetailResult(resultCode, data);
                break;
            case 1001:
                onUninstallResult(resultCode, data);
                break;

            case 1002:
                // Access is checked again because the user may have left the settings without
                // granting it; only when it is granted are last-used times reloaded and the list
                // sorted by them.
                enableAppUsage = RamBoosterApplication.API21 && AppUtil.hasEnableAppwithUsage(mContext);
                if (enableAppUsage) {
                    new AsyncTaskCompat<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                // Runs off the main thread over a copy of the loaded apps, as the
                                // list may change on the UI thread meanwhile, and writes mUsedDate
                                // into each; any failure is swallowed and leaves earlier values as
                                // they are.
                                mListAppsUsage = AppUtil.getAppsUsage(mContext);
                                for (App app : mData.toArray(new App[0])) {
                                    app.mUsedDate = getTimeLastUsed(app.getPackage(), mListAppsUsage);
                                }
                            } catch (Throwable e) {
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            // Skips sorting and refreshing when the adapter has not been created
                            // yet.
                            if (UninstallBackupAppFragment.this.mAdapter != null) {
                                UninstallBackupAppFragment.this.setSorter(7);
                                UninstallBackupAppFragment.this.mAdapter.notifyDataSetChanged();
                            }
                        }
                    }.executeParalel();
                }
                break;
        }
    }

    /**
     * Like onAppChanged and onAppRemoved, this AppManBeta callback only refreshes rows and the
     * header, and only once AppLoader has created the adapter.
     */
    @Override
    public void onAppAdded(App app) {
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

    /**
     * Hides the spinner and shows the loader's message as the empty-list text.
     */
    @Override
    public void onAppLoadError(String message) {
        mEmptyProgressView.setVisibility(View.GONE);
        mEmptyTextView.setText(message);
    }

    /**
     * Stops the title-bar progress, sets the empty-list text and applies the current sort.
     */
    @Override
    public void onAppLoaded() {
        getActivity().setProgressBarIndeterminateVisibility(false);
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
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.action_uninstall) {
            // Only the checked apps of the full list are collected into the new list handed to the
            // dialog.
            final ArrayList<App> apps = new ArrayList<App>();
            for (App app : mData) {
                if (app.mChecked) {
                    apps.add(app);
                    // Called once per checked app with the running count, so three checked apps
                    // give calls with 1, 2 and 3.
                    addActionCount(apps.size());
                }
            }
            // The dialog's onDone hands this same list to onDoneUninstall, which removes the apps
            // that are no longer installed.
            UninstallDialogFragment.show(getFragmentManager(), apps, new UninstallDialogFragment.Callback() {
                @Override
                public void onDone() {
                    onDoneUninstall(apps);
                }
            });
        } else if (viewId == R.id.action_backup) {
            final ArrayList<App> apps = new ArrayList();
            for (App app : mData) {
                if (app.mChecked) {
                    apps.add(app);
                }
            }
            // BackupTask reports progress and outcome with its own dialog and toasts.
            new BackupTask().execute(apps);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Config is loaded here so onCreateView and getSorter can read and store the sort type.
        mConf = Config.get(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_uninstall_bk_userapp, null);
        mContext = getActivity();

        mListView = (ListView) root.findViewById(R.id.list);
        // An int "extra_sort" in the hosting activity's intent overrides and saves the sort type.
        // Without one the saved value is kept, and an intent with no extras throws inside the try
        // and is ignored.
        try {
            int sort = getActivity().getIntent().getExtras().getInt("extra_sort", mConf.getSortUserApp());
            mConf.setSortUserApp(sort);
        } catch (Throwable e) {
        }

        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mListView.setEmptyView(root.findViewById(R.id.empty));

        mEmptyTextView = (TextView) root.findViewById(R.id.empty_text);
        mEmptyProgressView = (ProgressBar) root.findViewById(R.id.empty_progress);
        try {
            // On failure mStorageSize stays null and the header never sets its storage text.
            mStorageSize = StorageUtil.getStorageSize(Environment.getDataDirectory().getAbsolutePath());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Must run after mListView is found and before AppLoader sets the adapter.
        addHeaderView();

        mButtonUninstall = (Button) root.findViewById(R.id.action_uninstall);
        mButtonBackup = (Button) root.findViewById(R.id.action_backup);
        mLayoutAction = root.findViewById(R.id.layout_action);

        mButtonUninstall.setOnClickListener(this);
        mButtonBackup.setOnClickListener(this);

        // Recounts checked apps so that updateUninstallButton below shows or hides the action bar.
        calculateSelectedCount();
        enableAppUsage = RamBoosterApplication.API21 && AppUtil.hasEnableAppwithUsage(mContext);
        updateUninstallButton();
        if (enableAppUsage) {
            // Usage stats are fetched before AppLoader starts, so makeAndFilter can stamp each
            // app's last-use time as it is built.
            mListAppsUsage = AppUtil.getAppsUsage(mContext);
        } else {
            // Without usage access, sortByTimeUsed may prompt for it now; firstShowUsed is then
            // cleared so it does not run again until the menu asks.
            Log.e("sortByTimeUsed", "1");
            sortByTimeUsed();
            firstShowUsed = false;
        }

        // Uses the application context; the loader fills mData.
        mAppLoader = new AppLoader(getActivity().getApplicationContext(), mData);
        mAppLoader.executeParalel();

        return root;
    }

    /**
     * Stops both loaders, clears the selection and resets UninstallDialogFragment's static
     * STATE_CLEAN and STATE_IN_APP flags.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mAppLoader != null) {
            mAppLoader.cancel(true);
        }

        if (mAppInfoLoader != null) {
            mAppInfoLoader.cancel(true);
        }

        selectNone();
        UninstallDialogFragment.STATE_CLEAN = false;
        UninstallDialogFragment.STATE_IN_APP = false;
    }

    /**
     * Uninstalled apps leave both mData and the adapter; the selection is then recounted from the
     * apps still checked in mData, so checked apps outside the given list stay counted.
     */
    protected void onDoneUninstall(ArrayList<App> selectedApps) {
        if (selectedApps != null) {
            mSelectedCount = 0;
            mSelectedSize = 0;
            for (App a : selectedApps) {
                // Each selected app is checked with the package manager; only apps no longer
                // installed leave mData and the adapter.
                boolean installed = PackageUtil.hasPackage(getActivity(), a.getPackage());
                Logging.e("onDoneUninstall " + a.getPackage() + " and " + installed);
                if (!installed) {
                    mData.remove(a);
                    mAdapter.remove(a);
                    mAdapter.notifyDataSetChanged();
                }
            }
            // Count and size are rebuilt from mData: two still-checked apps of 10 MB and 5 MB give
            // count 2 and 15 MB.
            for (App a : mData) {
                if (a.mChecked) {
                    mSelectedCount++;
                    mSelectedSize += a.getSize();
                }
            }
            updateUninstallButton();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the header row, so list position 3 maps to adapter index 2, and position 0
        // is ignored.
        int i = position - 1;
        if (i == -1) {
            return;
        }
        if (i < mAdapter.getCount()) {
            mCurCheckPosition = i;
            final App app = mAdapter.getItem(i);
            // check if device administrator is enabled
            if (PackageUtil.isDeviceAdminEnabled(getActivity(), app.getPackage())) {
                app.startDeviceAdmin(getActivity());
                // onResume sees this flag on return and uninstalls only if the device admin was
                // turned off meanwhile.
                mRequestCode = 1;
            } else {
                // A non-empty preference under "js" plus the package name sends the app through
                // UninstallDialogFragment instead of the system delete screen.
                String forceApp = PreferenceManager.getDefaultSharedPreferences(mContext).getString("js" + app.getPackage(), "");
                if (!forceApp.equals("")) {
                    final ArrayList<App> selectedApps = new ArrayList();
                    selectedApps.add(app);
                    UninstallDialogFragment.show(getFragmentManager(), selectedApps, new UninstallDialogFragment.Callback() {
                        @Override
                        public void onDone() {
                            onDoneUninstall(selectedApps);
                        }
                    });
                } else {
                    uninstallApp(app);
                }
            }
        }
    }

    /**
     * Long-press opens the app's detail screen, and the header row is ignored; returning true
     * consumes the event so no click follows.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        int i = position - 1;
        boolean isAppRow = i != -1 && i < mAdapter.getCount();
        if (isAppRow) {
            mCurCheckPosition = i;
            App app = mAdapter.getItem(i);
            showDetails(app);
        }
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            case R.id.menu_sort_by_time_used:
                // Setting the flag first makes the menu always rerun the sort-or-prompt logic.
                firstShowUsed = true;
                sortByTimeUsed();
                return true;
        }
        return super.onMenuItemClick(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Sorting by last use needs UsageStats, so the item is visible only on API 21+.
        menu.findItem(R.id.menu_sort_by_time_used).setVisible(RamBoosterApplication.API21);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A value of 1 means the user is returning from the device-admin screen opened by
        // onItemClick, and mCurCheckPosition still indexes that app; the reset to 0 makes this run
        // once.
        if (mRequestCode == 1) {
            App app = mAdapter.getItem(mCurCheckPosition);

            // check if device administrator is disabled
            if (PackageUtil.isDeviceAdminEnabled(getActivity(), app.getPackage())) {
                Toast.makeText(getActivity(),
                        getString(R.string.cannot_uninstall_device_administrator_app,
                                app.getName()), Toast.LENGTH_LONG).show();
            } else {
                uninstallApp(app);
            }

            mRequestCode = 0;
        }
    }

    @Override
    protected void onSearchClose() {
        super.onSearchClose();
        if (mAdapter != null) {
            // A null filter restores the full list when search closes.
            mAdapter.getFilter().filter(null);
        }
    }

    @Override
    protected void onSearchQueryTextChange(String newText) {
        // Queries typed before AppInfoLoader has set mLoaded are dropped, not queued.
        if (mAdapter != null && mLoaded) {
            mAdapter.getFilter().filter(newText);
        }
    }

    /**
     * Does nothing for null or before the adapter exists; otherwise the app leaves both mData and
     * the adapter.
     */
    public void removeApp(App app) {
        if (app == null) {
            return;
        }
        if (mAdapter != null) {
            mData.remove(app);
            mAdapter.remove(app);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Stores the type in Config, where getSorter reads it, then re-sorts.
     */
    @Override
    protected void setSorter(int sortType) {
        mConf.setSortUserApp(sortType);
        applySorter();
    }

    /**
     * mCurCheckItem changes only if the detail screen opened without throwing; a failure shows the
     * uninstall_failed toast.
     */
    protected void showDetails(App app) {
        if (app != null) {
            try {
                app.showAppDetail(getActivity());
                mCurCheckItem = app;
            } catch (Throwable e) {
                Toast.makeText(getActivity(), R.string.uninstall_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The action bar is hidden while nothing is checked. The button label is the uninstall text
     * plus the selected size from Formatter.formatFileSize inside a font tag, rendered as HTML.
     * Does nothing once detached, and errors such as views not yet created are printed.
     */
    public void updateUninstallButton() {
        if (isDetached()) {
            return;
        }
        try {
            mLayoutAction.setVisibility(mSelectedCount == 0 ? View.GONE : View.VISIBLE);

            String selected = getString(R.string.uninstall) + " ";
            selected += String.format("<font color=\"#de000000\">%s</font>", Formatter.formatFileSize(getActivity(), mSelectedSize));
            mButtonUninstall.setText(Html.fromHtml(selected));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Second loading pass, started by AppLoader's onPostExecute with an array copy of mData; each
     * progress step refreshes rows and the header.
     */
    class AppInfoLoader extends AppInfoLoaderTask {
        public AppInfoLoader(Context context) {
            super(context, 1);
        }

        /**
         * On completion it refreshes and sorts the list, starts a ScannerFolderAlarm scan and sets
         * mLoaded. Errors, for example when the fragment has no activity, are swallowed before
         * mLoaded is set.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                getActivity().setProgressBarIndeterminateVisibility(false);
                mAdapter.notifyDataSetChanged();
                applySorter();
                new ScannerFolderAlarm().scan(mContext);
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

    /**
     * Row adapter over mData. The select area, size text and check box of each row carry their App
     * as tag, so the shared onClick toggles the right app even in recycled rows.
     */
    class AppListAdapter extends ArrayAdapter<App> implements View.OnClickListener {
        private Context mContext;
        protected LayoutInflater mInflater;

        private int mColorEnableAutoStart;
        private int mColorDisableAutoStart;

        public AppListAdapter(Context context, ArrayList<App> objects) {
            super(context, objects);
            mContext = context;
            mInflater = LayoutInflater.from(context);
            mColorEnableAutoStart = context.getResources().getColor(R.color.color_default_app);
            mColorDisableAutoStart = context.getResources().getColor(R.color.auto_start_off);
        }

        /**
         * Hidden when hasAutoStart() is false; otherwise coloured by whether autoStart() is on.
         */
        private void setAutoStart(TextView textView, App app) {
            if (app.hasAutoStart()) {
                textView.setVisibility(View.VISIBLE);
                textView.setTextColor(app.autoStart() ? mColorEnableAutoStart : mColorDisableAutoStart);
            } else {
                textView.setVisibility(View.GONE);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemHolder holder;
            // Views are looked up once per inflated row and then reused through the holder stored
            // in the row's tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_user_app, parent, false);
                holder = new ItemHolder();
                holder.mIcon = (ImageView) convertView.findViewById(R.id.app_icon);
                holder.mName = (TextView) convertView.findViewById(R.id.app_name);
                holder.mLastTimeUsed = (TextView) convertView.findViewById(R.id.time_last_used);
                holder.mAutoStart = (TextView) convertView.findViewById(R.id.app_auto_start);
                holder.mSize = (TextView) convertView.findViewById(R.id.app_size);
                holder.mCheck = (CheckBox) convertView.findViewById(R.id.check);
                holder.mSelectView = convertView.findViewById(R.id.select_view);

                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }
            final App item = getItem(position);
            holder.mSelectView.setOnClickListener(this);
            holder.mSelectView.setTag(item);

            holder.mSize.setText(item.getSize(mContext));
            holder.mSize.setOnClickListener(this);
            holder.mSize.setTag(item);

            setAutoStart(holder.mAutoStart, item);

            holder.mCheck.setChecked(item.mChecked);
            holder.mCheck.setOnClickListener(this);
            holder.mCheck.setTag(item);

            holder.mName.setText(item.getName());
            // Icon order: cached drawable, else the bitmap from getIcon(), else the default app
            // icon. An icon not yet loaded shows the default while IconLoaderTask fetches it into
            // this ImageView.
            if (item.isIconLoaded) {
                final Drawable cached = item.cachedIcon;
                if (cached != null) {
                    holder.mIcon.setImageDrawable(cached);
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
                new IconLoaderTask(mContext, item, holder.mIcon).executeParalel();
            }

            // -1 hides the last-used text, 0 shows not_used_long_time, and any other value is
            // formatted with FormatUtil.convertTime.
            if (item.mUsedDate != -1) {
                holder.mLastTimeUsed.setVisibility(View.VISIBLE);
                holder.mLastTimeUsed.setText(item.mUsedDate == 0 ?
                        getString(R.string.not_used_long_time) : getString(R.string.last_used,
                        FormatUtil.convertTime(item.mUsedDate)));
            } else {
                holder.mLastTimeUsed.setVisibility(View.GONE);
            }
            return convertView;
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Toggles the app and adjusts the totals: checking a 20 MB app with 5 MB selected
            // gives 25 MB, and unchecking it returns to 5 MB. When the total is already zero or
            // below, it is set to zero instead of subtracted.
            if (id == R.id.select_view || id == R.id.check || id == R.id.app_size) {
                App app = (App) v.getTag();
                app.mChecked = !app.mChecked;
                if (app.mChecked) {
                    mSelectedCount++;
                    mSelectedSize += app.getSize();
                } else {
                    mSelectedCount--;
                    if (mSelectedSize <= 0) {
                        mSelectedSize = 0;
                    } else {
                        mSelectedSize -= app.getSize();
                    }
                }
                notifyDataSetChanged();
                updateUninstallButton();
            }
        }

        class ItemHolder {
            public ImageView mIcon;
            public TextView mName;
            public TextView mSize;
            public TextView mAutoStart;
            public TextView mLastTimeUsed;
            public CheckBox mCheck;
            public View mSelectView;

        }

    }

    /**
     * Loads installed packages into mData, skipping system apps; its stages hand off to
     * AppInfoLoader.
     */
    class AppLoader extends AppLoaderTask {

        public AppLoader(Context context, ArrayList<App> data) {
            super(context, data);
        }

        /**
         * Non-system packages become App objects; last-use time is filled only with usage access,
         * from the list fetched in onCreateView.
         */
        @Override
        protected App makeAndFilter(PackageInfo info) {
            ApplicationInfo appInfo = info.applicationInfo;
            // We don't show system apps
            if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                return null;
            }

            App app = new App(mPm, info);
            if (enableAppUsage) {
                app.mUsedDate = getTimeLastUsed(appInfo.packageName, mListAppsUsage);
            }
            return app;
        }

        /**
         * Hides the spinner, then starts AppInfoLoader over an array copy of mData; errors are
         * ignored.
         */
        @Override
        protected void onPostExecute(ArrayList<App> result) {
            super.onPostExecute(result);
            try {
                mEmptyProgressView.setVisibility(View.GONE);
                mEmptyTextView.setText(R.string.no_application);

                mAppInfoLoader = new AppInfoLoader(mContext);
                mAppInfoLoader.executeParalel(mData.toArray(new App[0]));
            } catch (Throwable e) {
            }
        }

        /**
         * Creates the adapter over mData and binds it before loading begins, since
         * onProgressUpdate and the later steps call mAdapter.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mAdapter = new AppListAdapter(getActivity().getApplicationContext(), mData);
            mListView.setAdapter(mAdapter);
            getActivity().setProgressBarIndeterminateVisibility(true);
        }

        /**
         * Each published app refreshes rows and the header count; failures are printed.
         */
        @Override
        protected void onProgressUpdate(App... values) {
            super.onProgressUpdate(values);
            try {
                App app = values[0];
                Logging.e("add app: %s", app.getPackage());
                mAdapter.notifyDataSetChanged();
                notifyHeaderDataChanged();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies each checked app's APK into backups/apps on external storage. A result of 0 means
     * every copy exists afterwards; 1 means the folder was unusable or some copy is missing.
     */
    class BackupTask extends AsyncTaskCompat<ArrayList<App>, String, Integer> {
        private ProgressDialog mProgressView;
        private File folder;

        /**
         * onPreExecute has already made the folder. A folder that is not a directory or not
         * writable returns 1 before anything is copied.
         */
        @Override
        protected Integer doInBackground(ArrayList<App>... params) {
            if (!folder.canWrite() || !folder.isDirectory()) {
                return 1;
            }
            int result = 0;
            for (App app : params[0]) {
                String source = app.getAppInfo().sourceDir;
                String versionName = "";
                try {
                    versionName = getActivity().getPackageManager().getPackageInfo(app.getPackage(), 0).versionName;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // Package a.b.c with versionName 1.2 becomes a.b.c_1.2.apk; if the version lookup
                // throws, the name is a.b.c_.apk.
                String dest = new File(folder, String.format("%s_%s", app.getPackage(), versionName) + ".apk").getAbsolutePath();
                StorageUtil.copyFile(source, dest);
                // dest is an absolute path and so never empty, which means every destination is
                // reported. A copy that left no file sets result 1 while the loop goes on with the
                // rest.
                if (!TextUtils.isEmpty(dest)) {
                    publishProgress(dest);
                }
                if (!new File(dest).isFile()) {
                    result = 1;
                }
            }
            return result;
        }

        /**
         * Closes the progress dialog, then shows the folder path for 0 or the write-error message
         * for 1; errors are swallowed.
         */
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            try {
                if (mProgressView.isShowing()) {
                    mProgressView.dismiss();
                }
                if (result == 0) {
                    Toast.makeText(getActivity(),
                            getString(R.string.backuped_at, folder.getAbsolutePath()),
                            Toast.LENGTH_LONG).show();
                } else if (result == 1) {
                    Toast.makeText(getActivity(),
                            R.string.backup_write_error,
                            Toast.LENGTH_LONG).show();
                }
            } catch (Throwable e) {
            }

        }

        /**
         * Shows the progress dialog and sets and creates the folder before doInBackground reads
         * it; the mkdirs result is ignored because doInBackground checks the folder itself.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressView = new ProgressDialog(getActivity());
            mProgressView.setMessage(getString(R.string.backup));
            mProgressView.show();
            File sdCard = Environment.getExternalStorageDirectory();
            folder = new File(sdCard, "backups/apps");
            //noinspection ResultOfMethodCallIgnored
            folder.mkdirs();
        }

        /**
         * Registers each reported file and shows its path in the dialog.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            try {
                // values[0] is absolute path of output file
                saveBackupSuccessState(values[0]);
                mProgressView.setMessage(getString(R.string.backup_loading, values[0]));
            } catch (Throwable e) {
            }
            super.onProgressUpdate(values);
        }

        /**
         * Reads package info from the copied APK, asks the media scanner to index the file and
         * adds it to AppManBeta's APK list; any failure is printed and the backup goes on.
         */
        private void saveBackupSuccessState(String outFile) {

            try {
                ApkFileItem item = new ApkFileItem(new File(outFile));
                item.loadInfo(getActivity().getPackageManager());
                getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(item.getFile())));
                AppManBeta.get(getActivity()).addApkFile(item);

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
