/*
 * Changes the screen-off timeout: mode 1 sets it to 15 seconds directly, while any other mode
 * cycles it through DisplayUtil. getIcon picks a 15-second, 1-minute or 5-minute icon from
 * DisplayUtil.getTimeOff. Writing the setting on API 23 and above needs the write-settings grant.
 */
package com.belrolia.model;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.belrolia.librarywidget.R;
import com.belrolia.util.DisplayUtil;

public class ScreenoffTimeAction extends SettingToggleAction {
	public ScreenoffTimeAction() {
		super(6);
	}

	@Override
	public void execute(Context context, int mode) {
		super.execute(context, mode);
		// Any Throwable from the write is swallowed silently, which leaves the timeout unchanged
		// and shows no message.
		try {
			if (mode == 1)
				Settings.System.putInt(context.getContentResolver(),
						Settings.System.SCREEN_OFF_TIMEOUT, 15000);
			else
				DisplayUtil.toggleScreenTimeOff(context);
		} catch (Throwable ex) {

		}
	}

	@Override
	public int getIcon(Context context) {
		int timeoff = DisplayUtil.getTimeOff(context);
		// getTimeOff is compared against 15 and 60, so its result is in seconds; every other
		// value, not only 300, shows the 5-minute icon.
		switch (timeoff) {
		case 15:
			return R.drawable.action_screen_time_15s;
		case 60:
			return R.drawable.action_screen_time_1m;
		default:
			return R.drawable.action_screen_time_5m;
		}
	}

	@Override
	public String getLabel(Context context) {
		return context.getString(R.string.label_action_screentimeoff);
	}

        @Override
	public boolean needUpdateView() {
		return true;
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
