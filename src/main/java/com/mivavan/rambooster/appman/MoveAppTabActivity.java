package com.mivavan.rambooster.appman;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.mivavan.about.transformer.DepthPageTransformer;
import com.mivavan.rambooster.BaseActivity;
import com.mivavan.rambooster.BaseFragmentSearch;
import com.belrolia.ramboosterpro.R;
import com.viewpagerindicator.TitlePageIndicator;

/**
 * "Move to SD card": tab 0 lists the internal apps that can move to the SD card, tab 1 the apps
 * already on it. An app that moves is handed from one tab to the other by the ACTION_TO_SDCARD /
 * ACTION_TO_INTERNAL broadcasts of the two fragments.
 */
public class MoveAppTabActivity extends BaseActivity {

	private ViewPager mViewPager;
	private MyPagerAdapter mAdapter;
	private TitlePageIndicator indicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_manager);
		setTitle(R.string.move_app);

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mAdapter = new MyPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mAdapter);
		// true reverses drawing order, so the page on the left draws over the one on the right,
		// which DepthPageTransformer holds in place.
		mViewPager.setPageTransformer(true, new DepthPageTransformer());
		indicator = (TitlePageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(mViewPager);
		// The listener goes on the indicator, which takes over the pager's own listener.
		indicator.setOnPageChangeListener(mAdapter);
	}

	class MyPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

		/**
		 * Array order fixes the tabs: 0 internal apps, 1 SD card; getPageTitle relies on it.
		 */
		BaseFragmentSearch[] mFrags;

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
			mFrags = new BaseFragmentSearch[] { MovableAppFragment.newInstance(),
					SdCardAppFragment.newInstance() };
		}

		@Override
		public int getCount() {
			return mFrags.length;
		}

		@Override
		public Fragment getItem(int position) {
			return mFrags[position];
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Any position other than 0 gets the external storage title.
			return getString(position == 0 ? R.string.device_storage : R.string.external_storage);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Each tab switch shows the bar again, whatever state the previous tab left it in.
			showActionBar();
		}
	}
}
