/*
 * Locks the screen through the device admin helper and asks for the launching activity to close
 * afterwards. Any Throwable from locking is caught, printed and reported with the not-admin alert
 * toast, so a failure does not propagate to the caller.
 */
package com.belrolia.model;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.root.uninstaller.activity.HelperActivity;
import com.belrolia.librarywidget.R;
import com.belrolia.util.QuickSettingDeviceAdminReceiver;

public class LockScreenAction extends SettingToggleAction {
	public LockScreenAction() {
		super(11);
	}

	@Override
	public void execute(Context context, int mode) {
		super.execute(context, mode);
		try {
			QuickSettingDeviceAdminReceiver.DeviceAdminHelper.getInstance(context).lockScreen(context);
		} catch (Throwable ex) {
			ex.printStackTrace();
			Toast.makeText(context, R.string.alert_not_admin, Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public int getIcon(Context context) {
		return R.drawable.action_lock;
	}

	@Override
	public Intent getIntent(Context context) {
		Intent intent = new Intent(context, HelperActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	@Override
	public String getLabel(Context context) {
		return context.getString(R.string.label_action_screenoff);
	}

	@Override
	public boolean needCloseActivity() {
		// Returning true asks the caller to close its activity once the screen lock has been
		// requested.
		return true;
	}

}
