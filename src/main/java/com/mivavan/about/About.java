/*
 * Shows the about screen by adding FragmentAboutUs to its container, and first loads an ad when
 * the launching intent asks for one; show() builds that intent with the ad choice as an extra.
 */
package com.mivavan.about;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.mivavan.about.frament.FragmentAboutUs;
import com.mivavan.about.ui.BaseActivity;

import e.a.a.AdHelper;

public class About extends BaseActivity {

	/**
	 * NEW_TASK lets a non-Activity context start this screen.
	 */
	public static void show(Context context, boolean showAd) {
		Intent intent = new Intent(context, About.class);
		intent.putExtra("ex_ad", showAd);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lib_activity_about);

		// A missing extra reads as false, so only launches through show(..., true) call
		// AdHelper.loadAd with the ad container id.
		if (getIntent().getBooleanExtra("ex_ad", false)) {
			AdHelper.loadAd(this, R.id.ad_container);
		}

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// The fragment is added, not replaced, under the tag "aboutus".
		transaction.add(R.id.container, new FragmentAboutUs(),"aboutus");
		transaction.commit();
	}

}
