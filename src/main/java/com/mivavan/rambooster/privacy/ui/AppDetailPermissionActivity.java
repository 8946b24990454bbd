/*
 * Shows a swipeable detail page for each app passed in, starting at the requested one, with the
 * action bar title following the selected page. onCreate compacts the incoming list and shifts the
 * start index to match. position is the one piece of shared state: the page listener updates it,
 * and setDetailActionBar and onResume read it. A pager fragment is built from a package name
 * alone.
 */
package com.mivavan.rambooster.privacy.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.mivavan.about.transformer.DepthPageTransformer;
import com.mivavan.rambooster.BaseActivity;
import com.mivavan.rambooster.privacy.fragment.AppDetailFragment;
import com.mivavan.rambooster.privacy.model.AppInfo;
import com.mivavan.rambooster.privacy.service.ScanService;
import com.mivavan.rambooster.util.Config;
import com.belrolia.ramboosterpro.R;

import java.util.ArrayList;

/**
 * One page of AppDetailFragment per app of LIST_APP_INFO, opened at POSITION_APP. When the shown
 * app is no longer installed, the screen closes with RESULT_OK and the app in "DATA_BACK_PAKAG".
 */
public class AppDetailPermissionActivity extends BaseActivity {

    public static final String LIST_APP_INFO = "LIST_APP_INFO";

    public static final String POSITION_APP = "POSITION_APP";

    private ViewPager mPager;
    private ArrayList<AppInfo> mApps = new ArrayList<AppInfo>();
    private int position;

    /**
     * No-op listener, so callers override only the callback they need, as onCreate does with
     * onPageSelected.
     */
    public static class AbsPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_app_detail);

        Intent intent = getIntent();
        ArrayList<AppInfo> list = intent.getParcelableArrayListExtra(LIST_APP_INFO);
        int start = intent.getIntExtra(POSITION_APP, 0);
        // entries of apps missing from the database come as null
        if (list != null) {
            // Each null dropped before the start index moves it back by one. Example: [A, null, B,
            // C] with start 2 becomes [A, B, C] with start 1, which is still B. If start itself
            // pointed at the null, the page after it is shown.
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) != null) {
                    mApps.add(list.get(i));
                } else if (i < start) {
                    start--;
                }
            }
        }
        // With nothing to show the screen closes at once. onResume checks the same condition, so
        // it cannot index an empty list.
        if (mApps.isEmpty()) {
            finish();
            return;
        }
        // Clamps a start index that is out of range. Example: start 7 with 3 apps gives page 2,
        // and a negative start gives page 0.
        position = Math.max(0, Math.min(start, mApps.size() - 1));

        if (intent.getBooleanExtra("spt", false)) {
            // opened from the notification: the apps it gathered have been seen
            Config.get(this).setListNewApp("");
            ScanService.clearNotificationNewApp(this);
        }

        mPager = (ViewPager) findViewById(R.id.main_content);
        mPager.setAdapter(new PagerAdapter(getSupportFragmentManager()));
        mPager.setPageTransformer(true, new DepthPageTransformer());
        mPager.setCurrentItem(position, false);
        setDetailActionBar();
        // Keeps position on the page in view, so the title, and the installed check in onResume,
        // refer to the app the user is looking at.
        mPager.addOnPageChangeListener(new AbsPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                position = page;
                setDetailActionBar();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mApps.isEmpty()) {
            return;
        }
        // Only the app on the current page is checked, each time the screen comes back to the
        // front.
        AppInfo app = mApps.get(position);
        try {
            getPackageManager().getApplicationInfo(app.pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // the app was uninstalled while away: give it back so the list drops it
            Intent data = new Intent();
            data.putExtra("DATA_BACK_PAKAG", app);
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    private void setDetailActionBar() {
        AppInfo app = mApps.get(position);
        // The label is resolved once and stored on the AppInfo. If the lookup fails, the package
        // name is shown and stored instead.
        if (app.label == null) {
            try {
                PackageManager pm = getPackageManager();
                app.label = pm.getApplicationInfo(app.pkg, 0).loadLabel(pm).toString();
            } catch (Throwable e) {
                app.label = app.pkg;
            }
        }
        setTitle(app.label);
    }

    class PagerAdapter extends FragmentStatePagerAdapter {

        PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Fragments are rebuilt from the package name, so only the pkg of each AppInfo reaches
            // the detail page.
            return AppDetailFragment.getInstance(mApps.get(position).pkg);
        }

        @Override
        public int getCount() {
            return mApps.size();
        }
    }
}
