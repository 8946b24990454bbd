/*
 * Action that starts a sync of everything through SyncNowUtil on a background task. Before the
 * task runs, it gives feedback: a vibration when system haptic feedback is on, and a toast. It
 * holds the GET_ACCOUNTS permission check and request, and asks for a view update after running.
 */
package com.belrolia.model;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.widget.Toast;

import com.mivavan.util.AsyncTaskCompat;
import com.root.uninstaller.activity.HelperActivity;
import com.belrolia.librarywidget.R;
import com.belrolia.util.PermissionUtil;
import com.belrolia.util.SyncNowUtil;

public class SyncNowAction extends SettingToggleAction {
	
	public SyncNowAction() {
		super(4);
	}
	
	@Override
	public void execute(final Context context, int idWidget) {
		super.execute(context, idWidget);
		// onPreExecute gives the feedback before doInBackground calls syncAll. The anonymous task
		// keeps the passed context until the sync finishes.
		new AsyncTaskCompat<Void, Void, Void>(){

			@Override
			protected Void doInBackground(Void... params) {
				SyncNowUtil.syncAll(context);
				return null;
			}
			@Override
			protected void onPreExecute() {
				if(hasHapticFeedBackEnable(context)){
					toVibrate(context);
				}
				Toast.makeText(context, context.getString(R.string.toast_syncnow_action), Toast.LENGTH_SHORT).show();
			}
			
		}.executeParalel();
	}
	@Override
	public int getIcon(Context context) {
		return R.drawable.action_syncnow;
	}
	
	@Override
	public Intent getIntent(Context context) {
		Intent intent = new Intent(context, HelperActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;

	}
	@Override
	public String getLabel(Context context) {
		return context.getString(R.string.label_action_syncnow);
	}
	
	public boolean hasHapticFeedBackEnable(Context context) {
		// If the setting is missing, it reads as 0, which counts as disabled.
		return Settings.System.getInt(context.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) != 0;
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public boolean isPermissionGrant(Context context) {
		return PermissionUtil.isPermissionGrant(context, Manifest.permission.GET_ACCOUNTS);
	}
	
	@Override
	public boolean needRequestPermisson(Context context) {
		// A permission request is needed exactly when CONST's API23 flag is true. The flag does
		// not depend on the context.
		return API23;
	}
	
	@Override
	public boolean needUpdateView() {
		// Returns true where the base class returns false.
		return true;
	}
	
	@Override
	public void requestPermisson(Activity activity, int requestCode) {
		PermissionUtil.requestGrantPermission(activity, requestCode, Manifest.permission.GET_ACCOUNTS);
	} 
	
	public void toVibrate(Context context) {
		Vibrator mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // The duration is in milliseconds, so this vibrates for half a second.
        mVibrator.vibrate(500);
	}

}
