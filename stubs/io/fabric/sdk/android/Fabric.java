package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for io.fabric.sdk.android.Fabric (not served on Maven Central). Fabric.with(Context,
 * kits) starts the crash reporting kits; the service is not available here, so it only records
 * the kits it was given and logs their start.
 */
public class Fabric {
	private static Kit[] sKits;

	/**
	 * This stub returns nothing; Fabric.with returns the Fabric instance.
	 */
	public static void with(Context context, Kit... kits) {
		sKits = kits;
		Log.i("Fabric", "initialized with " + kits.length + " kit(s)");
	}
}
