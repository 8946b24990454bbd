/*
 * Dashboard that counts warning and normal apps from the database and opens the list screens.
 * loadData shows the last scan date straight away, then reads the stored apps on a background task
 * and fills mAllApps and the counters on the main thread. A rescan disables the button until the
 * scan writes last_scan_date. The preference listener then re-enables it and reloads, and that
 * listener is live only between onResume and onPause.
 */
package com.mivavan.rambooster.privacy.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.mivavan.rambooster.fragment.BaseFragment;
import com.mivavan.rambooster.privacy.db.DbHelper;
import com.mivavan.rambooster.privacy.model.AppInfo;
import com.mivavan.rambooster.privacy.service.ScanService;
import com.mivavan.rambooster.util.Config;
import com.mivavan.rambooster.util.FormatUtil;
import com.mivavan.util.AsyncTaskCompat;
import com.belrolia.ramboosterpro.R;

import java.util.ArrayList;

/**
 * Privacy dashboard: the last scan date, the number of warning and normal apps in the database, a
 * rescan button and the ways into the app lists. It reloads when a scan records its date.
 */
public class PrivacyScannerFragment extends BaseFragment implements View.OnClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    private TextView mTvLastScan;
    private TextView mTvWarningCount;
    private TextView mTvNormalCount;
    private Button mBtRescan;
    private Config mConf;
    /**
     * Handed to the all-apps screen. It stays empty until the first load finishes, so an early tap
     * passes an empty list.
     */
    private final ArrayList<AppInfo> mAllApps = new ArrayList<AppInfo>();

    public PrivacyScannerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_privacy_scanner, container, false);
        mConf = Config.get(getActivity());
        mTvLastScan = (TextView) view.findViewById(R.id.text_last_scan);
        mTvWarningCount = (TextView) view.findViewById(R.id.text_warning_count);
        mTvNormalCount = (TextView) view.findViewById(R.id.text_normal_count);
        mBtRescan = (Button) view.findViewById(R.id.bt_rescan);
        mBtRescan.setOnClickListener(this);
        view.findViewById(R.id.layout_warning_apps).setOnClickListener(this);
        view.findViewById(R.id.layout_normal_apps).setOnClickListener(this);
        view.findViewById(R.id.bt_show_by_group).setOnClickListener(this);
        view.findViewById(R.id.bt_all_apps).setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on each resume and removed on each pause, so a scan that ends while the
        // fragment is hidden is picked up by the loadData call here instead.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
        loadData();
    }

    @Override
    public void onPause() {
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if ("last_scan_date".equals(key)) {
            // Only a new scan date ends the scanning state. Other preference changes leave the
            // button as it is.
            mBtRescan.setEnabled(true);
            loadData();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bt_rescan) {
            // Disabled here and re-enabled only when last_scan_date changes. A scan that never
            // records its date leaves the button off until the view is rebuilt.
            mBtRescan.setEnabled(false);
            mTvLastScan.setText(R.string.privacy_scanning);
            ScanService.startScanApp(getActivity(), true);
        } else if (id == R.id.layout_warning_apps) {
            startActivity(new Intent(getActivity(), AppListActivityByDangerousLevel.class)
                    .putExtra(AppListActivityByDangerousLevel.EXTRA_DANGEROUS_LEVEL, 1));
        } else if (id == R.id.layout_normal_apps) {
            startActivity(new Intent(getActivity(), AppListActivityByDangerousLevel.class)
                    .putExtra(AppListActivityByDangerousLevel.EXTRA_DANGEROUS_LEVEL, 0));
        } else if (id == R.id.bt_show_by_group) {
            startActivity(new Intent(getActivity(), MainPrivacyAdvisorActivity.class));
        } else if (id == R.id.bt_all_apps) {
            Intent i = new Intent(getActivity(), AppListAllSortRiskScore.class);
            i.putParcelableArrayListExtra("al", mAllApps);
            i.putExtra("name", getString(R.string.title_action_bar_all_app));
            i.putExtra("desc", getString(R.string.privacy_all_app_desc));
            startActivity(i);
        }
    }

    private void loadData() {
        long lastScan = mConf.getLastScanDate();
        // -1 is the value that is shown as never scanned.
        if (lastScan == -1) {
            mTvLastScan.setText(R.string.privacy_never_scanned);
        } else {
            mTvLastScan.setText(getString(R.string.privacy_last_scan, FormatUtil.convertTime(lastScan)));
        }
        final DbHelper db = DbHelper.getInstance(getActivity().getApplicationContext());
        final PackageManager pm = getActivity().getPackageManager();
        new AsyncTaskCompat<Void, Void, ArrayList<AppInfo>>() {
            @Override
            protected ArrayList<AppInfo> doInBackground(Void... params) {
                ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
                // Rows whose package is no longer installed throw on lookup and are skipped, so
                // the counts cover only installed apps even before the next scan prunes the table.
                for (AppInfo app : db.queryAppInfos()) {
                    try {
                        ApplicationInfo ai = pm.getApplicationInfo(app.pkg, 0);
                        // the lists show system apps only when the config scans them
                        if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0 && !mConf.isScanSystemApp()) {
                            continue;
                        }
                        app.appInfo = ai;
                        app.loadAppInfo(pm);
                        apps.add(app);
                    } catch (Throwable e) {
                    }
                }
                return apps;
            }

            @Override
            protected void onPostExecute(ArrayList<AppInfo> apps) {
                // The task can finish after the fragment has been detached, and touching its views
                // then would fail.
                if (!isAdded()) {
                    return;
                }
                mAllApps.clear();
                mAllApps.addAll(apps);
                // Example: 10 apps, of which 3 have level 1 and trust 0, show 3 warning and 7
                // normal. A level-1 app the user trusts counts as normal.
                int warning = 0;
                for (AppInfo app : apps) {
                    // the same split as DbHelper.getListAppByAppLevel
                    if (app.dangerousLevel == 1 && app.trust == 0) {
                        warning++;
                    }
                }
                mTvWarningCount.setText(String.valueOf(warning));
                mTvNormalCount.setText(String.valueOf(apps.size() - warning));
            }
        }.executeParalel();
    }
}
