/*
 * Gates storage work on the read and write external-storage permissions. checkPermission returns
 * true when both are held; otherwise it asks for both under request code 16 and returns false. The
 * result callback for that code then either runs the overridable doActionAfterRequestPrmisson hook
 * or shows a long toast.
 */
package com.mivavan.rambooster.storage;

import android.widget.Toast;

import com.mivavan.rambooster.BaseActivity;
import com.belrolia.ramboosterpro.R;
import com.belrolia.util.PermissionUtil;

public class BasePermissonStoreActivity extends BaseActivity {

    protected boolean checkPermission() {

        if (PermissionUtil.isPermissionGrant(this, "android.permission.READ_EXTERNAL_STORAGE") && PermissionUtil.isPermissionGrant(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            return true;
        } else {
            // Both permissions are requested together, so a single result callback covers them.
            PermissionUtil.requestGrantPermission(this, 16, "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        }
        return false;
    }

    /**
     * Empty by default; runs only after a code-16 result finds both permissions held, so
     * subclasses put their deferred storage work here.
     */
    protected void doActionAfterRequestPrmisson() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both permissions are checked again instead of reading grantResults, so the outcome
        // follows the current state; other request codes are ignored here.
        if (requestCode == 16) {
            if (PermissionUtil.isPermissionGrant(this, "android.permission.READ_EXTERNAL_STORAGE") && PermissionUtil.isPermissionGrant(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                doActionAfterRequestPrmisson();
            } else {
                Toast.makeText(this, R.string.dont_have_permission_do_this, Toast.LENGTH_LONG).show();
            }
        }
    }
}
