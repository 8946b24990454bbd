/*
 * Launches this app's own main screen: the intent is the launch intent the package manager reports
 * for the current package, and the label and icon come from library resources.
 */
package com.belrolia.model;

import android.content.Context;
import android.content.Intent;

import com.belrolia.librarywidget.R;

public class MainAppAction extends SettingToggleAction{
    

	public MainAppAction() {
		super(15);
	}

	@Override
	public String getLabel(Context context) {
		return context.getResources().getString(R.string.label_action_main_app);
	}

	@Override
	public void execute(Context context, int caseExecute) {
		context.startActivity(getIntent(context));
	}

	@Override
	public Intent getIntent(Context context) {
		return context.getPackageManager().getLaunchIntentForPackage(
				context.getPackageName());
	}

	@Override
	public int getIcon(Context context) {
		return R.drawable.ic_launcher;
	}
}
