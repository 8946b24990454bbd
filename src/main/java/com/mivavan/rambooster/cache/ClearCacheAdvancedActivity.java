/*
 * Shows cache entries found by CacheManAdvanced as an expandable list of checkable groups, and
 * deletes the checked entries' files. onCreate builds the parallax header, registers a receiver
 * for package-data-cleared broadcasts, builds the adapter on the manager's data and starts the
 * scan. onDone, the scan callback, attaches the row listeners, hides the spinner and stores the
 * total size in Config. The header, title bar and status bar colors come from the total size,
 * blended across three resource colors. Clearing asks for confirmation, then deletes paths on a
 * background task and updates the list and totals on the UI thread after each entry.
 */
package com.mivavan.rambooster.cache;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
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
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.rambooster.BaseActivity;
import com.mivavan.rambooster.CONST;
import com.mivavan.rambooster.animation.ResizeAnimation;
import com.mivavan.rambooster.dialog.BaseDialogFragment;
import com.mivavan.rambooster.dialog.DialogClearCache;
import com.mivavan.rambooster.event.EventAction;
import com.mivavan.rambooster.storage.BrowserActivity;
import com.mivavan.rambooster.storage.FileEntry;
import com.mivavan.rambooster.storage.GroupItem;
import com.mivavan.rambooster.util.Config;
import com.mivavan.rambooster.util.StorageUtil;
import com.mivavan.util.AsyncTaskCompat;
import com.belrolia.ramboosterpro.R;
import e.a.a.InterstitialHelper;

import java.util.ArrayList;

public class ClearCacheAdvancedActivity extends BaseActivity implements View.OnClickListener,
		CacheManAdvanced.OnCacheListener, ExpandableListView.OnChildClickListener, AdapterView.OnItemLongClickListener, ExpandableListView.OnGroupClickListener {
	/**
	 * The receiver removes entries by equals() against a new CacheData built from a package name.
	 */
	private final ArrayList<CacheData> mData = new ArrayList<CacheData>();
	private Context context = this;
	private ExpandableListView mExpandLvCache;
	private View mHeaderView;
	private View layoutCache;
	private TextView mCacheInfo;
	private TextView mClearAllCache;
	private ProgressBar mProgressLoading;
	private LinearLayout mTitleBar;
	private CacheAdvancedAdapter mExpandAdapter;
	private Button mBtStop;
	private Config mConf;
    /**
     * Starts at 100 px and is replaced in onCreate by parallax_text_size; correctWidth uses it
     * both as the cap and as the divisor.
     */
    private int mTextSize = 100;
    private ClearDataReceiver mClearDataReceiver;
    private CacheManAdvanced mCacheManAdvanced;
    private CheckBox mCheckAll;
    /**
     * color is the current header color and becomes the start of the next fade in updateCacheInfo;
     * loadcolor fills the other three.
     */
    private int color , color_first,color_second,color_third;
    /**
     * Makes refineSumView run its halving animation at most once.
     */
    private boolean hasRefineHeight = false;

    @Override
	protected boolean hasActionBar() {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		FileEntry f = mExpandAdapter.getChild(groupPosition, childPosition);
		if (f != null) {
			if (f instanceof CacheData && !mIsRoot) {
				handleManage(((CacheData) f).pkg);
			} else {
				addListCheck(f);
			}
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.action_clear_all:
				// Clearing starts only if at least one entry is checked; that same list is handed
				// to the dialog and the delete task.
				if (mExpandAdapter.getGroupCheck().size() > 0) {
					clearCache(mExpandAdapter.getGroupCheck());
				} else {
					Toast.makeText(context, R.string.check_empty, Toast.LENGTH_SHORT).show();
				}
				break;

			case R.id.stop:
				finish();
				break;

			case R.id.check:
			case R.id.detail:
				// Row checkboxes and detail views carry their FileEntry as the view tag.
				addListCheck((FileEntry)v.getTag());
				break;

			case R.id.check_group:
			case R.id.size:
				// Group checkboxes and size views carry their GroupItem as the tag; after the
				// toggle, the button label is recomputed to show the new selected size.
				GroupItem group = (GroupItem)v.getTag();
				group.ischeck = !group.ischeck;

				updateTextButtonCache();
				mExpandAdapter.notifyDataSetChanged();
				break;
			case R.id.check_cache_all:
				// After checkAll, the header checkbox is set from the adapter's all-checked state.
				mExpandAdapter.checkAll();
				mCheckAll.setChecked(mExpandAdapter.getCheckAll());
				updateTextButtonCache();
				break;
			case R.id.action_back:
				finish();
				break;
			default:
				break;

		}
	}

	/**
	 * Shared by child clicks and row check clicks: update the check list, redraw, then refresh the
	 * button label.
	 */
	private void addListCheck(FileEntry f) {
		mExpandAdapter.addListCheck(f);
		mExpandAdapter.notifyDataSetChanged();
		updateTextButtonCache();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must come before setContentView, so it runs before everything else
		// here.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

        // The manager must exist before addParallaxHeader, which reads its total size for the
        // first header text, and before the adapter is built on its data.
        mCacheManAdvanced = new CacheManAdvanced(context, CacheManAdvanced.TASK_LOAD_SIZE);

		setContentView(R.layout.activity_clear_cache_advanced);
		loadcolor();
		EventAction.addEvent(context, 1);
        // call interstitial ad
        InterstitialHelper.showOnEntry(this, "KEY_INTERTISIAL");

		// Read before addParallaxHeader so the header text starts at this pixel size.
		mTextSize = getResources().getDimensionPixelSize(R.dimen.parallax_text_size);

		mExpandLvCache = (ExpandableListView) findViewById(R.id.expandlv_cache_file);
		mProgressLoading = (ProgressBar) findViewById(R.id.progress_loadding);
        findViewById(R.id.action_back).setOnClickListener(this);

		mConf = Config.get(context);
		layoutCache = findViewById(R.id.layout_clear);
		mClearAllCache = (TextView) findViewById(R.id.action_clear_all);
		mBtStop = (Button) findViewById(R.id.stop);
		mTitleBar = (LinearLayout) findViewById(R.id.title_bar);
		mCheckAll = (CheckBox) findViewById(R.id.check_cache_all);
		mCheckAll.setOnClickListener(this);
		mClearAllCache.setOnClickListener(this);
		mBtStop.setOnClickListener(this);
		hideActionBar();
		// Needs mExpandLvCache already found, because it installs the scroll listener there; it
		// also creates mCacheInfo, which updateCacheInfo writes to.
		addParallaxHeader();
		mClearDataReceiver = new ClearDataReceiver();
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_PACKAGE_DATA_CLEARED);
		// ACTION_PACKAGE_DATA_CLEARED is sent with a package: URI, so the filter matches it only
		// if it declares this data scheme.
		intentFilter.addDataScheme("package");
		registerReceiver(mClearDataReceiver, intentFilter);

		mExpandAdapter = new CacheAdvancedAdapter(context, mCacheManAdvanced.getData());
		// The listener is set before scan() so that onDone and onGroupUpdated reach this activity.
		mCacheManAdvanced.setListener(this);
		showProgress();
		mCacheManAdvanced.scan();
		mProgressLoading.setVisibility(View.VISIBLE);
		// The header is added before setAdapter; older platforms throw if addHeaderView comes
		// after setAdapter.
		mExpandLvCache.addHeaderView(mHeaderView);
		mExpandLvCache.setAdapter(mExpandAdapter);
		updateCacheInfo();
		checkRoot();
		// Group clicks work at once, but child and long-click listeners are attached only in
		// onDone, so rows do nothing while the scan runs.
		mExpandLvCache.setOnGroupClickListener(this);
	}

	@Override
	protected void onDestroy() {
		try {
			// unregisterReceiver throws if the receiver is not registered; any throwable is
			// swallowed here so super.onDestroy still runs.
			unregisterReceiver(mClearDataReceiver);
		} catch (Throwable e) {

		}
		super.onDestroy();
	}

	@Override
	public void onDone() {
		// Runs when the scan completes: rows become interactive, icons load, the spinner goes, the
		// header shrinks once, and the final total is saved to Config.
		mExpandLvCache.setOnChildClickListener(this);
		mExpandAdapter.setOnClickListener(this);
		mExpandLvCache.setOnItemLongClickListener(this);
		mExpandAdapter.notifyDataSetChanged();
		mExpandAdapter.loadIconAsync(mExpandLvCache);
		updateViews();
		hideProgress();
        refineSumView();
		updateCacheInfo();
		mConf.setCacheAdvanced(mCacheManAdvanced.getTotalSize());
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
			long id) {
		// Returning true stops the group from expanding or collapsing, so a tap toggles its check
		// instead.
		GroupItem group = mExpandAdapter.getGroup(groupPosition);
		group.ischeck = !group.ischeck;

		updateTextButtonCache();
		mExpandAdapter.notifyDataSetChanged();
		return true;
	}

	@Override
	public void onGroupUpdated(GroupItem group) {
		// Called by the manager as a group changes, so the header size and color follow the scan.
		updateCacheInfo();
		mExpandAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Only child rows react. The packed id is split into group and child indexes; plain file
		// entries (not CacheData) open BrowserActivity at their absolute path in mode 0. Returning
		// false leaves other long presses to the list.
		if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			int groupPos = ExpandableListView.getPackedPositionGroup(id);
			int childPos = ExpandableListView.getPackedPositionChild(id);
			FileEntry f = mExpandAdapter.getChild(groupPos, childPos);
			if (f != null && !(f instanceof CacheData)) {
				Intent browse = new Intent(this, BrowserActivity.class);
				browse.putExtra("path", f.path.getAbsolutePath());
				browse.putExtra("mode", 0);
				startActivity(browse);
				return true;
			}
		}
		return false;
	}

	private void clearCache(final ArrayList<FileEntry> entries) {

		DialogClearCache.show(getSupportFragmentManager(), entries, new BaseDialogFragment.Callback() {

			@Override
			public void runCallback() {
                new AsyncTaskCompat<Void, FileEntry, Void>() {
                    // The progress dialog is not cancelable, so it stays up until onPostExecute
                    // dismisses it.
                    ProgressDialog progressDelele = new ProgressDialog(context);
					@Override
					protected void onPreExecute() {
						progressDelele.setCancelable(false);
						progressDelele.show();
						super.onPreExecute();
					}
					@Override
					protected Void doInBackground(Void... arg0) {
						for (int i = 0; i < entries.size(); i ++) {
                            FileEntry f = entries.get(i);
							// Each entry is published before its path is deleted, so the message
							// names the file being deleted.
							publishProgress(f);
							StorageUtil.delete(f.path);
                            }

                        return null;
                    }

                    @Override
                    protected void onProgressUpdate(FileEntry... progress) {
                        try {
                            // Runs on the UI thread. Because groups can shift as earlier entries
                            // are handled, the entry's group index is looked up again from the
                            // current groups.
                            FileEntry item = progress[0];
                            progressDelele.setMessage(getString(R.string.deleteing, item.name));
                            // the group's current index (earlier removals shift the groups)
                            for (int g = 0; g < mExpandAdapter.getGroups().size(); g++)
                                if (mExpandAdapter.getGroups().get(g).items.contains(item)) item.position_group = g;
                            mExpandAdapter.getGroup(item.position_group).removeItem(item);
                            // The manager's total drops by the entry's size, so the header and
                            // color update from the lower total in onPostExecute.
                            mCacheManAdvanced.setTotalSize(mCacheManAdvanced.getTotalSize() - item.size);
                            mConf.setCacheAdvanced(mCacheManAdvanced.getTotalSize() - item.size);
                            mExpandAdapter.getGroups().remove(item.position_group);
                            mExpandAdapter.notifyDataSetChanged();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        try {
                            // Saves the final total to Config and closes the dialog; any throwable
                            // here is swallowed.
                            updateCacheInfo();
                            mConf.setCacheAdvanced(mCacheManAdvanced.getTotalSize());
                            if (progressDelele.isShowing()) {
                                progressDelele.dismiss();
                            }
                        } catch (Throwable e) {

                        }
                    }
                }.executeParalel();
            }
        });
	}

	private void updateTextButtonCache() {
		long size = mExpandAdapter.getSizeClear();
		// Zero gives the label with an empty argument; otherwise the formatted size goes inside a
		// font tag colored #de000000 and is parsed by Html.fromHtml.
		if (size == 0) {
			mClearAllCache.setText(getString(R.string.clear_advance_cache_, ""));
		} else {
			mClearAllCache.setText(Html.fromHtml(getString(R.string.clear_advance_cache_, String.format("<font color=\"#de000000\">%s</font>", Formatter.formatFileSize(context, mExpandAdapter.getSizeClear())))));
		}
		mCheckAll.setChecked(mExpandAdapter.getCheckAll());
	}

	private void hideProgress() {
		// The reverse of showProgress: hides the spinner and stop button and shows the clear
		// layout.
		setProgressBarIndeterminateVisibility(false);
		mProgressLoading.setVisibility(View.GONE);
		layoutCache.setVisibility(View.VISIBLE);
		mBtStop.setVisibility(View.GONE);
	}

	private void showProgress() {
		setProgressBarIndeterminateVisibility(true);
		mProgressLoading.setVisibility(View.VISIBLE);
		layoutCache.setVisibility(View.GONE);
		mBtStop.setVisibility(View.VISIBLE);
	}

	private void updateViews() {
		// STATUS_DONE shows the clear button and hides the stop button; any other status does the
		// reverse.
		boolean done = mCacheManAdvanced.getStatus() == CacheManAdvanced.STATUS_DONE;
		if (done) {
			mClearAllCache.setVisibility(View.VISIBLE);
			mBtStop.setVisibility(View.GONE);
		} else {
			mClearAllCache.setVisibility(View.GONE);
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
			long size = mCacheManAdvanced.getTotalSize();
			// A total of zero shows cache_empty and disables the clear button. Either way, the
			// color fades from the old value to the one for the current total, and any throwable
			// is swallowed.
			if (size == 0) {
				mCacheInfo.setText(R.string.cache_empty);
				mClearAllCache.setEnabled(false);
			} else {
				String format = Formatter.formatFileSize(this, size);
				mCacheInfo.setText(format);
				mClearAllCache.setEnabled(true);
			}
			int old = color;
            color = calculateColor(mCacheManAdvanced.getTotalSize());
			changeColor(old, color);
			updateTextButtonCache();
		} catch (Throwable e) {

		}
	}

	void changeColor(int oldcolor , int color) {
		// From API 11 an ArgbEvaluator animation fades the header, title bar and status bar tint.
		// Below API 11, the header and title bar are set at once and the status bar is left as it
		// is.
		if (CONST.API11) {
			ValueAnimator anim = ValueAnimator.ofObject(new ArgbEvaluator(), oldcolor, color);
			anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					mHeaderView.setBackgroundColor((Integer) valueAnimator.getAnimatedValue());
					mTitleBar.setBackgroundColor((Integer)valueAnimator.getAnimatedValue());
					getTintManager().setStatusBarTintColor((Integer)valueAnimator.getAnimatedValue());
				}
			});
			anim.start();
		} else {
			mHeaderView.setBackgroundColor(color);
			mTitleBar.setBackgroundColor(color);
		}
	}

	private void addParallaxHeader() {
		// Inflated with no parent; onCreate adds it as the list header.
		mHeaderView = LayoutInflater.from(this).inflate(R.layout.include_clean_cache_parallax, null);
		mCacheInfo = (TextView) mHeaderView.findViewById(R.id.parallax);
		mCacheInfo.setGravity(Gravity.CENTER);
		mCacheInfo.setText(Formatter.formatFileSize(this, mCacheManAdvanced.getTotalSize()));
		mCacheInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
		mCacheInfo.setTextColor(getResources().getColor(android.R.color.white));

		mExpandLvCache.setOnScrollListener(new AbsListView.OnScrollListener() {
            private boolean mIsSticked;

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Without visible children, getChildAt(0) would return null.
                if (visibleItemCount == 0) {
                    return;
                }

                if (firstVisibleItem == 0) {

                    // Parallax
                    float y = -mExpandLvCache.getChildAt(0).getTop() / 2;
                    com.nineoldandroids.view.ViewHelper.setTranslationY(mCacheInfo,y);
                    correctWidth(mCacheInfo,(int) (mCacheInfo.getMeasuredHeight() - y * 2));

                }

                // Calculate the sticky state
                boolean isSticked = true;
                // The header counts as stuck once it has left the first position or its bottom is
                // above 0.
                if (view.getChildAt(0) == mHeaderView) {
                    int headerBottom = mHeaderView.getTop() + mHeaderView.getMeasuredHeight();
                    isSticked = headerBottom < 0;
                }

                // Only the state flip is recorded in mIsSticked; nothing else reacts to it.
                if (isSticked && !mIsSticked) {
                    mIsSticked = true;

                } else if (!isSticked && mIsSticked) {
                    mIsSticked = false;

                }
            }

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});
	}

	Handler mHandler = new Handler();

	class ClearDataReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && Intent.ACTION_PACKAGE_DATA_CLEARED.equals(intent.getAction())) {
				// A missing EXTRA_UID falls back to -1. getPackagesForUid can return null, so that
				// case is skipped.
				int uid = intent.getIntExtra(Intent.EXTRA_UID, -1);
				String[] pkgs = getPackageManager().getPackagesForUid(uid);
				if (pkgs != null) {
					for (String pkg : pkgs) {
						CacheData e = new CacheData(pkg);
						mData.remove(e);
						mExpandAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

    /**
     * Caps the text size at mTextSize pixels and scales the view by width/mTextSize. A width of 50
     * against a mTextSize of 100 gives a factor of 0.5, while any width above mTextSize gives 1.
     */
    public void correctWidth(TextView tv, int width) {
        float width_current = width > mTextSize ? mTextSize: width;
        com.nineoldandroids.view.ViewHelper.setScaleX(tv, width_current/mTextSize);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, width_current);
    }

	private void handleManage(String pkgName) {
		boolean ok = false;
		try {
			// Tries the standard app details screen first. If starting it throws, ok stays false
			// and an explicit settings component with a "pkg" extra is tried instead.
			// onActivityResult only passes request 100 on to super.
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(Uri.parse("package:" + pkgName));
			startActivityForResult(intent, 100);
			ok = true;
		} catch (Throwable t) {

		}

		if (!ok) {
			try {
				Intent intent = new Intent();
				intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
				intent.putExtra("pkg", pkgName);
				startActivityForResult(intent, 100);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
    private void loadcolor(){
        color_first = getResources().getColor(R.color.color_first);
        color_second = getResources().getColor(R.color.color_second);
        color_third = getResources().getColor(R.color.color_third);
        // The first fade starts from color_first.
        color = color_first;
    }
    private float interpolate(float a, float b, float proportion) {
        // Linear blend: a = 0, b = 10 and proportion 0.3 give 3.
        return (a + ((b - a) * proportion));
    }

    /** Returns an interpolated color, between <code>a</code> and <code>b</code> */
    private int interpolateColor(int a, int b, float proportion) {
        // Hue, saturation and value are blended one by one into hsvb. Hue is blended without
        // wrapping, so 350 and 10 at 0.5 give 180.
        float[] hsva = new float[3];
        float[] hsvb = new float[3];
        Color.colorToHSV(a, hsva);
        Color.colorToHSV(b, hsvb);
        for (int i = 0; i < 3; i++) {
            hsvb[i] = interpolate(hsva[i], hsvb[i], proportion);
        }
        return Color.HSVToColor(hsvb);
    }

    private int calculateColor(long size_total) {
        float fraction;
        int color_start, color_end;
        // Up to 100,000,000 bytes, the fraction is size/1e8 from first to second color, so
        // 50,000,000 gives 0.5. Above that, it is size/2e8 from second to third color, so
        // 150,000,000 gives 0.75.
        if ((float) size_total > 100000000) {
            fraction = (float) size_total / (200000000);
            color_start = color_second;
            color_end = color_third;
        } else {
            fraction = (float) size_total / (100000000);
            color_start = color_first;
            color_end = color_second;
        }
        return interpolateColor(color_start, color_end, fraction);
    }

    public void refineSumView() {
        // Over 200 ms, the size text's height shrinks to half its measured height while its width
        // stays the same; the header is then laid out again.
        if (!hasRefineHeight) {
            hasRefineHeight = true;
            Animation resizeAnimation = new ResizeAnimation(mCacheInfo,
                    mCacheInfo.getMeasuredWidth(),
                    mCacheInfo.getMeasuredHeight(),
                    mCacheInfo.getMeasuredWidth(),
                    mCacheInfo.getMeasuredHeight() / 2, 200);
            mCacheInfo.setAnimation(resizeAnimation);
            resizeAnimation.start();
            mHeaderView.requestLayout();
        }
    }
}
