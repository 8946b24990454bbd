/*
 * Scans app caches and cache files, lists them with checkboxes under a large header showing the
 * total size, and clears the checked entries. CacheMan is reset and scanned with this activity as
 * listener; onItemAdded, onInit and onDone refresh the shared data list that the adapter displays.
 * Row clicks are wired only once the scan finishes. Clearing goes through a confirmation dialog
 * and a background task that removes each entry from CacheMan as it goes. The header and title bar
 * colour shifts with the total size, and a receiver drops packages whose data is cleared
 * elsewhere.
 */
package com.mivavan.rambooster.cache;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.rambooster.CONST;
import com.mivavan.rambooster.animation.ResizeAnimation;
import com.mivavan.rambooster.dialog.BaseDialogFragment;
import com.mivavan.rambooster.dialog.DialogClearCache;
import com.mivavan.rambooster.event.EventAction;
import com.mivavan.rambooster.storage.BasePermissonStoreActivity;
import com.mivavan.rambooster.storage.FileEntry;
import com.mivavan.rambooster.util.CacheUtil;
import com.mivavan.rambooster.util.Config;
import com.mivavan.rambooster.util.Logging;
import com.mivavan.rambooster.util.StorageUtil;
import com.mivavan.util.AsyncTaskCompat;
import com.belrolia.ramboosterpro.R;
import e.a.a.InterstitialHelper;

import java.util.ArrayList;

public class ClearCacheActivity extends BasePermissonStoreActivity implements View.OnClickListener,
		CacheMan.OnCacheListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

	private TextView mCacheInfo;
	private CacheMan mCacheMan;
	private CheckBox mCheckAll;

	private ListView mLvCache;
	private CacheUtil mCacheUtil;
	private Context context = this;
	private TextView mClearAllCache;
	private Button mBtStop;
	private ClearDataReceiver mClearDataReceiver;
	private Config mConf;
	private CacheSystemAdapter mSystemCacheAdapter;
	private View layoutCache;
	private int mTextSize = 100;
	private View mHeaderView;
	private boolean hasRefineHeight = false;
	private LinearLayout mTitleBar;
	private int color_first;
	private int color_second;
	private int color_third;
	private int color;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		mCacheMan = CacheMan.get(context);
		// Reset before scanning so results from an earlier visit are not mixed into this scan.
		mCacheMan.reset();

		mTextSize = getResources().getDimensionPixelSize(R.dimen.parallax_text_size);
		EventAction.addEvent(context, 0);
		InterstitialHelper.showOnEntry(this, "KEY_INTERTISIAL");
		setContentView(R.layout.activity_clear_cache);
		hideActionBar();
		
		loadcolor();

		mConf = Config.get(context);

		mLvCache = (ListView) findViewById(R.id.expandlv_cache_file);

		findViewById(R.id.action_back).setOnClickListener(this);
		
		mCheckAll = (CheckBox) findViewById(R.id.check_all);
		mCheckAll.setChecked(true);
		mCheckAll.setOnClickListener(this);

		mClearAllCache = (TextView) findViewById(R.id.action_clear_all);
		layoutCache = findViewById(R.id.layout_clear);
		mBtStop = (Button) findViewById(R.id.stop);
		mTitleBar = (LinearLayout) findViewById(R.id.title_bar);

		mClearAllCache.setOnClickListener(this);
		mBtStop.setOnClickListener(this);

		mCacheUtil = CacheUtil.get(context);
		
		addParallaxHeader();

		mClearDataReceiver = new ClearDataReceiver();
		IntentFilter filterPackageData = new IntentFilter(Intent.ACTION_PACKAGE_DATA_CLEARED);
		filterPackageData.addDataScheme("package");
		registerReceiver(mClearDataReceiver, filterPackageData);

		mSystemCacheAdapter = new CacheSystemAdapter(context, mCacheMan.getData());

		// The listener is set before scan so that no callback is missed; the adapter was built on
		// mCacheMan.getData(), so callbacks only need notifyDataSetChanged.
		mCacheMan.setListener(this);
		mCacheMan.scan(false);

		showProgress();

		// The header takes list position 0, which is why the click handlers subtract one from each
		// position.
		mLvCache.addHeaderView(mHeaderView);
		mLvCache.setAdapter(mSystemCacheAdapter);
		
		updateCacheInfo();
		checkRoot();
	}


	@Override
	protected boolean hasActionBar() {
		return false;
	}

	private void addParallaxHeader() {
		mHeaderView = LayoutInflater.from(this).inflate(R.layout.include_clean_cache_parallax, null);
		mCacheInfo = (TextView) mHeaderView.findViewById(R.id.parallax);
		mCacheInfo.setGravity(Gravity.CENTER);
		mCacheInfo.setText(Formatter.formatFileSize(this, mCacheMan.getTotalSize()));
		mCacheInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
		mCacheInfo.setTextColor(getResources().getColor(android.R.color.white));

		mLvCache.setOnScrollListener(new AbsListView.OnScrollListener() {
			private boolean mIsSticked;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@SuppressLint("NewApi")
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (visibleItemCount == 0) {
					return;
				}

				try {
					if (firstVisibleItem == 0) {
						// Scrolled is the header's distance above the list top. The header text
						// moves down by half of it and shrinks by the full amount. Example:
						// scrolled 41 gives 41 / 2 = 20 by integer division, a 20 px shift and a
						// height 40 px smaller.
						int scrolled = -mLvCache.getChildAt(0).getTop();
						float newSpace = scrolled / 2;
						com.nineoldandroids.view.ViewHelper.setTranslationY(mCacheInfo, newSpace);

						int newHeight = (int) (mCacheInfo.getMeasuredHeight() - 2 * newSpace);
						correctWidth(mCacheInfo, newHeight);
					}

					int firstVisibleElement = view.getChildAt(0) == mHeaderView ? 0 : 1;
					int topChild = mHeaderView.getTop();
					int heightChild = mHeaderView.getMeasuredHeight();
					// Stuck once the header row is off screen or its bottom edge has scrolled
					// above the list top.
					boolean shouldBeSticked = firstVisibleElement == 1 || !(topChild + heightChild >= 0);
					if (shouldBeSticked && !mIsSticked) {
						mIsSticked = true;
					} else if (!shouldBeSticked && mIsSticked) {
						mIsSticked = false;
					}
				} catch (Throwable t) {
					Logging.e(t);
				}
			}

		});

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		// Maps the list position to the adapter index by skipping the header row, so a tap on the
		// header falls outside the range check.
		final int realPosition = position - 1;
		if (realPosition >= 0 && realPosition < mSystemCacheAdapter.getCount()) {
			FileEntry entry = mSystemCacheAdapter.getItem(realPosition);
			if (entry instanceof CacheData) {
				handleManage(((CacheData) entry).pkg);
			}
		}
		// Returning false leaves the long press unconsumed.
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		final int realPosition = position - 1;
		if (realPosition >= 0 && realPosition < mSystemCacheAdapter.getCount()) {
			FileEntry entry = mSystemCacheAdapter.getItem(realPosition);
			if (entry != null) {
				// Without root an app cache cannot be cleared per package, so tapping it opens
				// that app's settings page. With root, or for a plain file entry, the tap toggles
				// the entry's checkbox.
				if (entry instanceof CacheData && !mIsRoot) {
					handleManage(((CacheData) entry).pkg);
				} else {
					addListCheck(entry);
				}
			}
		}
	}

	class ClearDataReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (Intent.ACTION_PACKAGE_DATA_CLEARED.equals(action)) {
					// A missing uid extra yields -1; getPackagesForUid may then return null, which
					// the check below skips.
					int uid = intent.getIntExtra(Intent.EXTRA_UID, -1);
					String[] packages = getPackageManager().getPackagesForUid(uid);
					if (packages != null) {
						for (String pack : packages) {
							// A new CacheData built from each package name is handed to
							// removeItem, so removal depends on how CacheMan matches entries.
							CacheData rdata = new CacheData(pack);
							mCacheMan.removeItem(rdata);
							mSystemCacheAdapter.notifyDataSetChanged();
						}

					}

				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		try {			
			// Swallowing the exception keeps onDestroy going even if the receiver is no longer
			// registered.
			unregisterReceiver(mClearDataReceiver);
		} catch (Throwable e) {
			// just incase of exception
		}
		super.onDestroy();
	}

	@Override
	public void onDone() {
		// Click handling is attached only after the scan, so taps during scanning do nothing.
		mSystemCacheAdapter.setOnClickListener(this);
		mLvCache.setOnItemLongClickListener(this);
		mLvCache.setOnItemClickListener(this);
		
		mSystemCacheAdapter.notifyDataSetChanged();
		mSystemCacheAdapter.loadIconAsync(mLvCache);
		updateViews();
		hideProgress();
		refineSumView();
		updateCacheInfo();
		// When the configured system cache size is zero, the screen closes with a short notice
		// instead of showing an empty list.
		if (mConf.getSystemCacheSize() == 0) {
			finish();
			Toast.makeText(context, R.string.no_cache, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onInit() {
		mSystemCacheAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemAdded(FileEntry item) {
		updateCacheInfo();
		mSystemCacheAdapter.notifyDataSetChanged();
	}

	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.check:
		case R.id.detail:
			addListCheck((CacheData) v.getTag());
			break;

		case R.id.check_all:

			mSystemCacheAdapter.checkAll();
			// The box ends up checked only if every row is checked after checkAll, so it can read
			// unchecked when checkAll cleared the selection.
			mCheckAll.setChecked(mSystemCacheAdapter.getlistCheck().size() == mSystemCacheAdapter.getCount());
			updateTextButtonCache();
			break;

		case R.id.action_clear_all:
			if (mSystemCacheAdapter.getlistCheck().size() > 0) {
				// If checkPermission returns false nothing is cleared here;
				// doActionAfterRequestPrmisson runs the same clear on the permission path.
				if (checkPermission())
					clearCache(mSystemCacheAdapter.getlistCheck());
			} else {
				Toast.makeText(context, R.string.check_empty, Toast.LENGTH_SHORT).show();
			}
			break;

		case R.id.action_back:
		case R.id.stop:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	private void updateTextButtonCache() {

		if (mSystemCacheAdapter.getSizeClear() == 0) {

			// With nothing selected the label shows no size, avoiding a zero byte figure.
			mClearAllCache.setText(getString(R.string.cache_, ""));

		} else {
			String coloredSize = String.format("<font color=\"#de000000\">%s</font>",
					Formatter.formatFileSize(context, mSystemCacheAdapter.getSizeClear()));
			String targetString = getString(R.string.cache_, coloredSize);
			mClearAllCache.setText(Html.fromHtml(targetString), TextView.BufferType.SPANNABLE);
		}

	}

	private void handleManage(String pkg) {
		boolean success = false;
		try {
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(Uri.parse("package:" + pkg));
			// Request code 100 is not handled specially in onActivityResult.
			startActivityForResult(intent, 100);
			success = true;
		} catch (Throwable e) {
			// that mean no manage intent;
		}

		// Falls back to naming the settings details screen directly, passing the package under the
		// pkg extra, when the standard action could not be started.
		if (!success) {
			try {
				Intent intent = new Intent();
				intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
				intent.putExtra("pkg", pkg);
				startActivityForResult(intent, 100);

			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	private void showProgress() {
		setProgressBarIndeterminateVisibility(true);

		layoutCache.setVisibility(View.GONE);
		mBtStop.setVisibility(View.VISIBLE);

	}

	private void updateViews() {
		boolean done = mCacheMan.getStatus() == CacheMan.STATUS_DONE;
		if (done) {
			layoutCache.setVisibility(View.VISIBLE);
			mBtStop.setVisibility(View.GONE);

		} else {
			layoutCache.setVisibility(View.GONE);
			mBtStop.setVisibility(View.VISIBLE);
		}
		if (done) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
				}
			}, 100);
		}
	}

	private void updateCacheInfo() {
		try {
			final long totalResidualSize = mCacheMan.getTotalSize();
			if (totalResidualSize == 0) {
				mCacheInfo.setText(R.string.cache_empty);
				// An empty total disables the clear button as well as showing the empty text.
				mClearAllCache.setEnabled(false);
			} else {
				mCacheInfo.setText(Formatter.formatFileSize(this, totalResidualSize));
				mClearAllCache.setEnabled(true);

			}
			int currentColor = color;
			// The new colour is remembered so the next update animates from it.
			color = calculateColor(mCacheMan.getTotalSize());
			changeColor(currentColor, color);
			updateTextButtonCache();

		} catch (Throwable t) {
		}

	}

	private int calculateColor(long value) {
		float realPercent;
		int mColor1;
		int mColor2;
		// Sizes up to 1E8 blend from the first to the second colour, and larger sizes from the
		// second to the third. Example: 5E7 gives 0.5 of the way from first to second; 1.5E8 gives
		// 0.75 of the way from second to third.
		if (value > 1E8f) {
			realPercent = value / 2E8f;
			mColor1 = color_second;
			mColor2 = color_third;
		} else {
			realPercent = value / 1E8f;
			mColor1 = color_first;
			mColor2 = color_second;
		}
		return interpolateColor(mColor1, mColor2, realPercent);
	}

	private float interpolate(final float a, final float b, final float proportion) {
		return (a + ((b - a) * proportion));
	}

	/** Returns an interpolated color, between <code>a</code> and <code>b</code> */
	private int interpolateColor(final int a, final int b, final float proportion) {
		final float[] hsva = new float[3];
		final float[] hsvb = new float[3];
		Color.colorToHSV(a, hsva);
		Color.colorToHSV(b, hsvb);
		// Hue, saturation and value are each blended linearly; the result is written into hsvb and
		// converted back.
		for (int i = 0; i < 3; i++) {
			hsvb[i] = interpolate(hsva[i], hsvb[i], proportion);
		}
		return Color.HSVToColor(hsvb);
	}

	void changeColor(int start, int end) {
		if (CONST.API11) {
			// Each animation frame paints the header, title bar and status bar tint with the same
			// intermediate colour. Below API 11 the change is applied at once and the status bar
			// tint is left unchanged.
			ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), start, end);
			colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animator) {
					mHeaderView.setBackgroundColor((Integer) animator.getAnimatedValue());
					mTitleBar.setBackgroundColor((Integer) animator.getAnimatedValue());
					getTintManager().setStatusBarTintColor((Integer) animator.getAnimatedValue());
				}

			});
			colorAnimation.start();
		} else {
			mHeaderView.setBackgroundColor(end);
			mTitleBar.setBackgroundColor(end);
		}

	}

	private void loadcolor() {
		color_first = getResources().getColor(R.color.color_first);
		color_second = getResources().getColor(R.color.color_second);
		color_third = getResources().getColor(R.color.color_third);
		color = color_first;
	}

	@SuppressLint("NewApi")
	public void correctWidth(TextView view, int newHeight) {
		// The text size is capped at mTextSize, and the horizontal scale follows the same ratio.
		// Example: mTextSize 100 and newHeight 60 give size 60 and scaleX 0.6.
		float newTextSize = newHeight > mTextSize ? mTextSize : newHeight;
		com.nineoldandroids.view.ViewHelper.setScaleX(view, newTextSize / mTextSize);
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
	}

	@SuppressLint("NewApi")
	public void refineSumView() {
		// Runs once per activity, so later scans do not shrink the header again.
		if (!hasRefineHeight) {
			hasRefineHeight = true;
			// The animation is built from the current measured size, targeting the same width and
			// half the height, with 200L as its last argument.
			Animation resizeAnimation = new ResizeAnimation(mCacheInfo, mCacheInfo.getMeasuredWidth(), mCacheInfo
					.getMeasuredHeight(), mCacheInfo.getMeasuredWidth(),
					mCacheInfo.getMeasuredHeight() / 2, 200L);
			mCacheInfo.setAnimation(resizeAnimation);
			resizeAnimation.start();
			mHeaderView.requestLayout();
		}
	}

	private void hideProgress() {
		setProgressBarIndeterminateVisibility(false);

		layoutCache.setVisibility(View.VISIBLE);

		mBtStop.setVisibility(View.GONE);

	}

	private void clearCache(ArrayList<FileEntry> list) {

		// The dialog invokes runCallback only on confirmation, and that callback starts the
		// deletion task.
		DialogClearCache.show(getSupportFragmentManager(), list, new BaseDialogFragment.Callback() {

			@Override
			public void runCallback() {
				@SuppressLint("NewApi")
				AsyncTaskCompat<Void, FileEntry, Void> clearTask = new AsyncTaskCompat<Void, FileEntry, Void>() {
					ProgressDialog progressDelele = new ProgressDialog(context);
					private boolean clearAllCache = false;

					@Override
					protected Void doInBackground(Void... params) {
						// With root each app cache is cleared individually and progress is
						// published before the work. Without root, the first app entry triggers
						// one clear of all app caches and the later app entries are only reported;
						// progress follows each step.
						if (mIsRoot) {
							for (int i = 0; i < list.size(); i++) {
								FileEntry entry = list.get(i);
								publishProgress(entry);
								if (entry instanceof CacheData) {
									mCacheUtil.clearCache(((CacheData) entry).pkg, true);
								} else {
									StorageUtil.delete(entry.path);
								}

							}
						} else {
							for (int i = 0; i < list.size(); i++) {
								FileEntry entry = list.get(i);
								if (entry instanceof CacheData) {
									if (!clearAllCache) {
										try {
											CacheUtil.clearAllCache(context);
										} catch (Throwable e) {
											e.printStackTrace();
										}
										clearAllCache = true;
									}
								} else {
									StorageUtil.delete(entry.path);
								}

								publishProgress(entry);
							}
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						try {
							mSystemCacheAdapter.notifyDataSetChanged();
							updateCacheInfo();
							if (progressDelele.isShowing())
								progressDelele.dismiss();
						} catch (Throwable t) {
						}

					}

					@Override
					protected void onPreExecute() {
						progressDelele.setCancelable(false);
						progressDelele.show();
						super.onPreExecute();
					}

					@Override
					protected void onProgressUpdate(FileEntry... values) {
						try {
							FileEntry value = values[0];
							// Runs on the UI thread, so removing the entry from CacheMan and
							// refreshing the adapter here keeps the list in step with deletion.
							progressDelele.setMessage(getString(R.string.deleteing, value.name));
							mCacheMan.removeItem(value);
							mSystemCacheAdapter.notifyDataSetChanged();
						} catch (Throwable t) {
							t.printStackTrace();
						}

					}
				};
				clearTask.executeParalel();
			}
		});
	}

	Handler mHandler = new Handler();

	private void addListCheck(FileEntry entry) {
		mSystemCacheAdapter.addListCheck(entry);
		mSystemCacheAdapter.notifyDataSetChanged();
		// Keeps the select-all box in step, checked only while every row is selected.
		mCheckAll.setChecked(mSystemCacheAdapter.getlistCheck().size() == mSystemCacheAdapter.getCount());
		updateTextButtonCache();
	}

	@Override
	protected void doActionAfterRequestPrmisson() {
		clearCache(mSystemCacheAdapter.getlistCheck());
	}

	@Override
	protected void onRootAccessResult(Boolean isRoot) {
		// Set before super so the flag is already updated when the base class handles the result;
		// select-all is offered only with root.
		mIsRoot = isRoot;
		mCheckAll.setVisibility(mIsRoot ? View.VISIBLE : View.GONE);
		super.onRootAccessResult(isRoot);
	}
	

}
