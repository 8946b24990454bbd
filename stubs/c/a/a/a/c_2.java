package c.a.a.a;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for io.fabric.sdk.android.Fabric (shrunk to c.a.a.a.c_2). Fabric.with(Context, kits)
 * starts the crash reporting kits; the service is not available here, so it only records the
 * kits it was given and logs their start.
 */
public class c_2 {
	private static Object[] sKits;

	public static void a(Context context, Object... kits) {
		sKits = kits;
		Log.i("Fabric", "initialized with " + kits.length + " kit(s)");
	}
}
