/*
 * Toggles the account auto-sync master switch through NetworkUtil. isActive reads
 * ContentResolver.getMasterSyncAutomatically, so it reflects the global sync switch rather than
 * any single account. needUpdateView returns true so the displayed state refreshes after a toggle.
 */
package com.belrolia.model;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;

import com.root.uninstaller.activity.HelperActivity;
import com.belrolia.librarywidget.R;
import com.belrolia.util.NetworkUtil;

public class AutoSyncAction extends SettingToggleAction {
	public AutoSyncAction() {
		super(7);
	}

	@Override
	public void execute(Context context,int mode) {
		super.execute(context,mode);
		NetworkUtil.toggleAutoSync(context);
	}

	@Override
	public int getIcon(Context context) {
		return  R.drawable.action_autosync ;
	}

                @Override
	public Intent getIntent(Context context) {
		Intent activityIntent = new Intent(context, HelperActivity.class);
		activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return activityIntent;
	}

	@Override
	public String getLabel(Context context) {
		return context.getString(R.string.label_action_autosync);
	}

	@Override
	public boolean isActive(Context context) {
		// This is a static call that reads the global switch, so the context argument goes unused.
		return ContentResolver.getMasterSyncAutomatically();
	}

	@Override
	public boolean needUpdateView() {
		return true;
	}

}
