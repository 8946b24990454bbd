package org.dalritro.ad;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Interface of the ad helper (com.mivavan.ad.AdmobHelper) that AdUtil loads by reflection. The
 * helper itself is outside code and is absent here, so AdUtil finds none and shows no ads.
 */
public interface AdmobHelperInf {
	boolean hasAds();

	void setup(Activity activity, ViewGroup container, String adId, boolean requestAd);

	void onDestroy();

	void onPause();

	void onResume();

	ArrayList<AdApp> getAdApps(Context context);

	void initInterstitial(Activity activity, String adId);

	boolean displayInterstitial();
}
