/*
 * Hosts one of several settings or tool fragments in a single activity, chosen by an integer
 * extra. start builds the intent with key "f" and the new-task flag; onCreate reads the number,
 * picks the fragment and its title, and addFragment puts it into the content container.
 * fragmentTemp remembers the last fragment added, so removeCurrentFragment can still remove it
 * when the fragment manager finds nothing in the container. An entry interstitial is requested
 * after the fragment is added.
 */
package com.mivavan.rambooster;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.mivavan.about.frament.FragmentOurApps;
import com.mivavan.rambooster.appman.AppManagerFragment;
import com.mivavan.rambooster.cache.CacheInfoFragment;
import com.mivavan.rambooster.event.EventAction;
import com.mivavan.rambooster.fragment.AdvancedFragmentSetting;
import com.mivavan.rambooster.fragment.FloatingWidgetFragmentSetting;
import com.mivavan.rambooster.fragment.NotificationBarFragmentSetting;
import com.mivavan.rambooster.fragment.OptimizeFragment;
import com.mivavan.rambooster.fragment.RamboosterFragmentSetting;
import com.mivavan.rambooster.fragment.SettingFragment;
import com.mivavan.rambooster.privacy.ui.Preferences;
import com.mivavan.rambooster.privacy.ui.PrivacyScannerFragment;
import com.mivavan.rambooster.settings.ExpSettingsFragment;
import com.mivavan.rambooster.settings.JunkReminderSettings;
import com.mivavan.rambooster.storage.StorageInfoFragment;
import com.belrolia.ramboosterpro.R;
import e.a.a.InterstitialHelper;

public class FragmentWrapper extends BaseActivity {
    public static void start(Context context, int fragmentId) {
        // FLAG_ACTIVITY_NEW_TASK is needed when context is not an activity, such as a service or
        // the application context.
        context.startActivity(new Intent(context, FragmentWrapper.class)
                .putExtra("f", fragmentId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private Fragment fragmentTemp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_wrapper);

        // A missing extra gives 0, which, like any unlisted number such as 14, falls to the
        // default branch and shows ExpSettingsFragment.
        int fragmentId = getIntent().getIntExtra("f", 0);
        Log.e("log", " menu_experimental with " + fragmentId);
        switch (fragmentId) {
        case 1:
            addFragment(R.string.reminder, new JunkReminderSettings());

            // A caller coming from a notification can pass its id under "_id"; -1 means none was
            // given, and then nothing is cancelled.
            int notificationId = getIntent().getIntExtra("_id", -1);
            if (notificationId != -1) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(
                        Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(notificationId);
            }
            break;
        case 2:
            EventAction.addEvent(this, 9);
            addFragment(R.string.recommned_apps, new FragmentOurApps());
            break;
        case 3:
            addFragment(R.string.custom, new SettingFragment());
            break;
        case 4:
            addFragment(R.string.privacy_advisor, new Preferences());
            break;
        case 5:
            addFragment(R.string.ram_boost, new RamboosterFragmentSetting());
            break;
        case 6:
            addFragment(R.string.overlay_widget, new FloatingWidgetFragmentSetting());
            break;
        case 7:
            addFragment(R.string.notificationBar_title, new NotificationBarFragmentSetting());
            break;
        case 8:
            addFragment(R.string.advanced_settings, new AdvancedFragmentSetting());
            break;
        case 9:
            addFragment(R.string.cache_info, new CacheInfoFragment());
            break;
        case 10:
            addFragment(R.string.storage, new StorageInfoFragment());
            break;
        case 11:
            addFragment(R.string.app_manager, new AppManagerFragment());
            break;
        case 12:
            addFragment(R.string.privacy_advisor, new PrivacyScannerFragment());
            break;
        case 13:
            addFragment(R.string.optimize, new OptimizeFragment());
            break;
        default:
            addFragment(R.string.experimental, new ExpSettingsFragment());
            break;
        }

        InterstitialHelper.showOnEntry(this, "KEY_INTERTISIAL");
    }

    private void addFragment(int titleResId, Fragment fragment) {
        // Stored so that removeCurrentFragment has a fallback if findFragmentById returns null.
        fragmentTemp = fragment;
        setTitle(titleResId);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace rather than add, so repeated calls leave only the newest fragment in
        // R.id.content.
        transaction.replace(R.id.content, fragment);
        transaction.commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any exception from removing the fragment during destruction is swallowed so that
        // teardown goes on.
        try {
            removeCurrentFragment();
        } catch (Throwable t) {

        }
    }

    public void removeCurrentFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content);
        if (currentFragment == null) {
            currentFragment = fragmentTemp;
        }
        if (currentFragment != null) {
            transaction.remove(currentFragment);
        }
        // Commits even when there is nothing to remove, which yields an empty transaction.
        transaction.commit();
    }
}
