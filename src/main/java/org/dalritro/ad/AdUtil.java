/*
 * Wraps an optional ad helper behind static calls. The helper is found by reflection on first use,
 * and most entry points swallow any Throwable, returning false or null when the helper is absent.
 * pause, resume and destroy reach only an already loaded helper. initInterstitial must run before
 * displayInterstitial, which shows nothing unless the earlier roll succeeded.
 */
package org.dalritro.ad;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.mivavan.about.R;

import java.util.ArrayList;

public class AdUtil {

    /**
     * Set by initInterstitial and read by displayInterstitial.
     */
    private static boolean showInterstitial;
    /**
     * Shared by all calls; it stays null until init loads it.
     */
    private static AdmobHelperInf ad = null;

    public static boolean hasAd() {
        try {
            if (ad == null)
                init();
            if (ad != null)
                return ad.hasAds();
        } catch (Throwable e) {
        }
        return false;
    }

    // The ad helper is loaded by reflection; ad stays null when it is absent
    private static void init() {
        try {
            if (ad == null)
                ad = (AdmobHelperInf) Class.forName("com.mivavan.ad.AdmobHelper").newInstance();
        } catch (IllegalAccessException e) {
        } catch (InstantiationException e) {
        } catch (ClassNotFoundException e) {
        } catch (Throwable e) {
        }
    }

    public static void setup(Activity context, int containerId) {
        // The found view is cast to ViewGroup, and an ad is requested at once.
        setup(context, (ViewGroup) context.findViewById(containerId), true);
    }

    public static void remove(Activity context, int containerId) {
        // The helper is destroyed only when the view exists; the reference is kept, so a later
        // setup reuses it.
        View v = context.findViewById(containerId);
        if (v != null) {
            destroy();
            v.setVisibility(View.GONE);
        }
    }

    public static void setup(Activity context, ViewGroup container, boolean isRequestAd) {
        try {
            if (ad == null)
                init();
            if (ad != null) {
                String adId = context.getString(R.string.ad_id);
                ad.setup(context, container, adId, isRequestAd);
            }
        } catch (Throwable e) {
        }
    }

    public static void destroy() {
        try {
            if (ad != null)
                ad.onDestroy();
        } catch (Throwable e) {
        }
    }

    public static void pause() {
        try {
            if (ad != null)
                ad.onPause();
        } catch (Throwable e) {
        }
    }

    public static void resume() {
        try {
            if (ad != null)
                ad.onResume();
        } catch (Throwable e) {
        }
    }

    public static ArrayList<AdApp> getAdApps(Context context) {
        try {
            if (ad == null)
                init();
            if (ad != null)
                return ad.getAdApps(context);
        } catch (Throwable e) {
        }
        // Callers must handle null when no helper exists.
        return null;
    }

    public static final void initInterstitial(Activity context) {
        try {
            int interstitial_rate = context.getResources().getInteger(R.integer.interstitial_rate);
            // Math.random() * 100 lies in [0, 100), so a rate of 30 succeeds on about 30% of
            // calls, 0 never, and 100 always.
            showInterstitial = Math.random() * 100 < interstitial_rate;
            if (showInterstitial) {
                init();
                String adId = context.getString(R.string.ad_id);
                // If init left ad null, this throws into the catch, and displayInterstitial later
                // returns false for the same reason.
                ad.initInterstitial(context, adId);
            }
        } catch (Throwable e) {
        }
    }

    public static final boolean displayInterstitial() {
        try {
            if (showInterstitial)
                return ad.displayInterstitial();
        } catch (Throwable e) {
        }
        return false;
    }

}
