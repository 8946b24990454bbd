/*
 * Opens the system running-services screen. It tries the RunningServices class name first and
 * falls back to Settings$RunningServicesActivity when that launch throws. needCloseActivity
 * returns true.
 */
package com.belrolia.model;

import android.content.Context;
import android.content.Intent;

import com.root.uninstaller.activity.HelperActivity;
import com.belrolia.librarywidget.R;

public class RunningServiceAction extends SettingToggleAction {
	public RunningServiceAction() {
		super(13);
	}

	@Override
	public void execute(Context context, int mode) {
		super.execute(context, mode);
		Intent settingsintent1 = new Intent(Intent.ACTION_MAIN).setClassName(
                "com.android.settings", "com.android.settings.RunningServices");
		
		Intent settingsintent2= new Intent(Intent.ACTION_MAIN).setClassName(
                "com.android.settings", "com.android.settings.Settings$RunningServicesActivity");
		// startActivity throws when the component does not exist on the device, which sends
		// control to the second class name.
		try {
			settingsintent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(settingsintent1);
		} catch (Throwable ex) {
			// The fallback goes through startSettingActivity, which receives the intent without
			// any flags added here.
			startSettingActivity(context, settingsintent2);
		}
	}

	@Override
	public int getIcon(Context context) {
		return R.drawable.ic_running_app;
	}

	@Override
	public Intent getIntent(Context context) {
		Intent inten = new Intent(context, HelperActivity.class);
		inten.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return inten;
	}

	@Override
	public String getLabel(Context context) {
		return context.getResources().getString(R.string.label_action_running_service);
	}

	@Override
	public boolean needCloseActivity() {
		return true;
	}
}
