/*
 * Shows one swipeable page per privacy group for the category that the launching intent asks for:
 * permission groups, ad networks or APIs. onCreate sets mPm and then calls getListFragment, which
 * runs one of three builders. Each builder loads the stored app records, resolves each package,
 * drops apps it cannot resolve and system apps when scanning them is off, and files each app under
 * every group whose bit is set in one of its index masks. Empty groups are removed and the rest
 * sorted, so pager position i always shows listPrivacyGroup.get(i), which setDetailActionBar uses
 * for the title.
 */
package com.mivavan.rambooster.privacy.ui;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.mivavan.about.transformer.DepthPageTransformer;
import com.mivavan.rambooster.BaseActivity;
import com.mivavan.rambooster.privacy.comparator.PrivacyGroupAppCountComparator;
import com.mivavan.rambooster.privacy.comparator.PrivacyGroupPermissionOrderComparator;
import com.mivavan.rambooster.privacy.db.DbHelper;
import com.mivavan.rambooster.privacy.fragment.AppListFragment;
import com.mivavan.rambooster.privacy.model.AppInfo;
import com.mivavan.rambooster.privacy.model.PrivacyGroup;
import com.mivavan.rambooster.privacy.util.PrivacyUtil;
import com.mivavan.rambooster.util.Config;
import com.mivavan.rambooster.util.FormatUtil;
import com.belrolia.ramboosterpro.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AppListActivityByGroup extends BaseActivity implements ViewPager.OnPageChangeListener {

    ViewPager mPager;
    private PagerAdapter adapter;
    private ArrayList<Fragment> mArrayListFragment;
    private CirclePageIndicator mIndicator;
    private PackageManager mPm;
    private int position;
    ArrayList<PrivacyGroup> listPrivacyGroup;

    /**
     * Joins the labels of the given permissions into one line each, as " - Label", separated by
     * newlines. A permission the PackageManager does not know, or one with an empty label, adds
     * nothing. For example, two permissions that both resolve give " - A\n - B", with no newline
     * after the last line.
     */
    private String convertDescPermission(ArrayList<String> permissions) {
        String desc = "";
        for (int i = 0; i < permissions.size(); ++i) {
            final String permission = permissions.get(i);
            try {
                PermissionInfo pInfo = mPm.getPermissionInfo(permission, 0);
                String pName = (String) pInfo.loadLabel(mPm);
                if (!TextUtils.isEmpty(pName)) {
                    if (i == permissions.size() - 1) {
                        desc = desc + " - " + FormatUtil.capitalize(pName);
                    } else {
                        desc = desc + " - " + FormatUtil.capitalize(pName) + "\n";
                    }

                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return desc;
    }

    public void getListFragment() {
        // The category defaults to 1 (permission groups) when the extra is absent.
        int mCategory = getIntent().getIntExtra("EXTRA_CATEGORY", 1);

        // 1 = permission groups, 2 = ad networks, 3 = APIs
        switch (mCategory) {
            case 1:
                listPrivacyGroup = getListPrivacyGroupPermission();
                break;
            case 2:
                listPrivacyGroup = getListPrivacyGroupAdNetwork();
                break;
            case 3:
                listPrivacyGroup = getListPrivacyGroupApi();
                break;
        }

        // Each surviving group gets one fragment, in sorted order. The same app can appear in
        // several groups' fragments.
        for (PrivacyGroup pg : listPrivacyGroup) {
            AppListFragment appListFragment = AppListFragment.newInstance(pg.appList, pg.name, pg.desc, false);
            mArrayListFragment.add(appListFragment);
        }
    }

    /**
     * Builds the ad-network groups from the stored apps, using each app's adIndex1 bit mask.
     */
    public ArrayList<PrivacyGroup> getListPrivacyGroupAdNetwork() {
        Config config = Config.get(this);

        ArrayList<AppInfo> appList = DbHelper.getInstance(this).queryAppInfos();

        ArrayList<PrivacyGroup> listGroup = new ArrayList<PrivacyGroup>();
        // Names and descriptions are paired by index, so group i matches bit i of the mask. The
        // description array must be at least as long as the name array, or get(i) throws.
        List<String> mAdNetworks = Arrays.asList(getResources().getStringArray(R.array.ad_network1_name));
        List<String> mAdNetworksDes = Arrays.asList(getResources().getStringArray(R.array.ad_network1_desc));

        int size = mAdNetworks.size();
        for (int i = 0; i < size; ++i) {
            PrivacyGroup pg = new PrivacyGroup();
            pg.name = mAdNetworks.get(i);
            pg.desc = mAdNetworksDes.get(i);
            // index keeps the group's bit position after the list is later sorted and shrunk.
            pg.index = i;

            listGroup.add(pg);
        }

        for (AppInfo app : appList) {
            boolean include = true;
            ApplicationInfo ai;
            try {
                // The catch on Throwable skips the app if the package no longer resolves or if
                // loadAppInfo fails, so only installed apps reach any group.
                ai = mPm.getApplicationInfo(app.pkg, 0);
                app.appInfo = ai;
                app.loadAppInfo(mPm);
            } catch (Throwable e) {
                continue;
            }

            // System apps are kept only when Config says to scan them; other apps are always kept.
            if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                include = config.isScanSystemApp();
            }

            if (!include)
                continue;

            // No group has been removed yet, so this still equals the number of names.
            size = listGroup.size();
            for (int i = 0; i < size; ++i) {
                // Group i tests bit 2^i. For example, adIndex1 = 5 (binary 101) puts the app in
                // groups 0 and 2.
                int bit = (int) Math.pow(2, i);
                if ((app.adIndex1 & bit) != 0)
                    listGroup.get(i).appList.add(app);
            }
        }

        // remove group have 0 app
        for (int i = listGroup.size() - 1; i >= 0; --i) {
            // The loop runs from the end, so removing index i does not shift the groups still to
            // be checked.
            if (listGroup.get(i).appList.size() == 0) {
                listGroup.remove(i);
            }
        }

        // PrivacyGroupAppCountComparator sets the order, which also becomes the page order.
        Collections.sort(listGroup, new PrivacyGroupAppCountComparator());
        return listGroup;
    }

    /**
     * Works the same way as the ad-network builder, but uses the API name and description arrays
     * and each app's apiIndex mask.
     */
    public ArrayList<PrivacyGroup> getListPrivacyGroupApi() {
        Config config = Config.get(this);

        ArrayList<AppInfo> appList = DbHelper.getInstance(this).queryAppInfos();

        ArrayList<PrivacyGroup> listGroup = new ArrayList<PrivacyGroup>();
        List<String> mApi = Arrays.asList(getResources().getStringArray(R.array.api_name));
        List<String> mApiDes = Arrays.asList(getResources().getStringArray(R.array.api_desc));

        int size = mApi.size();
        for (int i = 0; i < size; ++i) {
            PrivacyGroup pg = new PrivacyGroup();
            pg.name = mApi.get(i);
            pg.desc = mApiDes.get(i);
            pg.index = i;

            listGroup.add(pg);
        }

        for (AppInfo app : appList) {
            boolean include = true;
            ApplicationInfo ai;
            try {
                ai = mPm.getApplicationInfo(app.pkg, 0);
                app.appInfo = ai;
                app.loadAppInfo(mPm);
            } catch (Throwable e) {
                continue;
            }

            if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                include = config.isScanSystemApp();
            }

            if (!include)
                continue;

            size = listGroup.size();
            for (int i = 0; i < size; ++i) {
                int bit = (int) Math.pow(2, i);
                if ((app.apiIndex & bit) != 0)
                    listGroup.get(i).appList.add(app);
            }
        }

        // remove group have 0 app
        for (int i = listGroup.size() - 1; i >= 0; --i) {
            if (listGroup.get(i).appList.size() == 0) {
                listGroup.remove(i);
            }
        }

        Collections.sort(listGroup, new PrivacyGroupAppCountComparator());
        return listGroup;
    }

    /**
     * Works like the other builders, with two differences. Each group's description comes from the
     * permissions that PrivacyUtil lists for that group index, and the groups are sorted by
     * permission order instead of by app count.
     */
    public ArrayList<PrivacyGroup> getListPrivacyGroupPermission() {
        Config config = Config.get(this);

        ArrayList<AppInfo> appList = DbHelper.getInstance(this).queryAppInfos();

        ArrayList<PrivacyGroup> listGroup = new ArrayList<PrivacyGroup>();
        List<String> mPermissionGroup = Arrays.asList(getResources().getStringArray(R.array.permission_name));

        int size = mPermissionGroup.size();
        PrivacyUtil privacyUtil = PrivacyUtil.getInstance(this);
        for (int i = 0; i < size; ++i) {
            PrivacyGroup pg = new PrivacyGroup();
            pg.name = mPermissionGroup.get(i);
            pg.index = i;
            // Calls convertDescPermission, which uses mPm, so onCreate must set mPm before
            // getListFragment runs.
            pg.desc = convertDescPermission(privacyUtil.getDetailPermission(i));

            listGroup.add(pg);
        }
        // PrivacyUtil is needed only to build the descriptions. It is released before the app
        // loop.
        privacyUtil.destroy();

        for (AppInfo app : appList) {
            boolean include = true;

            size = listGroup.size();

            ApplicationInfo ai;
            try {
                ai = mPm.getApplicationInfo(app.pkg, 0);
                app.appInfo = ai;
                app.loadAppInfo(mPm);
            } catch (Throwable e) {
                continue;
            }

            if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                include = config.isScanSystemApp();
            }

            if (!include)
                continue;

            for (int i = 0; i < size; ++i) {
                int bit = (int) Math.pow(2, i);
                // Group i includes the app when bit i of permIndex is set.
                if ((app.permIndex & bit) != 0)
                    listGroup.get(i).appList.add(app);
            }
        }

        // remove group have 0 app
        for (int i = listGroup.size() - 1; i >= 0; --i) {
            if (listGroup.get(i).appList.size() == 0) {
                listGroup.remove(i);
            }
        }

        // This is a different comparator from the other two builders.
        Collections.sort(listGroup, new PrivacyGroupPermissionOrderComparator());
        return listGroup;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before getListFragment, because all three builders and convertDescPermission
        // call methods on mPm.
        mPm = getPackageManager();
        setContentView(R.layout.activity_privacy_applist_by_group);
        mPager = (ViewPager) findViewById(R.id.main_contentAppListByGroup);

        mArrayListFragment = new ArrayList<Fragment>();

        // Fills mArrayListFragment and listPrivacyGroup before the adapter is created, so the
        // adapter sees every page.
        getListFragment();

        adapter = new PagerAdapter(getSupportFragmentManager(), mArrayListFragment);
        mPager.setAdapter(adapter);

        mPager.setPageTransformer(true, new DepthPageTransformer());
        // The starting page comes from the caller. If it is out of range, setDetailActionBar
        // leaves the title unchanged.
        position = getIntent().getExtras().getInt("EXTRA_CURRENT_ITEM");
        setDetailActionBar();
        mPager.setCurrentItem(position, true);

        mIndicator = (CirclePageIndicator) findViewById(R.id.indicatorAppListByGroup);
        mIndicator.setViewPager(mPager);
        // This listener keeps position and the action-bar title in step as the user swipes. The
        // activity's own OnPageChangeListener methods are empty.
        mIndicator.setOnPageChangeListener(new AppDetailPermissionActivity.AbsPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                super.onPageSelected(page);
                position = page;
                setDetailActionBar();
            }
        });
    }

    /**
     * Serves a fixed fragment list. getPageTitle casts every item to AppListFragment, so only
     * AppListFragments may be added to the list.
     */
    public class PagerAdapter extends FragmentPagerAdapter {
        ArrayList<Fragment> listFragment;

        public PagerAdapter(FragmentManager fm, ArrayList<Fragment> listFragment) {
            super(fm);
            this.listFragment = listFragment;
        }

        @Override
        public Fragment getItem(int position) {
            return listFragment.get(position);
        }

        @Override
        public int getCount() {
            return listFragment.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            AppListFragment appListFragment = (AppListFragment) listFragment.get(position);
            return appListFragment.getTitle();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE: pages are always recreated
            return POSITION_NONE;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Sets the title from the group at the current position. It returns without change when the
     * list is missing or empty or the position is out of range, and it closes the activity if that
     * slot holds null.
     */
    protected void setDetailActionBar() {
        if (listPrivacyGroup == null || listPrivacyGroup.size() <= 0 || position < 0 || position >= listPrivacyGroup.size())
            return;

        PrivacyGroup pg = listPrivacyGroup.get(position);

        if (pg == null) {
            finish();
            return;
        }

        setTitle(pg.name);
    }
}
