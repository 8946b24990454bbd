/*
 * Shows the running-apps list, using RunningAppFragment on Lollipop or later and
 * RunningAppFragmentCompat before that, and shows an interstitial on back when ads apply.
 */
package com.mivavan.rambooster;

import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.mivavan.rambooster.fragment.BaseFragment;
import com.mivavan.rambooster.runningapps.RunningAppFragment;
import com.mivavan.rambooster.runningapps.RunningAppFragmentCompat;
import com.mivavan.rambooster.util.FabricHelper;
import e.a.a.InterstitialHelper;

public class RunningAppActivity extends BaseActivity {
  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);

    BaseFragment fragment = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        ? new RunningAppFragment()
        : new RunningAppFragmentCompat();

    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.add(android.R.id.content, fragment);
    transaction.commit();
  }

  @Override
  public void onBackPressed() {
    if (RamBoosterApplication.hasAd(this)) {
      InterstitialHelper.show();
    }
    try {
      // If the default back handling throws, the error is reported and the activity is finished
      // directly, so back still leaves the screen.
      super.onBackPressed();
    } catch (Throwable t) {
      FabricHelper.report("onBackPressed", t);
      finish();
    }
  }
}
