/*
 * Offers to launch a separate companion app when it is installed, or opens its store page
 * otherwise. onCreate checks installation once to choose the button and instruction text. onClick
 * checks again for the install button, then finishes the activity on every click, including cancel
 * and back.
 */
package com.mivavan.rambooster;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.about.Intents;
import com.belrolia.ramboosterpro.R;

public class QuickBarIntergrationActivity extends BaseActivity implements View.OnClickListener {

    private Button mInstall, mCancel;
    private TextView mTextInstruction;
    private PackageManager pm;

    @Override
    protected boolean hasActionBar() {
        // Reports no action bar for this screen; onCreate also calls hideActionBar.
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btInstall) {

            // Installation is checked again at click time, because the app may have been installed
            // or removed after onCreate set the text.
            if (checkInstall())
                handleLaunch(getMyApplicationInfo(pm));
            else
                Intents.startMarketAppActivity(this, getString(R.string.onetap_package));
        }
        finish();
    }

    private boolean checkInstall() {
        return getMyApplicationInfo(pm) != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before setContentView, which is why it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quickbar_integration);

        pm = getPackageManager();
        mInstall = (Button) findViewById(R.id.btInstall);
        mCancel = (Button) findViewById(R.id.btCancel);
        mTextInstruction = (TextView) findViewById(R.id.instruction_install);

        mInstall.setOnClickListener(this);
        mCancel.setOnClickListener(this);

        findViewById(R.id.action_back).setOnClickListener(this);

        checkTextInstall(checkInstall());

        hideActionBar();
    }

    private void checkTextInstall(boolean isInstalled) {
        if (isInstalled) {
            mInstall.setText(R.string.action_launch);
            mTextInstruction.setText(R.string.instruction_integrate);
        } else {
            mInstall.setText(R.string.install_text);
            mTextInstruction.setText(
                    getString(R.string.instruction_install_one_tap, getString(R.string.instruction_integrate)));
        }
    }

    private ApplicationInfo getMyApplicationInfo(PackageManager pm) {

        try {
            // NameNotFoundException, thrown when the package is absent, becomes null, and
            // checkInstall reads null as not installed.
            return pm.getApplicationInfo("com.belrolia.onetap", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }


    private void handleLaunch(ApplicationInfo applicationInfo) {

        if (applicationInfo == null) return;

        PackageManager pm = getPackageManager();
        try {
            // getLaunchIntentForPackage returns null for a package with no launcher activity; the
            // exception that follows is caught and shown as a short toast.
            Intent launchIntent = pm.getLaunchIntentForPackage(applicationInfo.packageName);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launchIntent);
        } catch (Throwable t) {
            Toast.makeText(this, R.string.not_launch_it, Toast.LENGTH_SHORT).show();
        }


    }
}
