/*
 * Shows three tabs of PrivacyGroupFragment, for categories 1, 2 and 3, in a ViewPager with a depth
 * transition and a tab indicator. getPageTitle picks each tab's label by position, so its order
 * must match the array that getListFragment returns.
 */
package com.mivavan.rambooster.privacy.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.mivavan.about.transformer.DepthPageTransformer;
import com.mivavan.rambooster.BaseActivity;
import com.mivavan.rambooster.privacy.fragment.PrivacyGroupFragment;
import com.belrolia.ramboosterpro.R;
import com.viewpagerindicator.TabPageIndicator;

public class MainPrivacyAdvisorActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    ViewPager mPager;
    private PagerAdapter adapter;
    private TabPageIndicator mIndicator;

    /**
     * Makes new fragment instances on each call. Array position 0, 1 or 2 maps to category 1, 2 or
     * 3.
     */
    public Fragment[] getListFragment() {
        // 1 = permission groups, 2 = ad networks, 3 = APIs
        return new Fragment[] {PrivacyGroupFragment.getInstance(1), PrivacyGroupFragment.getInstance(2), PrivacyGroupFragment.getInstance(3)};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.show_by_group));
        setContentView(R.layout.activity_privacy_advisor);

        mPager = (ViewPager) findViewById(R.id.main_content);
        adapter = new PagerAdapter(getSupportFragmentManager(), getListFragment());
        mPager.setAdapter(adapter);

        mPager.setPageTransformer(true, new DepthPageTransformer());

        adapter.notifyDataSetChanged();
        mIndicator = (TabPageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);

        // A limit of 2 keeps both other pages alive from any of the three, so switching tabs does
        // not recreate them.
        mPager.setOffscreenPageLimit(2);
    }

    public class PagerAdapter extends FragmentPagerAdapter {
        Fragment[] listFragment;

        public PagerAdapter(FragmentManager fm, Fragment[] listFragment) {
            super(fm);
            this.listFragment = listFragment;
        }

        @Override
        public Fragment getItem(int position) {
            return listFragment[position];
        }

        @Override
        public int getCount() {
            return listFragment.length;
        }

        /**
         * Labels follow the array order in getListFragment. Any position past 2 falls back to the
         * permission label.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.permission);
                case 1:
                    return getString(R.string.adnetwork);
                case 2:
                    // Only the API label is upper-cased here.
                    return getString(R.string.api).toUpperCase();
            }
            return getString(R.string.permission);
        }
    }

    /**
     * onCreate never registers the activity as a page-change listener, so these three methods have
     * no effect.
     */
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
