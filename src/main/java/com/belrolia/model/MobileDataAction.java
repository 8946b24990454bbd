/*
 * Toggles mobile data through NetworkUtil and checks the result. On API 21 and above with
 * telephony present, execute requires the stored root-access preference; without it, execute shows
 * a root-required toast and stops. After writing the inverted state, it checks again 150 ms later
 * and opens the phone settings screen if the state did not change. getSupportedSDKRange raises its
 * upper bound from KITKAT_WATCH to LOLLIPOP when the root-available preference is set.
 */
package com.belrolia.model;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import com.mivavan.util.PrefUtils;
import com.root.uninstaller.activity.HelperActivity;
import com.belrolia.application.LibraryApplication;
import com.belrolia.librarywidget.R;
import com.belrolia.util.NetworkUtil;

public class MobileDataAction extends SettingToggleAction {
	public MobileDataAction() {
		super(2);
	}

	@Override
	public void execute(final Context context,final int mode) {
		super.execute(context,mode);
		if (isRoot(context)) {
			if (!PrefUtils.getBoolean(context,
					R.string.key_is_root_access_given, false)) {
				Toast.makeText(context, R.string.root_requires,
						Toast.LENGTH_LONG).show();
				return;
			}
		}
		try {
			// The state before the toggle is captured as final so the delayed check can compare
			// against it.
			final boolean enabled = NetworkUtil.isMobileDataEnabled(context);
			NetworkUtil.setMobileDataEnable(context,!enabled);
			// The Handler uses the calling thread's Looper, so execute must run on a thread that
			// has one.
			Handler h=new Handler();
			// if the state did not change, fall back to the phone settings screen
			h.postDelayed(new Runnable() {
				public void run() {
					boolean enabledAfter = NetworkUtil.isMobileDataEnabled(context);
					if (enabledAfter==enabled){
						Intent intent = new Intent(Intent.ACTION_MAIN);
						intent.setClassName("com.android.phone",
								"com.android.phone.Settings");

						startSettingActivity(context,intent);
					}
				}
			},150);
		} catch (Throwable ex) {
			ex.printStackTrace();
			// Any Throwable from reading or writing the data state reaches the user as its message
			// in a toast.
			Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public int getIcon(Context context) {
		return R.drawable.action_data;
	}

	@Override
	public Intent getIntent(Context context) {
		Intent inten = new Intent(context, HelperActivity.class);
		inten.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return inten;
	}

	@Override
	public String getLabel(Context context) {
		return context.getString(R.string.label_action_mobiledata);
	}

	@Override
	protected boolean isSupportedEnabled() {
		return LibraryApplication.FEATUREMAP
				.get(PackageManager.FEATURE_TELEPHONY);
	}

	@Override
	public int[] getSupportedSDKRange(Context context) {
		// Returns a two-element {lowest, highest} SDK range; a failed preference read falls back
		// to the narrower KITKAT_WATCH bound.
		try {
			if (PrefUtils.getBoolean(context, R.string.key_is_root_available,false))
				return new int[] { 0, Build.VERSION_CODES.LOLLIPOP };
			else
				return new int[] { 0, Build.VERSION_CODES.KITKAT_WATCH };
		} catch (Throwable ex) {
			ex.printStackTrace();
			return new int[] { 0, Build.VERSION_CODES.KITKAT_WATCH };
		}
	}

	public boolean isRoot(Context context) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isSupportedEnabled();
	}

	@Override
	public boolean isActive(Context context) {
		return NetworkUtil.isMobileDataEnabled(context);
	}

}
