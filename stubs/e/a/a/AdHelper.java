package e.a.a;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in for the ad library's facade (e.a.a.AdHelper). There is no ad network and no store
 * here: no purchase is known to it, so isPaid() is false, and loadAd finds no ad to show and
 * hides the banner container.
 */
public class AdHelper {
	private static boolean sPaid = false;

	public static void initialize(Activity activity) {
	}

	public static boolean isPaid() {
		return sPaid;
	}

	public static void loadAd(Activity activity, int containerId) {
		View container = activity.findViewById(containerId);
		if (container != null) {
			container.setVisibility(View.GONE);
		}
	}
}
