package app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Utility use to recognize the network state
 */
public class NetworkUtil {

    /**
     * Check network connection (wifi, 3G)
     *
     * @param context
     * @return true if have a kind of network, otherwise return false
     */
    public static boolean isNetworkConnected(Context context) {
        // A null context, no connectivity service or no active network all count as offline.
        if (context == null) return false;
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null) return false;
            if (info != null) {
                // A network that is still connecting counts as connected.
                return info.isConnectedOrConnecting()
                        || info.isConnectedOrConnecting();
            }
        }
        return false;
    }
}
