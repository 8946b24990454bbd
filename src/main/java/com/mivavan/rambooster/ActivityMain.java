/*
 * Runs the main screen of a memory and storage cleaner. On phones, and on tablets held upright,
 * each tile starts a separate screen. On tablets in landscape, the tiles swap fragments inside one
 * pane and highlight the tile that is selected. onCreate runs one-time settings migrations and
 * then starts a background chain through mHandler. Message 0 starts TaskRunner, which sums each
 * package's cache size through SizeObserver and a latch. It then refreshes the buttons and sends
 * message 2, which registers launchers and sends 3, which stores the average RAM use. The refresh
 * flags, the overlay flag and the drawer's queued view carry state from clicks to onResume or to
 * drawer closing.
 */
package com.mivavan.rambooster;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;

import com.mivavan.about.About;
import com.mivavan.about.Intents;
import com.mivavan.rambooster.appman.AppManagerFragment;
import com.mivavan.rambooster.cache.CacheInfoFragment;
import com.mivavan.rambooster.db.DataHelper;
import com.mivavan.rambooster.fragment.MainFragment;
import com.mivavan.rambooster.fragment.OptimizeFragment;
import com.mivavan.rambooster.privacy.service.ScanService;
import com.mivavan.rambooster.privacy.ui.PrivacyScannerFragment;
import com.mivavan.rambooster.service.BoostService;
import com.mivavan.rambooster.service.SystemViewService;
import com.mivavan.rambooster.storage.StorageInfo;
import com.mivavan.rambooster.storage.StorageInfoFragment;
import com.mivavan.rambooster.util.AppUtil;
import com.mivavan.rambooster.util.BoostUtil;
import com.mivavan.rambooster.util.Config;
import com.mivavan.rambooster.util.FabricHelper;
import com.mivavan.rambooster.util.Logging;
import com.mivavan.rambooster.util.RootUtil;
import com.mivavan.rambooster.util.StorageUtil;
import com.mivavan.rambooster.view.DrawerArrowDrawable;
import com.mivavan.util.AsyncTaskCompat;
import com.belrolia.ramboosterpro.R;
import com.belrolia.util.PermissionUtil;
import e.a.a.AdHelper;
import e.a.a.InterstitialHelper;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public class ActivityMain extends BaseActivity implements View.OnClickListener, CONST {

	private Config mConf;
	private Context context=this;
	/**
	 * True only when initViews sees a tablet in landscape. It decides whether clicks swap
	 * fragments in place or start separate screens.
	 */
	private boolean landcaspe=false;
	/**
	 * Index of the fragment shown in the pane, or -1 before the first one. It is updated only in
	 * landscape, so in other modes addFragment never skips a repeated index.
	 */
	private int fragment_present=-1;

	private Button mCacheButton, mStorageButton;

	private boolean screen_small;

	private DrawerLayout mDrawerLayout;
	private DrawerLayout.DrawerListener mDrawerToggle;
	private TextView bt_upgrate;
	private boolean mDraOpened;
	private View actionView;
	private String title;


	// layout top
	private View mLayoutDashBoard;
	private View mLayoutCache;
	private View mLayoutStorage;
	private View mLayoutAppManager;
	private View mLayoutPrivacyAdvisor;
	/**
	 * Set once the overlay settings screen is opened. onResume acts on it once and then clears it.
	 */
	private boolean checkOverLay=false;
	/**
	 * Both refresh flags are read and cleared by the next onResume, so a button reloads its figure
	 * once after the screen started from it returns.
	 */
	private boolean refreshCache = false;
	private boolean refreshstorage = false;

	private OptimizeFragment optimizeFragment;
	private CacheInfoFragment cacheinfoFragment;
	private StorageInfoFragment storageInfoFragment;
	private View mBtOptimize;
	private AppManagerFragment appManagerFragment;
	private PrivacyScannerFragment privacyScannerFragment;

	private ImageView image_cache_land;

	private void actionClearCache() {
		refreshCache = true;
		FragmentWrapper.start(context, 9);
	}

	private void actionSdcardBoost() {
		refreshstorage = true;
		FragmentWrapper.start(context, 10);
	}

	private void actionScanPrivacy() {
		FragmentWrapper.start(context, 12);
	}

	protected boolean showInterstitial() {
		return true;
	}

	/**
	 * Called only after checkPermission confirms storage access. In landscape the storage fragment
	 * is created lazily and reused on later clicks.
	 */
	private void doStorage() {
		if (!landcaspe)
			actionSdcardBoost();
		else {
			if (storageInfoFragment==null)
				storageInfoFragment= new StorageInfoFragment();
			addFragment(3);
		}

	}
	/**
	 * Maps indexes 0 to 5 to a title and a fragment. Only index 0 builds a new fragment each time,
	 * so callers must create the fragment for indexes 1 to 5 first, as onClick and doStorage do.
	 */
	private void addFragment( int type){
		if (fragment_present!= type){
			switch (type){
				case 0:
					addFragment( R.string.app_name, new MainFragment());
					break;
				case 1:
					addFragment( R.string.optimize,optimizeFragment);
					break;
				case 2:
					addFragment( R.string.cache_info,cacheinfoFragment);
					break;
				case 3:
					addFragment( R.string.storage,storageInfoFragment);
					break;
				case 4:
					addFragment( R.string.app_manager,appManagerFragment);
					break;
				case 5:
					addFragment( R.string.privacy_advisor,privacyScannerFragment);
					break;
			}
			// Runs on every switch that passes the repeat check, including the first dashboard
			// shown by onCreate.
			InterstitialHelper.showOnEntry(context, "KEY_INTERTISIAL");
			// Outside landscape, fragment_present stays -1, and the selection views used by
			// refeshViewSelected exist only in the landscape layout.
			if (landcaspe){
				fragment_present= type;
				refeshViewSelected(type);
			}
		}
	}
	/**
	 * Stores the title so onAppDrawerClosed can restore it after the drawer has shown the app
	 * name. Any failure of the transaction is ignored, for example commit throwing after the state
	 * has been saved.
	 */
	private void addFragment( int titlestring,Fragment fragment){
		setTitle(titlestring);
		title=getString(titlestring);
		try {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.fragment, fragment);
			transaction.commit();
		}
		catch (Throwable e){
		}
	}
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters here. initViews must find the buttons and read screen_small before
		// codeMainOld calls updateCacheButton, and mConf must be set before codeMainOld reads it.
		super.onCreate(savedInstanceState);
		RootUtil.reset();
		setContentView(R.layout.activity_main);
		initViews();
		mConf = Config.get(context);
		codeMainOld();
		initlayoutDrawer();
		addFragment(0);
		InterstitialHelper.preload(this, "KEY_INTERTISIAL");
		// The overlay permission dialog appears only when the floating widget is enabled but the
		// app may not draw over other apps.
		if (mConf.hasShowOverLayWidget() && !AppUtil.canShowFloatingWidget(ActivityMain.this)) {
			showDialogRequestOverLay();
		}
		AdHelper.initialize(this);
	}
	/**
	 * Phones are locked to portrait and use the two buttons. Tablets use the side tiles in
	 * landscape and the buttons otherwise. mCacheButton and mStorageButton are looked up in every
	 * mode because the update methods write their text.
	 */
	private void initViews(){
		mCacheButton = (Button) findViewById(R.id.btCleanCache);
		mStorageButton = (Button) findViewById(R.id.btJunkFile);
		if (!isTablet(this)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			mCacheButton .setOnClickListener(this);
			mStorageButton.setOnClickListener(this);
		}else {
			if (isLandcaspe()){
				mBtOptimize=findViewById(R.id.optimize_now);
				mBtOptimize.setOnClickListener(this);
				image_cache_land= (ImageView) findViewById(R.id.image_cache_land);
				landcaspe=true;
				// layout top
				mLayoutDashBoard = findViewById(R.id.btdashboard);
				mLayoutDashBoard.setOnClickListener(this);
				findViewById(R.id.btUpgrade).setOnClickListener(this);
				if (!RamBoosterApplication.hasAd(context))
					findViewById(R.id.btUpgrade).setVisibility(View.GONE);
				findViewById(R.id.btOurapp).setOnClickListener(this);

				mLayoutCache = findViewById(R.id.cleanCacheLayout);
				mLayoutCache.setOnClickListener(this);

				mLayoutStorage = findViewById(R.id.storageLayout);
				mLayoutStorage.setOnClickListener(this);
			}else {
				mCacheButton.setOnClickListener(this);
				mStorageButton.setOnClickListener(this);
			}
		}
		// A boolean resource decides whether the drawer shows its own optimize entry.
		screen_small = getResources().getBoolean(R.bool.small);
		if (screen_small){
			findViewById(R.id.action_optimize).setVisibility(View.VISIBLE);
		}else {
			findViewById(R.id.action_optimize).setVisibility(View.GONE);
		}
		mLayoutAppManager = findViewById(R.id.btAppManager);
		mLayoutAppManager.setOnClickListener(this);

		mLayoutPrivacyAdvisor = findViewById(R.id.btRunningApps);
		mLayoutPrivacyAdvisor.setOnClickListener(this);
	}
	private boolean isLandcaspe(){
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
	private void initlayoutDrawer(){
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLayout.closeDrawers();
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		// The API21 flag chooses between the stock toggle and the listener that draws its own
		// arrow and changes the action bar elevation.
		mDrawerToggle = RamBoosterApplication.API21 ? new SideDrawerListenerV21() : new SideDrawerListener();
		// Set the drawer toggle as the DrawerListener
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		findViewById(R.id.action_setting).setOnClickListener(this);
		findViewById(R.id.action_about_us).setOnClickListener(this);
		findViewById(R.id.action_support).setOnClickListener(this);
		View action_store =  findViewById(R.id.action_our_app);
		action_store.setOnClickListener(this);
		findViewById(R.id.action_optimize).setOnClickListener(this);
		bt_upgrate = (TextView) findViewById(R.id.action_upgrate);
		// Without ads, both the upgrade entry and the store entry are hidden, but the upgrade
		// entry still gets a listener.
		if (!RamBoosterApplication.hasAd(this)){
			bt_upgrate.setVisibility(View.GONE);
			action_store.setVisibility(View.GONE);
		}
		bt_upgrate.setOnClickListener(this);
	}
	/**
	 * Wraps the stock drawer toggle. syncState is posted so it runs after the drawer layout has
	 * been laid out, and open and close events are passed on to the activity.
	 */
	class SideDrawerListener extends ActionBarDrawerToggle {

		public SideDrawerListener() {
			super(ActivityMain.this, mDrawerLayout, R.string.app_name, R.string.app_name);
			setDrawerIndicatorEnabled(true);
			mDrawerLayout.post(new Runnable() {

				@Override
				public void run() {
					syncState();
				}
			});
		}

		/** Called when a drawer has settled in a completely closed state. */
		public void onDrawerClosed(View view) {
			super.onDrawerClosed(view);
			onAppDrawerClosed(view);
		}

		/** Called when a drawer has settled in a completely open state. */
		public void onDrawerOpened(View drawerView) {
			super.onDrawerOpened(drawerView);
			onAppDrawerOpened(drawerView);
		};

		public void onDrawerSlide(View drawerView, float slideOffset) {
			super.onDrawerSlide(drawerView, slideOffset);
			// Any movement of the drawer makes the action bar visible again while the drawer
			// opens.
			if (slideOffset > 0) {
				showActionBar();
			}
		};
	}

	/**
	 * Draws the arrow icon itself and flattens the action bar while the drawer is open.
	 */
	class SideDrawerListenerV21 extends DrawerLayout.SimpleDrawerListener {
		private ActionBar mAb;
		private float mElevation;

		private float offset;
		private boolean flipped;
		private DrawerArrowDrawable drawerArrowDrawable;

		public SideDrawerListenerV21() {
			final Resources resources = getResources();
			drawerArrowDrawable = new DrawerArrowDrawable(resources);
			drawerArrowDrawable.setStrokeColor(resources.getColor(R.color.text_primary_invert));
			mAb = getSupportActionBar();
			if (mAb != null) {
				// The resting elevation is read once here. Closing restores it, and sliding scales
				// it linearly, so an offset of 0.5 gives half of it.
				mElevation = mAb.getElevation();
				mAb.setDisplayShowHomeEnabled(false);
				mAb.setHomeAsUpIndicator(drawerArrowDrawable);
			}
		}

		/** Called when a drawer has settled in a completely closed state. */
		@Override
		public void onDrawerClosed(View view) {
			super.onDrawerClosed(view);
			if (mAb != null) {
				mAb.setElevation(mElevation);
			}
			onAppDrawerClosed(view);
		}

		/** Called when a drawer has settled in a completely open state. */
		@Override
		public void onDrawerOpened(View view) {
			super.onDrawerOpened(view);
			if (mAb != null) {
				mAb.setElevation(0.0F);
			}
			onAppDrawerOpened(view);
		};

		@Override
		public void onDrawerSlide(View view, float slideOffset) {
			offset = slideOffset;

			// Sometimes slideOffset ends up so close to but not quite 1 or 0.
			if (slideOffset >= .995) {
				flipped = true;
				drawerArrowDrawable.setFlip(flipped);
			} else if (slideOffset <= .005) {
				flipped = false;
				drawerArrowDrawable.setFlip(flipped);
			}

			if (mAb != null) {
				if (slideOffset > 0) {
					mAb.show();
				}
				mAb.setElevation((1 - slideOffset) * mElevation);
			}
			drawerArrowDrawable.setParameter(offset);
		}
	}

	/**
	 * Reads the size bits of screenLayout. Large and xlarge screens count as tablets, and small or
	 * normal screens do not.
	 */
	public boolean isTablet(Context context) {
		boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				== Configuration.SCREENLAYOUT_SIZE_XLARGE);
		boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				== Configuration.SCREENLAYOUT_SIZE_LARGE);
		return (xlarge || large);
	}

	public void openDrawer() {
		mDrawerLayout.openDrawer(Gravity.LEFT);
	}
	/**
	 * invalidateOptionsMenu makes onPrepareOptionsMenu run again, so menu visibility follows the
	 * drawer state.
	 */
	public void onAppDrawerOpened(View drawerView) {
		mDraOpened = true;
		setTitle(R.string.app_name);
		invalidateOptionsMenu();
	}

	/**
	 * A drawer entry clicked in onClick is acted on only after the drawer has fully closed. The
	 * entry is then cleared so it runs once. The title falls back to the app name when no fragment
	 * title has been stored.
	 */
	public void onAppDrawerClosed(View drawerView) {
		mDraOpened = false;
		invalidateOptionsMenu();

		if (actionView != null) {
			handleDrawerClosed(actionView);
		}
		actionView = null;
		if (TextUtils.isEmpty(title)) {
			setTitle(R.string.app_name);
		} else {
			setTitle(title);
		}
	}

	/**
	 * Of these entries, only settings also shows an interstitial. About gets true for its second
	 * argument only when ads are on and the device is not on API 18.
	 */
	private void handleDrawerClosed(View v) {
		int id = v.getId();
		if (id == R.id.action_setting) {
			FragmentWrapper.start(context, 3);
			displayInterstitialAd();
		}
		else if (id== R.id.action_about_us){
			About.show(getApplicationContext(),RamBoosterApplication.hasAd(getApplicationContext())&&
					Build.VERSION.SDK_INT!=Build.VERSION_CODES.JELLY_BEAN_MR2);
		}
		else if (id == R.id.action_support){
			Intents.openMivaVanSupport(context);
		}
		else if (id == R.id.action_our_app) {
			Intents.openMivaVanStore(getApplicationContext());
		}
		else if (id== R.id.action_optimize){
			FragmentWrapper.start(context, 13);
		}
		else if (id ==R.id.action_upgrate) {
			upgradePro();
		}

	}

	/**
	 * Branches that end without return reach the interstitial call at the bottom: app manager,
	 * cache, privacy, storage and running apps. Dashboard, store, upgrade and optimize return
	 * early and skip it.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btAppManager) {
			if (!landcaspe)
				FragmentWrapper.start(context, 11);

			else {
				if (appManagerFragment == null)
					appManagerFragment = new AppManagerFragment();
				addFragment(4);
			}
		} else if (id == R.id.btCleanCache||id== R.id.cleanCacheLayout) {
			if (!landcaspe)
				actionClearCache();
			else {
				if (cacheinfoFragment == null)
					cacheinfoFragment = new CacheInfoFragment();
				addFragment(2);
			}
		} else if (id == R.id.btRunningApps) {
			if (!landcaspe)
				actionScanPrivacy();
			else {
				if (privacyScannerFragment == null)
					privacyScannerFragment = new PrivacyScannerFragment();
				addFragment(5);
			}
		} else if (id == R.id.btJunkFile||id== R.id.storageLayout) {
			// Storage needs READ_EXTERNAL_STORAGE. When it is missing, request code 16 is sent,
			// and onRequestPermissionsResult calls doStorage once access is granted.
			if (checkPermission(16))
				doStorage();
		} else if (id== R.id.layout_info||id== R.id.progressBarTwo){
			actionShowRunningApp();
		}
		else if (id== R.id.btdashboard){
			addFragment(0);
			return;
		}
		else if (id == R.id.btOurapp) {
			Intents.openMivaVanStore(getApplicationContext());
			return;
		}else if (id== R.id.btUpgrade) {
			upgradePro();
			return;
		}
		else if (R.id.optimize_now == v.getId()) {
			if (!landcaspe)
				FragmentWrapper.start(context, 13);
			else {
				if (optimizeFragment == null)
					optimizeFragment = new OptimizeFragment();
				addFragment(1);
			}
			// Optimizing can change both figures, so both buttons reload on the next onResume.
			refreshCache = true;
			refreshstorage = true;
			return;
		}
		else {
			// Every other id comes from the drawer. It is stored and handled in onAppDrawerClosed
			// once the drawer has finished closing.
			actionView = v;
			mDrawerLayout.closeDrawers();
			return;
		}
		displayInterstitialAd();
	}

	/**
	 * Returns true when access is already granted. Otherwise it starts the request and returns
	 * false, and the code comes back in onRequestPermissionsResult.
	 */
	private boolean checkPermission(int code) {
		if (!PermissionUtil.isPermissionGrant(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
			PermissionUtil.requestGrantPermission(this, code,  Manifest.permission.READ_EXTERNAL_STORAGE);
			return false;
		}
		return true;
	}

	protected void actionShowRunningApp() {
		Intent intent = new Intent(getApplicationContext(), RunningAppActivity.class);
		intent.putExtra("src", "Main");
		startActivity(intent);
	}
	@Override
	protected void alterActionBar() {
		super.alterActionBar();
		try {
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setDisplayShowHomeEnabled(true);
				actionBar.setHomeButtonEnabled(true);
				actionBar.setIcon(R.drawable.app_icon);
				actionBar.setElevation(0.0F);
			}
		} catch (Throwable e) {
			// A failure while styling the action bar is reported instead of stopping the activity
			// from starting.
			FabricHelper.report("ActivityMain - alterActionBar", e);
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only request code 16 is handled. It checks the live grant state instead of reading
		// grantResults.
		if (requestCode== 16){
			if (!PermissionUtil.isPermissionGrant(this,Manifest.permission.READ_EXTERNAL_STORAGE)){
				Toast.makeText(this, R.string.dont_have_permission_do_this, Toast.LENGTH_LONG).show();
			}else{
				doStorage();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean show_ads=RamBoosterApplication.hasAd(getApplication());
		// In landscape the upgrade menu item is always hidden, because the side layout has its own
		// upgrade button. The store item follows the ad state in every mode.
		if (landcaspe){
			menu.findItem(R.id.menu_upgrade_pro).setVisible(false);

		}else {
			menu.findItem(R.id.menu_upgrade_pro).setVisible(show_ads);

		}
		menu.findItem(R.id.menu_store).setVisible(show_ads);
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_store) {
			Intents.openMivaVanStore(getApplicationContext());
			return true;
		} else if (id ==R.id.menu_upgrade_pro) {
			upgradePro();
			return true;
		}else if (id == android.R.id.home) {
			if (mDraOpened) {
				mDrawerLayout.closeDrawers();
			} else {
				openDrawer();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Does nothing when ads are off. Otherwise it opens the in-app premium screen when API9 and
	 * isGp both hold, and in every other case the market page for the package named in resources.
	 */
	private void upgradePro() {
		if (RamBoosterApplication.hasAd(context)) {
			boolean isGp = CONST.API9 && RamBoosterApplication.isGp(context);
			if (isGp) {
				startActivity(new Intent(this, PremiumActivity.class));
			} else {
				Intents.startMarketAppActivity(getApplicationContext(), getString(R.string.target_package));
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Interrupting TaskRunner makes its latch wait throw, which ends the scan without posting
		// anything. Errors during cleanup are ignored so super.onDestroy still runs.
		try {
			if (mCacheSizeThread != null && mCacheSizeThread.isAlive()) {
				mCacheSizeThread.interrupt();
			}
		} catch (Throwable e) {
		}
		try {
			if (mSetLauncherTask != null)
				mSetLauncherTask.cancel(true);
		} catch (Throwable e) {
		}
		super.onDestroy();
	}

	private void codeMainOld(){
		// On first run, the scan and the junk alarm start after 1000 ms. The first-run flag is
		// cleared only inside that delayed task.
		if (mConf.isFirstRun()) {
			Config.get(this).markNextInterstitial();

			// auto run 1st time
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					ScanService.startScanApp(getApplicationContext(), false);
					BoostService.setScanJunkAlarm(getApplicationContext());

					mConf.setFirstRun(false);
				}
			}, 1000);
		}

		// Shows the stored cache size with a trailing star. Message 0 then starts a fresh scan,
		// which later rewrites the text without the star.
		updateCacheButton(true);
		updateStorageButton();
		mHandler.sendEmptyMessage(0);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// When the old keys exist, the stored overlay position is rescaled to thousandths of the
		// display size. For example, 540 on a 1080-pixel-wide display gives 540*1000/1080 = 500.
		// The keys are then removed so the rescaling happens once.
		if (sharedPreferences.contains("location_width") && sharedPreferences.contains("location_height")) {
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			int w = display.getWidth();
			int h = display.getHeight();
			mConf.setOverlayFloatWidthNew1(mConf.getOverlayFloatWidth() * 1000 / w);
			mConf.setOverlayFloatHeightNew1(mConf.getOverlayFloatHeight() * 1000 / h);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.remove("location_width").apply();
			editor.remove("location_height").apply();
		}
		// upgrade to V3
		if (!mConf.isUpgradeToV3()) {
			mConf.setShowOnlyOnLaunchers(false);
			mConf.setUpgradeToV3(true);
		}

		if (!mConf.isUpgradeToV4()) {
			// A new-style widget is given a fixed theme and fixed position values in the same
			// thousandths units.
			if (mConf.hasNewStyleWidget()) {
				mConf.setThemeFloatingWidget("com.rambooster.theme.style_circle");
				mConf.setOverlayFloatHeightNew1(5000);
				mConf.setOverlayFloatWidthNew1(9700);
			}
			mConf.setUpgradeToV4(true);
		}

		// The key defaults to true, so the white list is seeded when the key is absent. commit
		// writes synchronously before codeMainOld goes on.
		boolean dataNew = sharedPreferences.getBoolean("add_data_new_to_white_list", true);
		if (dataNew){
			setWhiteListItem();
			sharedPreferences.edit().putBoolean("add_data_new_to_white_list", false).commit();
		}
		// start the floating widget service
		if (mConf.hasAutoBoosterWhenScreenOn() || mConf.hasShowOverLayWidget()) {
			SystemViewService.startSystemViewService(this, null);
		}
	}
	/**
	 * Adds the system and advanced cache sizes. A non-zero total shows the formatted size, with a
	 * star when showMarked is true. A zero total shows the empty text. Unless the screen is small,
	 * the icon is placed on the button in portrait, or on image_cache_land on a landscape tablet.
	 * Any exception leaves the button unchanged.
	 */
	public void updateCacheButton(boolean showMarked) {
		try {
			long size = mConf.getSystemCacheSize() + mConf.getAdvancedCacheSize();
			if (size != 0) {
				String text = getString(R.string.cache_, Formatter.formatFileSize(getApplicationContext(), size));
				if (showMarked)
					text += "*";
				mCacheButton.setText(text);
				if (!screen_small){
					if (!isLandcaspe()){
						mCacheButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_clean_cache_has_cache ), null, null);
					}
					else {
						if (isTablet(context))
							image_cache_land.setImageResource(R.drawable.ic_clean_cache_has_cache);
					}

				}

			} else {
				if (!screen_small){
					if (!isLandcaspe()){
						mCacheButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_clean_cache), null, null);
					}
					else {
						if (isTablet(context))
							image_cache_land.setImageResource(R.drawable.ic_clean_cache);
					}
				}
				mCacheButton.setText(R.string.cache_empty);
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Adds total and used space over every volume that reports a positive total. The percentage is
	 * computed in long and truncated, so 30 used of 64 gives 3000/64 = 46. If either sum is zero,
	 * only the plain label is shown.
	 */
	public void updateStorageButton() {
		try {
			long storageTotalSize = 0, storageUsedSize = 0;
			List<StorageInfo> storagesList = StorageUtil.getStorageInformation(context);
			for (StorageInfo storage : storagesList) {
				try {
					// If reading the size fails, the volume keeps its earlier size, and the check
					// below skips it when that size is missing or zero.
					storage.setSize(StorageUtil.getStorageSize(storage.path));
				} catch (Throwable e) {
				}

				if (storage.getSize() != null && storage.getSize().total > 0) {
					storageTotalSize += storage.getSize().total;
					storageUsedSize += storage.getSize().total - storage.getSize().avail;
				}
			}
			if (storageTotalSize != 0 && storageUsedSize != 0) {
				int percent = (int) (storageUsedSize * 100 / storageTotalSize);
				mStorageButton.setText(getString(R.string.storage) + " " + percent + "%");
			} else {
				mStorageButton.setText(R.string.storage);
			}
		} catch (Throwable e) {
		}
	}

	private TaskRunner mCacheSizeThread;
	private AsyncTaskCompat<Void, Void, Void> mSetLauncherTask;

	/**
	 * Created with the activity, so it uses the main thread's looper. Message 4 matches no case
	 * here and is ignored.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					mCacheSizeThread = new TaskRunner(getPackageManager().getInstalledApplications(0));
					mCacheSizeThread.start();
					break;
				case 2:
					mSetLauncherTask = new AsyncTaskCompat<Void, Void, Void>() {

						@Override
						protected Void doInBackground(Void... params) {
							setCheckLaucher();
							// Sending to the handler from the background thread is how the chain
							// moves on to the average-memory step.
							mHandler.sendEmptyMessage(3);
							return null;
						}
					};
					mSetLauncherTask.executeParalel();
					break;
				case 3:
					Thread averageThread = new Thread(new Runnable() {

						@Override
						public void run() {
							mConf.setAverageUsedRAM(BoostUtil.calMemoryAverage(getApplicationContext()));
							mHandler.sendEmptyMessage(4);
						}
					});
					averageThread.start();
					break;
			}
		}
	};

	/**
	 * Registers each home-screen app once. Packages that already have a preference are skipped.
	 * Others are added to the database if absent, and the preference records whether the database
	 * now holds them.
	 */
	private void setCheckLaucher() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		List<ResolveInfo> appList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		try {
			DataHelper db = DataHelper.getInstance(context);

			for (ResolveInfo info : appList) {
				if (AppUtil.getPreferenceStringExist(this, info.activityInfo.packageName))
					continue;
				if(!db.CheckData( info.activityInfo.packageName))
					db.CreateData(info.activityInfo.packageName);
				mConf.createPrefrenceLanucher(info.activityInfo.packageName, db.CheckData( info.activityInfo.packageName));
			}
		} catch (Throwable e) {
			Logging.e(e);
		}

	}
	/**
	 * Seeds the white list with core system packages and two packages named in resources. One try
	 * block covers all inserts, so a failure skips the rest.
	 */
	private void setWhiteListItem() {
		try {
			DataHelper db = DataHelper.getInstance(context);
			db.CreateData("android");
			db.CreateData("system");
			db.CreateData("android.process.acore");
			db.CreateData("com.android.bluetooth");
			db.CreateData("android.process.media");
			db.CreateData("com.android.phone");
			db.CreateData("com.android.settings");
			db.CreateData("com.android.systemui");
			db.CreateData(getString(R.string.pkg_dsbs_pro));
			db.CreateData(getString(R.string.pkg_dsbs_free));
		} catch (Throwable e) {
			Logging.e(e);
		}
	}
	/**
	 * Declining the dialog turns the widget setting off, so the dialog is not offered again on the
	 * next launch.
	 */
	private void showDialogRequestOverLay() {
		AppUtil.ShowDialogRequestPermission(context, new AppUtil.RequestPermission() {
			@Override
			public void accept(boolean ok) {
				if (ok) {
					requestPerMissionOverLay();
				} else {
					mConf.setShowOverLayWidget(false);
				}
			}
		});
	}
	private void requestPerMissionOverLay() {
		try {
			Toast.makeText(this, R.string.allow_overlay_app, Toast.LENGTH_SHORT).show();
			// Opens the overlay permission screen for this package. checkOverLay is set only after
			// startActivity succeeds.
			Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			checkOverLay=true;

		}catch (Throwable e){
			e.printStackTrace();
		}
	}
	@Override
	protected void onResume() {
		// Both refresh flags are cleared even when they were false, so each refresh happens at
		// most once per return to this screen.
		if (refreshCache)
			updateCacheButton(false);
		refreshCache=false;
		if (refreshstorage)
			updateStorageButton();
		refreshstorage=false;
		updateViewPro();
		if (checkOverLay== true){
			// When the user returns from the overlay screen with permission granted, the service
			// is restarted so it can draw. Otherwise the setting is turned off. On versions where
			// the API23 constant is false, the check is skipped.
			if (mConf.hasShowOverLayWidget()&& com.belrolia.model.CONST.API23) {
				if (AppUtil.canShowFloatingWidget(context)) {
					stopService(new Intent(context, SystemViewService.class));
					SystemViewService.startSystemViewService(context, null);
				} else {
					mConf.setShowOverLayWidget(false);
				}
			}
			checkOverLay=false;
		}
		super.onResume();
	}
	private void updateViewPro() {
		// Without ads, the button is given the pro look and then hidden. With ads, it shows the
		// upgrade offer.
		if (!RamBoosterApplication.hasAd(context)) {
			invalidateOptionsMenu();
			bt_upgrate.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.pro_color_ic),null, null, null);
			bt_upgrate.setText(R.string.pro_version);
			bt_upgrate.setVisibility(View.GONE);
		}else {
			bt_upgrate.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.pro_blue_ic),null, null, null);
			bt_upgrate.setText(R.string.upgrade_pro);
			bt_upgrate.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Each case selects one tile and deselects the others. Case 1 returns early so the optimize
	 * button stays selected, while cases 0 and 2 to 5 fall through to the line that deselects it.
	 * Unknown types change nothing.
	 */
	private void refeshViewSelected(int type){
		switch (type){
			case 0:
	 			mLayoutDashBoard.setSelected(true);
				mLayoutCache.setSelected(false);
				mLayoutStorage.setSelected(false);
				mLayoutAppManager.setSelected(false);
				mLayoutPrivacyAdvisor.setSelected(false);
				break;
			case 1:
				mBtOptimize.setSelected(true);
				mLayoutDashBoard.setSelected(false);
				mLayoutCache.setSelected(false);
				mLayoutStorage.setSelected(false);
				mLayoutAppManager.setSelected(false);
				mLayoutPrivacyAdvisor.setSelected(false);
				return;
			case 2:
				mLayoutCache.setSelected(true);
				mLayoutDashBoard.setSelected(false);
				mLayoutStorage.setSelected(false);
				mLayoutAppManager.setSelected(false);
				mLayoutPrivacyAdvisor.setSelected(false);
				break;
			case 3:
				mLayoutCache.setSelected(false);
				mLayoutDashBoard.setSelected(false);
				mLayoutStorage.setSelected(true);
				mLayoutAppManager.setSelected(false);
				mLayoutPrivacyAdvisor.setSelected(false);
				break;
			case 4:
				mLayoutCache.setSelected(false);
				mLayoutDashBoard.setSelected(false);
				mLayoutStorage.setSelected(false);
				mLayoutAppManager.setSelected(true);
				mLayoutPrivacyAdvisor.setSelected(false);
				break;
			case 5:
				mLayoutCache.setSelected(false);
				mLayoutDashBoard.setSelected(false);
				mLayoutStorage.setSelected(false);
				mLayoutAppManager.setSelected(false);
				mLayoutPrivacyAdvisor.setSelected(true);
				break;
			default:
				return;
		}
		mBtOptimize.setSelected(false);
	}
	/**
	 * Checks packages one at a time, waiting for each callback before asking for the next, and
	 * adds up the cache sizes that were reported successfully. It then stores the total, refreshes
	 * both buttons on the UI thread and sends message 2.
	 */
	class TaskRunner extends Thread {

		long totalSize = 0;
		private List<ApplicationInfo> mPkgList;
		private SizeObserver mSizeObserver;

		TaskRunner(List<ApplicationInfo> pkgList) {
			this.mPkgList = pkgList;
			mSizeObserver = new SizeObserver(getPackageManager());
		}

		@Override
		public void run() {
			int count = mPkgList.size();
			for (int i = 0; i < count; i++) {
				PackageStats stats = null;
				// A new latch is made each time because a CountDownLatch cannot be reset after it
				// reaches zero.
				final CountDownLatch cDownLatch = new CountDownLatch(1);
				String pkgName = mPkgList.get(i).packageName;

				// Invoke hidden API to get package size
				mSizeObserver.invokeGetSize(pkgName, cDownLatch);

				try {
					// Wait on the latch. The observer will release
					cDownLatch.await();
				} catch (InterruptedException e) {
					Log.i("TASK", "Failed computing size for pkg : " + pkgName);
					// Interrupted by onDestroy: the scan ends here and posts nothing.
					return;
				}
				// Reads the observer's result after the latch opens.
				stats = mSizeObserver.stats;
				// Failed or missing results add nothing to the total.
				if (mSizeObserver.succeeded && stats != null) {
					totalSize += stats.cacheSize;
				}
			}
			mConf.setCacheSystem(totalSize);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					updateCacheButton(false);
					updateStorageButton();
				}
			});
			mHandler.sendEmptyMessage(2);
		}
	}

	/**
	 * One observer is reused for every package. stats and succeeded are overwritten by each
	 * callback, so they are read only after that package's latch opens.
	 */
	class SizeObserver extends IPackageStatsObserver.Stub {

		PackageStats stats;
		boolean succeeded;
		private CountDownLatch mCount;
		private PackageManager mPm;

		public SizeObserver(PackageManager pm) {
			this.mPm = pm;
		}

		/**
		 * Calls the hidden getPackageSizeInfo method by reflection. If the call throws, succeeded
		 * is set to false and the latch is released at once, so the scan loop moves on instead of
		 * waiting forever.
		 */
		public void invokeGetSize(final String pkgName, final CountDownLatch cDownLatch) {
			mCount = cDownLatch;
			try {
				PackageManager.class
						.getDeclaredMethod("getPackageSizeInfo", new Class[] { String.class, Class.forName("android.content.pm.IPackageStatsObserver") })
						.invoke(mPm, pkgName, this);
			} catch (Throwable e) {
				succeeded = false;
				mCount.countDown();
				e.printStackTrace();
			}

		}

		@Override
		public void onGetStatsCompleted(PackageStats pStats, boolean pSucceeded) {
			this.succeeded = pSucceeded;
			stats = pStats;
			mCount.countDown();
		}
	}

}
