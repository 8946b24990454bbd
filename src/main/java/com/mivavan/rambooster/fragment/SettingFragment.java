/*
 * Top-level settings menu: it loads the main preference XML and routes clicks on its entries. Most
 * entries open a sub-screen through FragmentWrapper.start with a fixed screen number, and the
 * store entry opens the store through Intents. The uninstall entry asks for confirmation, then
 * removes device-admin rights and launches the system uninstaller. The context and mConf fields
 * are inherited from ConstSettingFragment; onStart sets context from the activity for the click
 * handlers to use.
 */
package com.mivavan.rambooster.fragment;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.util.Log;
import android.view.MenuItem;

import com.mivavan.about.Intents;
import com.mivavan.rambooster.FragmentWrapper;
import com.mivavan.rambooster.util.AppUtil;
import com.mivavan.rambooster.util.Config;
import com.mivavan.util.LocaleUtil;
import com.belrolia.ramboosterpro.R;
import com.belrolia.util.QuickSettingDeviceAdminReceiver;

public class SettingFragment  extends ConstSettingFragment implements Preference.OnPreferenceClickListener{

	private Preference mMivavanStore;
	
	
	/**
	 * Each preference wired here must exist in main_preference, since the result of findPreference
	 * is used directly. Several keys are read from string resources so that they match the XML.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocaleUtil.setLocale(getActivity());
		AppUtil.setupAds(getActivity());
		addPreferencesFromResource(R.xml.main_preference);
		mConf = Config.get(getActivity());
		
		findPreference("junk_reminder").setOnPreferenceClickListener(this);	
		findPreference("privacy_setting").setOnPreferenceClickListener(this);	
		mMivavanStore = findPreference("mivavan_store");
		mMivavanStore.setOnPreferenceClickListener(this);			
		findPreference(getString(R.string.key_uninstall)).setOnPreferenceClickListener(this);		
		findPreference(getString(R.string.key_ram_booster_screen)).setOnPreferenceClickListener(this);
		findPreference(getString(R.string.key_floating_wdiget_screen)).setOnPreferenceClickListener(this);
		findPreference(getString(R.string.key_notification_bar_screen)).setOnPreferenceClickListener(this);
		findPreference(getString(R.string.key_advanced_screen)).setOnPreferenceClickListener(this);		
		findPreference("experimental").setOnPreferenceClickListener(this);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				getActivity().finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Matches the store entry by identity and every other entry by key. The number passed to
	 * FragmentWrapper.start selects which settings screen it shows, e.g. 5 for the RAM booster
	 * screen. Every path returns true, which consumes the click.
	 */
	public boolean onPreferenceClick(Preference preference)	{
		String key = preference.getKey();
		if (mMivavanStore.equals(preference)) {
			Intents.openMivaVanStore(getActivity());		
		}else if ("privacy_setting".equals(key)) {
			FragmentWrapper.start(getActivity(), 4);
		}
		else if ("junk_reminder".equals(key)) {
			FragmentWrapper.start(getActivity(), 1);
		}else if (getString(R.string.key_ram_booster_screen).equals(key)) {
			FragmentWrapper.start(getActivity(), 5);
		} else if(getString(R.string.key_floating_wdiget_screen).equals(key)) {
			FragmentWrapper.start(getActivity(), 6);
		} else if (getString(R.string.key_notification_bar_screen).equals(key)) {
			FragmentWrapper.start(getActivity(), 7);
		}else if (getString(R.string.key_advanced_screen).equals(key)) {
			FragmentWrapper.start(getActivity(), 8);
		} 
		else {
			// Of the preferences wired in onCreate, only the uninstall and experimental entries
			// reach this branch.
			if (preference.getKey().equals(getString(R.string.key_uninstall))) {
				new AlertDialog.Builder(context)
		        .setMessage(R.string.uninstall_mes)
		        .setTitle(R.string.uninstall)
		        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) 
		            {
		            		dialog.dismiss();
		            		// Drop device admin rights first, otherwise the app cannot be uninstalled
		        			ComponentName cn = new ComponentName(context, QuickSettingDeviceAdminReceiver.class);
		        			DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		        			dpm.removeActiveAdmin(cn);
		        			
		        			//Uninstall
		        			Intent intent = new Intent(Intent.ACTION_DELETE);
		        			// The "package:" URI names this app's own package, so ACTION_DELETE
		        			// asks the system to uninstall this app.
		        			intent.setData(Uri.parse("package:"+context.getPackageName()));
		        			startActivity(intent);
		            }
		        })
		        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) 
		            {
		            	dialog.dismiss();
		            }
		        }).create().show();
			}
			else if (preference.getKey().equals("experimental"))
			{
				Log.e("log", " menu_experimental");
				// Screen 0 is opened with the stored context here, not with getActivity().
				FragmentWrapper.start(context, 0);
			}
			return true;
		}
		
		return true;
	}

	/**
	 * Sets the inherited context each time the fragment starts; the uninstall dialog and the
	 * experimental branch rely on it.
	 */
	@Override
	public void onStart() {
		super.onStart();
		context = getActivity();
	}
	
}
