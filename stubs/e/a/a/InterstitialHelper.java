package e.a.a;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the interstitial-ad helper of the ad library (e.a.a, beside AdHelper). There is no ad
 * network here: an interstitial is never loaded, so none is ever shown. The helper keeps the
 * state its callers set (the chosen ad unit and whether this screen drew the show chance).
 */
public class InterstitialHelper {
	private static String sAdUnitId;
	private static boolean sWillShow;
	private static boolean sLoaded;

	/** Prepares an interstitial for adUnitId, shown on about percent% of calls. */
	public static void init(Activity activity, String adUnitId, int percent) {
		sAdUnitId = adUnitId;
		sWillShow = Math.random() * 100 < percent;
		// No ad network: nothing loads.
		sLoaded = false;
	}

	/** Shows the prepared interstitial, if one was loaded. */
	public static boolean show() {
		return sWillShow && sLoaded;
	}

	/** Screen entry for key: shows the interstitial of that key when one is loaded. */
	public static boolean showOnEntry(Context context, String key) {
		return show();
	}

	/** Preloads the interstitial of key; no ad network, so nothing loads. */
	public static void preload(Activity activity, String key) {
		sLoaded = false;
	}
}
