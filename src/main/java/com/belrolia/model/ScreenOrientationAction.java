/*
 * Toggles auto-rotation through DisplayUtil and reports it active when the ACCELEROMETER_ROTATION
 * system setting equals 1. The permission methods check Settings.System.canWrite on API 23 and
 * above. When the grant is missing, they send the user to the app's manage-write-settings page
 * with a toast. needUpdateView returns true so the shown state refreshes after a toggle.
 */
package com.belrolia.model;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.widget.Toast;

import com.root.uninstaller.activity.HelperActivity;
import com.belrolia.librarywidget.R;
import com.belrolia.util.DisplayUtil;

public class ScreenOrientationAction extends SettingToggleAction {
	public ScreenOrientationAction() {
		super(8);
	}

	@Override
	public void execute(Context context,int mode) {
		super.execute(context,mode);
		DisplayUtil.toggleScreenRotation(context);
	}

	@Override
	public int getIcon(Context context) {
		return R.drawable.action_rotation ;
	}

	@Override
	public Intent getIntent(Context context) {
		Intent activityIntent = new Intent(context, HelperActivity.class);
		activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return activityIntent;
	}

	@Override
	public String getLabel(Context context) {
		return context.getString(R.string.label_action_autorolate);
	}

	@Override
	public boolean isActive(Context context) {
		// Stays false when the setting is absent, because SettingNotFoundException is swallowed.
		boolean actual=false;
        try
        {
            // Only exactly 1 counts as on; 0 or any other value reads as off.
            if(android.provider.Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1)
            	actual = true;
        }
        catch (SettingNotFoundException e)
        {   
        }
		return actual;
	}

        @Override
	public boolean needUpdateView() {
		return true;
	}
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public boolean isPermissionGrant(Context context) {
            // canWrite exists only from API 23, so callers must gate this call on
            // needRequestPermisson.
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
    			// The package: URI opens this app's own entry in the write-settings list, and the
    			// result comes back under requestCode.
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
