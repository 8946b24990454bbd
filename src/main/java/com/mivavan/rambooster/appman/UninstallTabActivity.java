/*
 * Shows the uninstall screen as a swipeable pager whose pages depend on root access, and keeps an
 * app list in step with package installs and removals. onCreate starts the base class root check.
 * The pager, its depth transformer and its title indicator are built only in onRootAccessResult,
 * so the page count can read the inherited mIsRoot flag. ApplicationChangeReceiver is registered
 * on the application context for the activity's lifetime and forwards each added, changed or
 * removed package name to AppManBeta.
 */
package com.mivavan.rambooster.appman;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.mivavan.about.transformer.DepthPageTransformer;
import com.mivavan.rambooster.BaseActivity;
import com.mivavan.rambooster.BaseFragmentSearch;
import com.mivavan.rambooster.event.EventAction;
import com.belrolia.ramboosterpro.R;
import com.viewpagerindicator.TitlePageIndicator;
import e.a.a.InterstitialHelper;

public class UninstallTabActivity extends BaseActivity {

	private ViewPager mViewPager;
	private MyPagerAdapter mAdapter;
	private TitlePageIndicator indicator;

	private ApplicationChangeReceiver mReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The window feature must be requested before super.onCreate and setContentView, or the
		// framework throws; the spinner is then hidden until something shows it.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_app_manager);
		setProgressBarIndeterminateVisibility(false);

		setTitle(R.string.uninstall);
		checkRoot();

		mReceiver = new ApplicationChangeReceiver();
		// Registered on the application context, so unregister must use that same context, which
		// it does; onDestroy undoes this registration.
		mReceiver.register();
		
		EventAction.addEvent(this, 3);
		InterstitialHelper.showOnEntry(this, "KEY_INTERTISIAL");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mReceiver.unregister();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:

			finish();
			return true;

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onRootAccessResult(Boolean isRoot) {
		super.onRootAccessResult(isRoot);

		try {
			mViewPager = (ViewPager) findViewById(R.id.pager);
			mAdapter = new MyPagerAdapter(getSupportFragmentManager());
			// The adapter is created here rather than in onCreate because its constructor sizes
			// the page array from mIsRoot.
			mViewPager.setAdapter(mAdapter);
			
			mViewPager.setPageTransformer(true, new DepthPageTransformer());
			indicator = (TitlePageIndicator) findViewById(R.id.indicator);
			indicator.setViewPager(mViewPager);
			
			indicator.setOnPageChangeListener(mAdapter);
		} catch (Throwable e) {
			// Any failure while wiring the pager or indicator closes the screen rather than
			// leaving it empty.
			finish();
		}
		
		
	}

	class MyPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

		BaseFragmentSearch[] mFrags;

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
			// One page for user apps, plus a system-app page only with root; getCount reports this
			// length, so getItem and getPageTitle are asked for position 1 only when that page
			// exists.
			mFrags = new BaseFragmentSearch[mIsRoot ? 2 : 1];
			mFrags[0] = UninstallBackupAppFragment.newInstance();
			if (mIsRoot)
				mFrags[1] = SysAppFragment.newInstance();
		}

		@Override
		public int getCount() {
			return mFrags.length;
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {

			case 0:
				return mFrags[0];
			case 1:
				return mFrags[1];

			}
			return null;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
			case 0:
				return getString(R.string.user_app);
			case 1:
				return getString(R.string.system);
			}
			return null;
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// Each page change shows the action bar again.
			showActionBar();
		}
	}

	class ApplicationChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())
						|| Intent.ACTION_PACKAGE_CHANGED.equals(intent
								.getAction())) {
					// The data string has the form package:name, so dropping its first 8
					// characters leaves the bare package name; a null data string throws and the
					// catch below ignores it.
					String packageName = intent.getDataString().substring(8);

					AppManBeta.get(context).addPackage(packageName);

				} else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent
						.getAction())) {
					String packageName = intent.getDataString().substring(8);
					AppManBeta.get(context).removePackage(packageName);
				}
			} catch (Throwable t) {
				// dont care
			}
		}

		public void register() {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_PACKAGE_ADDED);
			filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
			filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
			filter.addDataScheme("package");

			getApplicationContext().registerReceiver(this, filter);
		}

		public void unregister() {
			try {
				getApplicationContext().unregisterReceiver(this);
			} catch (Throwable t) {
				// even error, we dont care
			}
		}
	}

	@Override
	protected boolean showInterstitial() {
		return true;
	}

}
