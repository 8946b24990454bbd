/*
 * A tap runs the base toggle action, then launches RunningAppActivity through startSettingActivity
 * with the intent built by getIntent.
 */
package com.mivavan.rambooster.model;

import android.content.Context;
import android.content.Intent;

import com.belrolia.model.SettingToggleAction;
import com.belrolia.ramboosterpro.R;
import com.mivavan.rambooster.RunningAppActivity;

/**
 * Quick-bar toggle that opens the running-apps screen.
 */
public class ActionRunningApp extends SettingToggleAction {

	public ActionRunningApp() {
		super(17);
	}

	@Override
	public void execute(Context context, int caseExecute) {
		super.execute(context, caseExecute);
		startSettingActivity(context, getIntent(context));
	}

	@Override
	public int getIcon(Context context) {
		return R.drawable.ic_running_app;
	}

	@Override
	public Intent getIntent(Context context) {
		Intent intent = new Intent(context, RunningAppActivity.class);
		// FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a Context that is
		// not an Activity, such as a service or widget context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	@Override
	public String getLabel(Context context) {
		return context.getString(R.string.label_action_running_app);
	}

	@Override
	public boolean needCloseActivity() {
		return true;
	}
}
