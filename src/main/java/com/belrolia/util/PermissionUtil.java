/*
 * Checks and requests runtime permissions for a context, activity or fragment. Before Android 6.0
 * (API 23), where runtime permissions do not exist, every permission is treated as granted.
 */
package com.belrolia.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class PermissionUtil {
    /**
     * Evaluated once at class load from the running SDK level.
     */
    public static final boolean API23 = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);

    public static boolean isPermissionGrant(Context context, String permission) {
        if (!API23) return true;
        // A null context or an empty permission name counts as not granted.
        if (context == null || TextUtils.isEmpty(permission)) return false;
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean isPermissionGrant(Fragment fragment, String permission) {
        if (!API23) return true;
        if (fragment == null || TextUtils.isEmpty(permission)) return false;
        // The check runs against the fragment's host activity.
        return ContextCompat.checkSelfPermission(fragment.getActivity(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestGrantPermission(Activity activity, int requestCode, String... permission) {
        // not use in old device
        if (!API23 || activity == null) return;
        // Results arrive through the activity's onRequestPermissionsResult with this requestCode.
        ActivityCompat.requestPermissions(activity, permission, requestCode);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void requestGrantPermission(Fragment fragment, int requestCode, String... permission) {
        if (!API23 || fragment == null) return;
        // Requesting through the fragment routes the result to the fragment's own callback.
        fragment.requestPermissions(permission, requestCode);
    }
}
