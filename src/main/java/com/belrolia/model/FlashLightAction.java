/*
 * Toggles the camera flashlight through FlashUtil, turning it off when FlashUtil reports it on and
 * on otherwise. It is supported only when both the camera and camera-flash features are present in
 * LibraryApplication.FEATUREMAP. On API 23 and above it needs the CAMERA runtime permission, which
 * is checked and requested through PermissionUtil. needUpdateView returns true so the shown state
 * refreshes after each toggle.
 */
package com.belrolia.model;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.root.uninstaller.activity.HelperActivity;
import com.belrolia.application.LibraryApplication;
import com.belrolia.librarywidget.R;
import com.belrolia.util.FlashUtil;
import com.belrolia.util.PermissionUtil;

public class FlashLightAction extends SettingToggleAction {
	public FlashLightAction() {
		super(12);
	}

	@Override
	public void execute(Context context, int mode) {
		super.execute(context, mode);
		// The current state decides the direction, so two quick taps turn the light on and then
		// off again.
		if (FlashUtil.isFlashLightOn(context))
			FlashUtil.turnFlashLightOff(context);
		else
			FlashUtil.turnFlashLightOn(context);
	}

	@Override
	public int getIcon(Context context) {
		return R.drawable.ic_flashnight;
	}

	@Override
	public Intent getIntent(Context context) {
		Intent inten = new Intent(context, HelperActivity.class);
		inten.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return inten;
	}

	@Override
	public String getLabel(Context context) {
		return context.getResources().getString(R.string.label_action_flash_light);
	}

        @Override
	public boolean needUpdateView() {
		return true;
	}

	@Override
	public boolean isActive(Context context) {
		return FlashUtil.isFlashLightOn(context);
	}

	@Override
	protected boolean isSupportedEnabled() {
		return LibraryApplication.FEATUREMAP
				.get(PackageManager.FEATURE_CAMERA)
				&& LibraryApplication.FEATUREMAP
						.get(PackageManager.FEATURE_CAMERA_FLASH);
	}

	@Override
	public boolean isPermissionGrant(Context context) {
		return PermissionUtil.isPermissionGrant(context,Manifest.permission.CAMERA);
	}

	@Override
	public boolean needRequestPermisson(Context context) {
		// Permission is requested only on API 23 and above, where CAMERA is a runtime permission.
		return CONST.API23;
	}

	@Override
	public void requestPermisson(Activity activity,int requesCode) {
		PermissionUtil.requestGrantPermission(activity,requesCode,Manifest.permission.CAMERA)	;
	}

}
