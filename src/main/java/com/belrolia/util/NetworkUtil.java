/*
 * Toggles and reads radios and sync through hidden framework methods reached by reflection, a root
 * shell fallback, and public APIs. Mobile data goes through setMobileDataEnable, which picks a
 * reflective route by SDK level and then reads the state back through isMobileDataEnabled.
 * Bluetooth, Wi-Fi and master sync each flip their current state. Most failures are caught and at
 * most logged; runRootCmd and toggleAutoSync let them propagate.
 */
package com.belrolia.util;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.stericson.RootShell.execution.Command;
import com.stericson.RootTools.RootTools;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class NetworkUtil {
    public static boolean isMobileDataEnabled(Context context) {
        // Calls the hidden no-argument getMobileDataEnabled reflectively; the null class and
        // argument arrays mean no parameters. Any failure leaves the false default.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Class cmClass = cm.getClass();
        Class[] argClasses = null;
        Object[] argObject = null;
        Boolean isOpen = false;
        try {
            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled", argClasses);
            method.setAccessible(true); // Make the method callable
            // get the setting for "mobile data"
            isOpen = (Boolean) method.invoke(cm, argObject);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return isOpen;
    }

   /**
    * Adds the command, as a Command with id 0, to the root shell from RootTools.getShell(true).
    * Errors are rethrown to the caller, and setMobileDataEnableV9 catches them.
    */
   public static void runRootCmd(String cmd) {
        try {

            Command rootCmd = new Command(0,
                    cmd);
            RootTools.getShell(true)
                    .add(rootCmd);
        } catch (Throwable t) {
            throw t;
        }
    }


    /**
     * SDK 9 (Gingerbread) and up take the ConnectivityManager route; older versions take the
     * telephony route. The result compares the read-back state with newState and is true when they
     * differ.
     */
    public static boolean setMobileDataEnable(Context context, boolean newState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            setMobileDataEnableV9(context, newState);
        } else {
            setMobileDataEnableVOld(context, newState);
        }

        return isMobileDataEnabled(context) != newState;
    }


    public static void setMobileDataEnableV9(Context context, boolean enable) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            // Reads the private mService field to reach the service object behind
            // ConnectivityManager, then invokes its setMobileDataEnabled(boolean). If any
            // reflective step throws, the root command "svc data enable" or "svc data disable" is
            // tried instead.
            final Class conmanClass = Class.forName(cm.getClass().getName());
            final Field iConnectivityManagerField = conmanClass.getDeclaredField("mService");
            iConnectivityManagerField.setAccessible(true);
            final Object iConnectivityManager = iConnectivityManagerField.get(cm);
            final Class iConnectivityManagerClass = Class.forName(iConnectivityManager.getClass().getName());
            final Method setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
            setMobileDataEnabledMethod.setAccessible(true);

            setMobileDataEnabledMethod.invoke(iConnectivityManager, enable);
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                runRootCmd("svc data " + (enable ? "enable" : "disable"));
            } catch (Throwable t2) {
                t2.printStackTrace();
            }
        }
    }

    private static void setMobileDataEnableVOld(Context context, boolean enabled) {


        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // Reaches the telephony service object through the hidden getITelephony, then picks
            // enableDataConnectivity or disableDataConnectivity by the requested state. Failures
            // are ignored without logging.
            Method method = tm.getClass().getDeclaredMethod("getITelephony");
            method.setAccessible(true);
            final Object telephonyObj = method.invoke(tm);

            final Class telephonyObjClass = Class.forName(telephonyObj.getClass().getName());
            final Method methodToggleMobileData = enabled ? telephonyObjClass.getDeclaredMethod("enableDataConnectivity") : telephonyObjClass.getDeclaredMethod("disableDataConnectivity");
            methodToggleMobileData.setAccessible(true);

            methodToggleMobileData.invoke(telephonyObj);
        } catch (Throwable t) {
        }
    }

    /**
     * Writes the inverse of the current global auto-sync flag.
     */
    public static void toggleAutoSync(Context context) {
        boolean isAutoSync = ContentResolver
                .getMasterSyncAutomatically();
        ContentResolver.setMasterSyncAutomatically(!isAutoSync);
    }

    public static void toggleBluetooth(Context context) {
        try {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
                    .getDefaultAdapter();
            // Only the settled OFF and ON states are flipped; transitional states do nothing. A
            // device without Bluetooth has no default adapter, and the resulting exception is
            // swallowed.
            switch (mBluetoothAdapter.getState()) {
                case BluetoothAdapter.STATE_OFF:
                    mBluetoothAdapter.enable();
                    break;

                case BluetoothAdapter.STATE_ON:
                    mBluetoothAdapter.disable();
                    break;

            }
        } catch (Throwable t) {
        }
    }


    public static void toggleWifi(Context context) {
        try {
            WifiManager mWifiManager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            // Only ENABLED and DISABLED are flipped. Enabling, disabling and unknown states leave
            // Wi-Fi as it is, and errors are swallowed.
            switch (mWifiManager.getWifiState()) {
                case WifiManager.WIFI_STATE_ENABLED:
                    mWifiManager.setWifiEnabled(false);
                    break;
                case WifiManager.WIFI_STATE_DISABLED:
                    mWifiManager.setWifiEnabled(true);
                    break;
            }

        } catch (Throwable t) {
        }
    }
}
