/*
 * Opens the system application management settings screen as its action and supplies a label, an
 * icon and a HelperActivity launch intent. needCloseActivity returns true, so the launching screen
 * is asked to close after the action runs.
 */
package com.belrolia.model;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.root.uninstaller.activity.HelperActivity;
import com.belrolia.librarywidget.R;

public class AppManagerAction extends SettingToggleAction {
	public AppManagerAction() {
		super(14);
	}

	@Override
	public void execute(Context context, int mode) {
		super.execute(context, mode);
		Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
		// NEW_TASK is required when starting an activity from a context that is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	public int getIcon(Context context) {
		return R.drawable.ic_file_manager;
	}

	@Override
	public Intent getIntent(Context context) {
		Intent inten = new Intent(context, HelperActivity.class);
		inten.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return inten;
	}

	@Override
	public String getLabel(Context context) {
		return context.getResources().getString(R.string.label_action_app_manager);
	}

	@Override
	public boolean needCloseActivity() {
		return true;
	}

}
