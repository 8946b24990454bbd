/*
 * Foreground service that floats one hint view over other apps, horizontally centred near the
 * bottom, with text taken from the "hint" extra. The static show and hide methods send the
 * matching action through startForegroundService. At most one view is held in mViewGuild, and
 * showing removes the previous one first. The window type is chosen in onCreate from the overlay
 * permission and the API level. Hiding, whether by the exit button, the hide action or a failed
 * show, removes the view and stops the service, and onDestroy removes it again.
 */
package com.mivavan.rambooster.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.IBinder;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mivavan.rambooster.CONST;
import com.mivavan.rambooster.util.Logging;
import com.belrolia.ramboosterpro.R;
import com.belrolia.util.PermissionUtil;

public class HintViewService extends Service {
	private WindowManager mWm;
	private View mViewGuild;
	/**
	 * Only a default; onCreate recomputes it before any view is added.
	 */
	private int windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
	
	/**
	 * y is the display height minus 50 px, so a 1920 px display gives 1870. The window takes no
	 * focus, and FLAG_NOT_TOUCH_MODAL lets touches outside it reach the windows behind.
	 */
	private WindowManager.LayoutParams getLayoutParams(){
		Display display = mWm.getDefaultDisplay();
		
		int height;
		// Uses getSize when CONST.API13 is set, otherwise the older getHeight.
		if (CONST.API13) {
			Point point = new Point();
			display.getSize(point);
			height = point.y;
		}else{
			height = display.getHeight();			
		}
		
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, windowType,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
				PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		params.x = 0;
		params.y = height - 50;
		return params;
	}

	/**
	 * Even hiding goes through startForegroundService, so the service is created and promoted to
	 * the foreground before it stops.
	 */
	public static void hide(Context context) {
		Intent intent = new Intent(context, HintViewService.class);
		intent.setAction("com.mivavan.rambooster.ACTION_HIDE_TIP");
		ContextCompat.startForegroundService(context, intent);
	}


	private void onHideHint() {
		// The view is removed before stopSelf, so it is gone even if onDestroy comes later.
		removeHintView();
		stopSelf();
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
    public void onCreate() {
		super.onCreate();
		Logging.e("Service: onCreate HintViewService");
		ServiceNotificationUtil.startForegroundService(this, "Scan the device...");
		mWm = (WindowManager) getSystemService(WINDOW_SERVICE);
		 // Later checks override earlier ones: no overlay permission falls back to TYPE_TOAST, and
		 // API 26+ always uses TYPE_APPLICATION_OVERLAY.
		 windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
			if (!PermissionUtil.isPermissionGrant(this,
					android.Manifest.permission.SYSTEM_ALERT_WINDOW))
				windowType = WindowManager.LayoutParams.TYPE_TOAST;		
			// Apps targeting API 26 may only draw over other apps with the overlay type there.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    }
	@Override
	public void onDestroy() {
		super.onDestroy();
		ServiceNotificationUtil.stopForegroundService(this);
		removeHintView();
	}

	private void onShowHint(Intent intent) {
		try {
			removeHintView();
			
			mViewGuild = LayoutInflater.from(getApplicationContext())
					.inflate(R.layout.item_guild, null);
			mViewGuild.findViewById(R.id.exit).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onHideHint();
						}
					});
			TextView tv = (TextView) mViewGuild.findViewById(R.id.text_guild);
			// A missing extra gives null, which TextView shows as empty text.
			tv.setText(intent.getStringExtra("hint"));
			WindowManager.LayoutParams p = getLayoutParams();
			// Failures to add the view, for example a rejected window type, stop the service.
			mWm.addView(mViewGuild, p);
		} catch (Throwable e) {
			onHideHint();
		}
	}
	/**
	 * Errors from removeView, such as a view that is not attached, are ignored, and the field is
	 * cleared either way.
	 */
	private void removeHintView() {
		try {
			if (mViewGuild != null)
				mWm.removeView(mViewGuild);
		} catch (Throwable e) {

		}
		mViewGuild = null;
	}

	public static void show(Context context, String hint) {
		Intent intent = new Intent(context, HintViewService.class);
		intent.setAction("com.mivavan.rambooster.ACTION_SHOW_TIP");
		intent.putExtra("hint", hint);
		ContextCompat.startForegroundService(context, intent);
	}

	/**
	 * The foreground notification is refreshed on each command. A shown hint returns START_STICKY
	 * so the system may recreate the service. A restart brings a null intent, which falls through
	 * to START_NOT_STICKY.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			ServiceNotificationUtil.startForegroundService(this, "Scan the device...");
			if ("com.mivavan.rambooster.ACTION_SHOW_TIP".equals(action)) {
				onShowHint(intent);
				return START_STICKY;
			} else if ("com.mivavan.rambooster.ACTION_HIDE_TIP".equals(action)) {
				onHideHint();
			}
		}
		return START_NOT_STICKY;
	}
}
