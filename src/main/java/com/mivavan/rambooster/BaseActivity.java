package com.mivavan.rambooster;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.mivavan.util.AsyncTaskCompat;
import com.mivavan.rambooster.util.RootUtil;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import e.a.a.InterstitialHelper;

/**
 * Base of the app's activities: the action bar (shown unless hasActionBar() says no), the
 * background root check, the status-bar tint and the interstitial hook.
 */
public class BaseActivity extends AppCompatActivity {
	protected boolean mIsRoot;
	private SystemBarTintManager mTintManager;
	private int mActionCount;

	/**
	 * Runs after the subclass's onCreate and setContentView, so an action bar set there is the one
	 * changed here.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (hasActionBar()) {
			alterActionBar();
		} else {
			hideActionBar();
		}
	}

	protected boolean hasActionBar() {
		return true;
	}

	/**
	 * Subclasses override this to shape the bar; the default only enables Up.
	 */
	protected void alterActionBar() {
		setDisplayHomeAsUpEnabled(true);
	}

	public void setDisplayHomeAsUpEnabled(boolean enabled) {
		// getSupportActionBar is null under themes without an action bar, hence the null checks in
		// these helpers.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(enabled);
		}
	}

	public void setSubtitle(CharSequence subtitle) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setSubtitle(subtitle);
		}
	}

	public void showActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.show();
		}
	}

	public void hideActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
	}

	public SystemBarTintManager getTintManager() {
		// Built once on first use, with status-bar tint switched on.
		if (mTintManager == null) {
			mTintManager = new SystemBarTintManager(this);
			mTintManager.setStatusBarTintEnabled(true);
		}
		return mTintManager;
	}

	/**
	 * Asks for root off the UI thread; the answer comes to onRootAccessResult.
	 */
	protected void checkRoot() {
		new AsyncTaskCompat<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return RootUtil.checkRoot();
			}

			// onPostExecute runs on the UI thread, so onRootAccessResult may touch views.
			@Override
			protected void onPostExecute(Boolean result) {
				onRootAccessResult(result);
			}
		}.executeParalel();
	}

	/**
	 * Overrides should call super so mIsRoot stays set.
	 */
	protected void onRootAccessResult(Boolean isRoot) {
		mIsRoot = isRoot;
	}

	public void addActionCount(int i) {
		mActionCount += i;
	}

	/**
	 * Screens that return true here show an interstitial at their hook points.
	 */
	protected boolean showInterstitial() {
		return false;
	}

	public void displayInterstitialAd() {
		// Shown only when the screen opts in and the app has ads.
		if (showInterstitial() && RamBoosterApplication.hasAd(this)) {
			InterstitialHelper.show();
		}
	}
}
