/*
 * Static helpers turn each request into an intent action for this foreground service, and
 * onStartCommand dispatches it to the overlay methods. mView and mParams are the shared overlay
 * state: mView is null whenever no icon is on screen, and most actions test that to choose between
 * adjusting the icon and redrawing it from Config. A self-rescheduling handler task hides the icon
 * away from launchers, and DragListener tells taps, long presses and drags apart.
 */
package com.mivavan.rambooster.service;

import android.app.ActivityManager;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.mivavan.rambooster.RunningAppActivity;
import com.mivavan.rambooster.util.BoostUtil;
import com.mivavan.rambooster.util.Config;
import com.mivavan.rambooster.util.ThemeUtil;
import com.belrolia.ramboosterpro.R;
import com.belrolia.util.PermissionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The floating RAM widget: an icon drawn over other apps that shows the free-RAM level in the
 * chosen theme. It can be dragged (unless its place is locked), snaps to the nearest side when
 * auto-align is on, and runs the click and long-click actions chosen in the settings. While it
 * runs it also delivers screen on/off and configuration changes to SchedulerReceiver, which
 * manifest receivers never get.
 * <p>
 * The stored position (location_width_new1 / location_height_new1) is in ten-thousandths of the
 * screen size, as Config's defaults are.
 */
public class SystemViewService extends Service {

	public static final String ACTION_UPDATE_VIEW = "com.mivavan.rambooster.update_view";
	public static final String ACTION_REMOVE_VIEW = "com.mivavan.rambooster.remove_view";
	public static final String ACTION_UPDATE_CONFIG_VIEW = "com.mivavan.rambooster.update_config_view";
	public static final String ACTION_START_APP_WATCH = "com.mivavan.rambooster.START_APP_WATCH";
	public static final String ACTION_STOP_APP_WATCH = "com.mivavan.rambooster.STOP_APP_WATCH";
	public static final String ACTION_REFRESH_DATA_RAM = "com.mivavan.rambooster.refresh_data_ram";

	/** Click actions as stored in action_onclick_overlay_widget / action_longclick_overlay_widget. */
	public static final String CLICK_BOOST = "101";
	public static final String CLICK_OPEN_APP = "102";
	public static final String CLICK_RUNNING_APPS = "103";

	static final String EXTRA_X = "x";
	static final String EXTRA_Y = "y";
	static final String EXTRA_TRANSPARENCY = "transparency";

	/**
	 * Example: a stored x of 5000 on a 1080 px wide screen places the icon at 540 px.
	 */
	private static final int SCALE = 10000;
	private static final int ICON_SIZE_DP = 48;
	/**
	 * Delay in milliseconds between checks of the foreground app.
	 */
	private static final long WATCH_INTERVAL = 1000;

	private WindowManager mWm;
	private ImageView mView;
	private WindowManager.LayoutParams mParams;
	private Config mConf;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private SchedulerReceiver mScreenReceiver;
	private boolean mWatching;

	/**
	 * Reposts itself every second while mWatching is set. stopWatch clears the flag and removes
	 * the pending post. An unknown top app keeps the icon visible.
	 */
	private final Runnable mWatchTask = new Runnable() {
		@Override
		public void run() {
			if (!mWatching)
				return;
			if (mView != null)
				mView.setVisibility(isLauncherOnTop() ? View.VISIBLE : View.GONE);
			mHandler.postDelayed(this, WATCH_INTERVAL);
		}
	};

	public static void start(Context context) {
		start(context, null);
	}

	public static void start(Context context, String action) {
		Intent intent = new Intent(context, SystemViewService.class);
		if (action != null)
			intent.setAction(action);
		// Any failure to start is dropped, so callers simply get no service.
		try {
			ContextCompat.startForegroundService(context, intent);
		} catch (Throwable e) {
		}
	}

	/**
	 * Starts the service, or hands it the action, only when it has a job: the floating widget is
	 * on, or the screen-off boost needs the screen broadcasts.
	 */
	public static void startSystemViewService(Context context, String action) {
		Config config = Config.get(context);
		if (config.hasShowOverLayWidget() || config.hasAutoBoosterWhenScreenOn())
			start(context, action);
	}

	public static void setAction(Context context, String action) {
		startSystemViewService(context, action);
	}

	/** Redraws the home widgets and the level icon with the current free RAM. */
	public static void setResfreshDataRam(Context context) {
		// getAvailMemory returns bytes, as the Formatter call in onCreate shows, so this passes
		// whole mebibytes.
		BoostUtil.updateWidget(context, BoostUtil.getAvailMemory(context) / (1024 * 1024), BoostUtil.countAppRunning(context));
		if (Config.get(context).hasShowOverLayWidget())
			start(context, ACTION_REFRESH_DATA_RAM);
	}

	/** Moves the icon to x, y (pixels from the top left), as the config screen drags it. */
	public static void updateView(Context context, int x, int y) {
		Intent intent = new Intent(context, SystemViewService.class);
		intent.setAction(ACTION_UPDATE_VIEW);
		intent.putExtra(EXTRA_X, x);
		intent.putExtra(EXTRA_Y, y);
		// Unlike start, this calls startForegroundService directly, so a failure to start reaches
		// the caller.
		if (Config.get(context).hasShowOverLayWidget())
			ContextCompat.startForegroundService(context, intent);
	}

	/** Sets the icon's alpha (0-255). */
	public static void updateTransparency(Context context, int transparency) {
		Intent intent = new Intent(context, SystemViewService.class);
		intent.setAction(ACTION_UPDATE_CONFIG_VIEW);
		intent.putExtra(EXTRA_TRANSPARENCY, transparency);
		if (Config.get(context).hasShowOverLayWidget())
			ContextCompat.startForegroundService(context, intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mConf = Config.get(this);
		mWm = (WindowManager) getSystemService(WINDOW_SERVICE);
		// A service started with startForegroundService must call startForeground soon after, so
		// the notification goes up before anything else.
		ServiceNotificationUtil.startForegroundService(this, getString(R.string.notificationBar_ram,
				Formatter.formatShortFileSize(this, BoostUtil.getAvailMemory(this))));
		mScreenReceiver = new SchedulerReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
		// Registered in code because, as the class comment says, these broadcasts do not reach
		// manifest receivers. It is unregistered in onDestroy.
		registerReceiver(mScreenReceiver, filter);
	}

	@Override
	public void onDestroy() {
		// The watch stops before the view goes, so no pending check touches a removed icon.
		stopWatch();
		removeOverlay();
		try {
			unregisterReceiver(mScreenReceiver);
		} catch (Throwable e) {
		}
		ServiceNotificationUtil.stopForegroundService(this);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart delivers a null intent, which falls through to the full redraw below.
		String action = intent == null ? null : intent.getAction();
		if (ACTION_REMOVE_VIEW.equals(action)) {
			stopWatch();
			removeOverlay();
		} else if (ACTION_START_APP_WATCH.equals(action)) {
			if (mConf.isShowOnlyOnLaunchers())
				startWatch();
		} else if (ACTION_STOP_APP_WATCH.equals(action)) {
			stopWatch();
			if (mView != null && !mConf.isShowOnlyOnLaunchers())
				mView.setVisibility(View.VISIBLE);
		} else if (ACTION_REFRESH_DATA_RAM.equals(action)) {
			if (mView == null)
				showOverlay();
			else
				refreshIcon();
		} else if (ACTION_UPDATE_CONFIG_VIEW.equals(action) && mView != null) {
			// With no icon shown, this action and a move without coordinates fall to the redraw
			// branch instead.
			applyTransparency(intent.getIntExtra(EXTRA_TRANSPARENCY, (int) mConf.getOverlayFloatTranparency()));
		} else if (ACTION_UPDATE_VIEW.equals(action) && mView != null && intent.hasExtra(EXTRA_X)) {
			// Coordinates are used as given, without the on-screen clamp that getLayoutParams
			// applies.
			mParams.x = intent.getIntExtra(EXTRA_X, mParams.x);
			mParams.y = intent.getIntExtra(EXTRA_Y, mParams.y);
			mWm.updateViewLayout(mView, mParams);
		} else {
			// start, update_view, update_config_view: (re)draw from the settings
			removeOverlay();
			showOverlay();
		}
		// Asks the system to restart the service after it is killed, which leads to the
		// null-intent redraw.
		return START_STICKY;
	}

	private void showOverlay() {
		// With the widget switched off, nothing is drawn and mView stays null.
		if (!mConf.hasShowOverLayWidget())
			return;
		try {
			// mView must be set before refreshIcon and applyTransparency, which do nothing while
			// it is null. If addView throws, it is reset to null so the next action tries again.
			mView = new ImageView(this);
			mParams = getLayoutParams();
			refreshIcon();
			applyTransparency((int) mConf.getOverlayFloatTranparency());
			mView.setOnTouchListener(new DragListener());
			mWm.addView(mView, mParams);
			if (mConf.isShowOnlyOnLaunchers())
				startWatch();
			else
				stopWatch();
		} catch (Throwable e) {
			mView = null;
		}
	}

	private void removeOverlay() {
		try {
			if (mView != null)
				mWm.removeView(mView);
		} catch (Throwable e) {
		}
		// Cleared even if removeView fails, so the next showOverlay builds a fresh view.
		mView = null;
	}

	private void refreshIcon() {
		if (mView == null)
			return;
		// Example: 1,572,864,000 bytes free gives 1500 MB for choosing the level icon.
		long availMb = BoostUtil.getAvailMemory(this) / (1024 * 1024);
		mView.setImageResource(ThemeUtil.getOverlayIndicatorId(availMb, BoostUtil.readTotalRam(this), this));
	}

	private void applyTransparency(int alpha) {
		// Example: 128 gives alpha 0.50, and values outside 0 to 255 are clamped first.
		if (mView != null)
			mView.setAlpha(Math.max(0, Math.min(255, alpha)) / 255f);
	}

	private Point getScreenSize() {
		Point point = new Point();
		mWm.getDefaultDisplay().getSize(point);
		return point;
	}

	private int getIconSize() {
		// The circle style ignores the size setting. Example: 48 dp × 1.5 × density 2.0 gives 144
		// px.
		float size = mConf.hasStyleCircleFloatingWidget() ? 1f : mConf.getOverlayWidgetSize();
		return (int) (ICON_SIZE_DP * size * getResources().getDisplayMetrics().density);
	}

	private WindowManager.LayoutParams getLayoutParams() {
		int type;
		// From Android O, only TYPE_APPLICATION_OVERLAY may draw over other apps. Older versions
		// use a system alert window when the permission is granted and a toast window otherwise.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		else if (PermissionUtil.isPermissionGrant(this, android.Manifest.permission.SYSTEM_ALERT_WINDOW))
			type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		else
			type = WindowManager.LayoutParams.TYPE_TOAST;
		int size = getIconSize();
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size, type,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
				PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		Point screen = getScreenSize();
		// The long cast keeps the product from overflowing int before the division.
		params.x = (int) ((long) mConf.getOverlayFloatWidthNew1(0) * screen.x / SCALE);
		params.y = (int) ((long) mConf.getOverlayFloatHeightNew1(0) * screen.y / SCALE);
		// Keeps the whole icon on screen. Example: x 1000 with a 1080 px screen and a 144 px icon
		// becomes 936.
		params.x = Math.max(0, Math.min(params.x, screen.x - size));
		params.y = Math.max(0, Math.min(params.y, screen.y - size));
		return params;
	}

	/** Puts the icon against the nearer side when auto-align is on, then stores the place. */
	private void onDragEnd() {
		Point screen = getScreenSize();
		int size = mParams.width;
		if (mConf.hasAutoRefinePositionFloatingWidget()) {
			// Compares the icon's centre with the screen's middle. Example: on a 1080 px screen
			// with a 144 px icon, x 300 (centre 372) snaps to 0, and x 600 (centre 672) snaps to
			// 936.
			mParams.x = (mParams.x + size / 2 < screen.x / 2) ? 0 : screen.x - size;
			mWm.updateViewLayout(mView, mParams);
		}
		// Avoids dividing by zero. Example: x 936 on 1080 px is stored as 8666.
		if (screen.x > 0 && screen.y > 0) {
			mConf.setOverlayFloatWidthNew1((int) ((long) mParams.x * SCALE / screen.x));
			mConf.setOverlayFloatHeightNew1((int) ((long) mParams.y * SCALE / screen.y));
		}
	}

	/**
	 * An action code matching none of the three constants does nothing.
	 */
	private void runClickAction(String action) {
		if (CLICK_BOOST.equals(action)) {
			if (mConf.canBoost()) {
				// The boost time is recorded before the kill runs, on its own thread, off the main
				// thread.
				mConf.setTimeBoostRecent();
				new Thread(new Runnable() {
					@Override
					public void run() {
						BoostUtil.killProcessV2(getApplicationContext(), 2, true, mHandler);
					}
				}).start();
			} else {
				Toast.makeText(getApplicationContext(), R.string.not_boost, Toast.LENGTH_SHORT).show();
			}
		} else if (CLICK_OPEN_APP.equals(action)) {
			Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
			if (intent != null) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		} else if (CLICK_RUNNING_APPS.equals(action)) {
			Intent intent = new Intent(this, RunningAppActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

	private void startWatch() {
		if (mWatching)
			return;
		mWatching = true;
		mHandler.post(mWatchTask);
	}

	private void stopWatch() {
		mWatching = false;
		mHandler.removeCallbacks(mWatchTask);
	}

	/**
	 * If the top package cannot be found, the icon stays visible rather than hidden.
	 */
	private boolean isLauncherOnTop() {
		String top = getTopPackage();
		if (top == null)
			return true;
		return getLaunchers().contains(top);
	}

	private List<String> getLaunchers() {
		Intent home = new Intent(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		List<String> list = new ArrayList<String>();
		for (ResolveInfo info : getPackageManager().queryIntentActivities(home, PackageManager.MATCH_DEFAULT_ONLY))
			list.add(info.activityInfo.packageName);
		return list;
	}

	@SuppressWarnings("deprecation")
	private String getTopPackage() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
				UsageStatsManager usm = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
				long now = System.currentTimeMillis();
				// Reads the last hour of usage events. The last MOVE_TO_FOREGROUND seen wins, and
				// no such event gives null.
				UsageEvents events = usm.queryEvents(now - 60 * 60 * 1000, now);
				UsageEvents.Event event = new UsageEvents.Event();
				String top = null;
				while (events != null && events.hasNextEvent()) {
					events.getNextEvent(event);
					if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND)
						top = event.getPackageName();
				}
				return top;
			}
			ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			// Any exception here, or in the usage query, yields null.
			return am.getRunningTasks(1).get(0).topActivity.getPackageName();
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * One gesture is a tap, a long press or a drag. Moving beyond the touch slop cancels the long
	 * press. Once the long press has fired, longDone blocks both dragging and the tap action. The
	 * drag offset is measured from the raw coordinates of the ACTION_DOWN event.
	 */
	private class DragListener implements View.OnTouchListener {
		private int startX, startY;
		private float touchX, touchY;
		private boolean moved, longDone;
		private final int slop = ViewConfiguration.get(SystemViewService.this).getScaledTouchSlop();

		private final Runnable longClick = new Runnable() {
			@Override
			public void run() {
				longDone = true;
				runClickAction(mConf.getActionOnLongClickOverlayWidget());
			}
		};

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startX = mParams.x;
				startY = mParams.y;
				touchX = event.getRawX();
				touchY = event.getRawY();
				moved = false;
				longDone = false;
				mHandler.postDelayed(longClick, ViewConfiguration.getLongPressTimeout());
				return true;
			case MotionEvent.ACTION_MOVE:
				float dx = event.getRawX() - touchX, dy = event.getRawY() - touchY;
				if (!moved && (Math.abs(dx) > slop || Math.abs(dy) > slop)) {
					moved = true;
					mHandler.removeCallbacks(longClick);
				}
				// A locked position still lets the gesture count as moved, so lifting the finger
				// fires no tap.
				if (moved && !longDone && !mConf.hasLockPositionFloatingWidget()) {
					mParams.x = startX + (int) dx;
					mParams.y = startY + (int) dy;
					mWm.updateViewLayout(mView, mParams);
				}
				return true;
			case MotionEvent.ACTION_UP:
				mHandler.removeCallbacks(longClick);
				if (moved) {
					// Snapping and saving happen only for a real drag that actually moved the
					// icon.
					if (!longDone && !mConf.hasLockPositionFloatingWidget())
						onDragEnd();
				} else if (!longDone) {
					runClickAction(mConf.getActionOnClickOverlayWidget());
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				// A cancelled gesture drops the pending long press and runs no action.
				mHandler.removeCallbacks(longClick);
				return true;
			}
			return false;
		}
	}
}
