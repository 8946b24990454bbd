/*
 * Cycles screen brightness through four steps and shows a matching icon. toggleScreenBrightness
 * reads the current level from DisplayUtil and calls setBrightness with the next target.
 * setBrightness writes the brightness mode and value into Settings.System, then adds a 1x1 overlay
 * window whose screenBrightness carries the new value, and posts a Runnable that removes the
 * overlay one second later. On API 23 and above, writing system settings needs the write-settings
 * grant, which is requested through the manage-write-settings screen.
 */
package com.belrolia.model;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.root.uninstaller.activity.HelperActivity;
import com.belrolia.librarywidget.R;
import com.belrolia.util.DisplayUtil;

public class BrightnessAction extends SettingToggleAction {
	public BrightnessAction() {
		super(3);
	}

	@Override
	public void execute(Context context, int mode) {
		super.execute(context, mode);
		toggleScreenBrightness(context);
	}

	@Override
	public int getIcon(Context context) {
		// Levels -1, 0 and 1 map to the auto, low and medium icons, and any other level maps to
		// high; toggleScreenBrightness branches on the same codes.
		int brightness = DisplayUtil.getBrightness(context);
		if (brightness == -1)
			return R.drawable.action_brightness_auto;
		if (brightness == 0)
			return R.drawable.action_brightness_low;
		if (brightness == 1)
			return R.drawable.action_brightness_medium;
		return R.drawable.action_brightness_high;
	}

	@Override
	public Intent getIntent(Context context) {
		Intent activityIntent = new Intent(context, HelperActivity.class);
		activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return activityIntent;
	}

	@Override
	public String getLabel(Context context) {
		return context.getString(R.string.label_action_brightness);
	}

	/**
	 * Bound to the Looper of the thread that constructs the action; it runs the delayed overlay
	 * removal.
	 */
	Handler mHandler = new Handler();
	private WindowManager mWM;
	private LayoutInflater mInflater;
	/**
	 * Overlay from the latest call, kept so the next call can remove it if it is still attached.
	 */
	private View view;
	public void setBrightness(final Context context, int value, boolean autoMode) {
		// Values below 10 are raised to 10, so the overlay brightness never drops under 10/255,
		// about 0.04.
		if (value < 10)
			value = 10;
		// The window and inflater services are fetched on the first call and reused after that.
		if (mWM == null || mInflater == null) {
			mWM = (WindowManager) context.getApplicationContext()
					.getSystemService(Context.WINDOW_SERVICE);
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		try {
			// Mode and value are written in separate try blocks, so a failure writing the mode
			// still lets the value be written.
			Settings.System.putInt(context.getContentResolver(),
					"screen_brightness_mode", autoMode ?
							Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
							: Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		try {
			 Settings.System.putInt(context.getContentResolver(),
					"screen_brightness", value);

		} catch (Throwable ex) {
			ex.printStackTrace();
		}

		// a tiny overlay window applies the new brightness immediately
		try {
			View oldView = view;
			 view = mInflater.inflate(R.layout.item_action,
					null);
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(1,
					1, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
							| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
					PixelFormat.TRANSLUCENT);
			// Scales 0-255 into the 0-1 range the window expects; for example, 128 becomes about
			// 0.50.
			params.screenBrightness = value / 255.0f;
			mWM.addView(view, params);
			mHandler.postDelayed(new Runnable() {
				public void run() {
					try {
						mWM.removeView(view);
					} catch (Throwable ex) {
					}
				}
			}, 1000);
			if (oldView != null)
				mWM.removeView(oldView);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	public void toggleScreenBrightness(Context context) {
		int brightness = DisplayUtil.getBrightness(context);
		// The cycle runs as follows: auto goes to manual 26, level 0 to manual 128, level 1 to
		// manual 255, and any other level back to automatic mode with value 255.
		if (brightness == -1)
			setBrightness(context, 26, false);
		else if (brightness == 0)
			setBrightness(context, 128, false);
		else if (brightness == 1) {
			setBrightness(context, 255, false);
		} else {
			setBrightness(context, 255, true);
		}
	}

        @Override
	public boolean needUpdateView() {
		return false;
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public boolean isPermissionGrant(Context context) {
		return Settings.System.canWrite(context);
	}

	@Override
	public boolean needRequestPermisson(Context context) {
		return CONST.API23;
	}

	@Override
	public void requestPermisson(Activity activity, int requestCode) {
		try {
			Toast.makeText(activity, R.string.allow_modify_setting_app,
					Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(
					Settings.ACTION_MANAGE_WRITE_SETTINGS,
					Uri.parse("package:" + activity.getPackageName()));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivityForResult(intent, requestCode);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

}
