/*
 * Wi-Fi toggle action. execute hands the switch to NetworkUtil. isActive reads the live
 * WifiManager state. Support is gated on the device's Wi-Fi feature entry in
 * LibraryApplication.FEATUREMAP, and the base class's SDK range check also applies.
 */
package com.belrolia.model;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;

import com.root.uninstaller.activity.HelperActivity;
import com.belrolia.application.LibraryApplication;
import com.belrolia.librarywidget.R;
import com.belrolia.util.NetworkUtil;

public class WiFiAction extends SettingToggleAction {
	
	
	public WiFiAction() {
		super(1);
	}
	
	@Override
	public void execute(Context ctx, int idWidget) {
		super.execute(ctx, idWidget);
		NetworkUtil.toggleWifi(ctx);
	}
	
	@Override
	public int getIcon(Context context) {
		return R.drawable.action_wifi;
	}
	
	@Override
	public Intent getIntent(Context context) {
		Intent intent = new Intent(context, HelperActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
	@Override
	public String getLabel(Context context) {
		return context.getString(R.string.label_action_wifi);
	}

	@Override
	public boolean isActive(Context context){
		int state = 0;
		try{
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			state = wm.getWifiState();
		}catch(Throwable e){
			return false;
		}
		// ENABLING counts as active, so the icon shows on while Wi-Fi is still turning on. Any
		// failure reading the state reports inactive.
		return state == WifiManager.WIFI_STATE_ENABLED || state == WifiManager.WIFI_STATE_ENABLING;
	}

	
	@Override
	protected boolean isSupportedEnabled() {
		// Returning false here makes the base isSupported fail before it checks the SDK range.
		return LibraryApplication.FEATUREMAP.get(PackageManager.FEATURE_WIFI);
	}

	
}
