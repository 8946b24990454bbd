/*
 * Toggles Bluetooth through NetworkUtil and reports it active when the default adapter is on or
 * turning on. Support depends on the Bluetooth entry in LibraryApplication.FEATUREMAP.
 */
package com.belrolia.model;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.root.uninstaller.activity.HelperActivity;
import com.belrolia.application.LibraryApplication;
import com.belrolia.librarywidget.R;
import com.belrolia.util.NetworkUtil;

public class BluetoothAction extends SettingToggleAction {
	public BluetoothAction() {
		super(5);
	}

	@Override
	public void execute(Context context,int mode) {
		super.execute(context,mode);
		NetworkUtil.toggleBluetooth(context);
	}

	@Override
	public int getIcon(Context context) {
		return R.drawable.action_bluetooth ;
	}

	@Override
	public Intent getIntent(Context context) {
		return new Intent(context,
				HelperActivity.class);
	}

	@Override
	public String getLabel(Context context) {
		return context.getString(R.string.label_action_bluetooth);
	}

	@Override
	public boolean isActive(Context context) {
		// Any Throwable from the adapter query leaves this false, so a failed query reads as off.
		boolean isOn = false;
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			// A device with no Bluetooth hardware returns a null adapter and reports inactive.
			if (adapter == null)
				return false;
			int state = adapter.getState();
			// TURNING_ON counts as on, so a toggle still in progress already shows as active.
			isOn = state == BluetoothAdapter.STATE_ON
					|| state == BluetoothAdapter.STATE_TURNING_ON;
		} catch (Throwable ex) {
		}
		return isOn;
	}

	@Override
	protected boolean isSupportedEnabled() {
		return LibraryApplication.FEATUREMAP
				.get(PackageManager.FEATURE_BLUETOOTH);
	}

}
