package com.belrolia.receiver;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import com.belrolia.util.MyUtil;
import com.belrolia.widget.ToggleActionWidget;

/**
 * Watches the system settings so the widget and notification icons follow changes made outside
 * the toggles (brightness, rotation, screen timeout, ringer).
 */
public class SettingObserver extends ContentObserver {

	private Context mContext;

	public SettingObserver(Context context, Handler handler) {
		super(handler);
		mContext = context;
	}

	/**
	 * Runs on the handler's thread. selfChange is ignored, so every change redraws both the widget
	 * and the notification.
	 */
	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		ToggleActionWidget.updateWidgetInfo(mContext);
		MyUtil.updateNotification(mContext);
	}
}
