/*
 * Hosts one AppListFragment for a single dangerous level. The title and the logged event are
 * picked from the level extra, which defaults to 1. Any value other than 1 is treated as the
 * normal list.
 */
package com.mivavan.rambooster.privacy.ui;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.mivavan.rambooster.BaseActivity;
import com.mivavan.rambooster.event.EventAction;
import com.mivavan.rambooster.privacy.fragment.AppListFragment;
import com.belrolia.ramboosterpro.R;

/**
 * The apps of one dangerous level, read from the database: "EXTRA_DANGEROUS_LEVEL" 1 is the
 * warning list, 0 the normal list (trusted apps included).
 */
public class AppListActivityByDangerousLevel extends BaseActivity {

    public static final String EXTRA_DANGEROUS_LEVEL = "EXTRA_DANGEROUS_LEVEL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_applist_by_dangerouslevel);
        int level = getIntent().getIntExtra(EXTRA_DANGEROUS_LEVEL, 1);
        String title = getString(level == 1 ? R.string.app_warning : R.string.app_normal);
        // A recreated activity gets its fragment back from saved state, so adding it again would
        // stack a second list.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment, AppListFragment.newInstance(level, title, null, false));
            transaction.commit();
        }
        setTitle(title);
        // Logs event 10 for the warning list and 11 for any other level.
        EventAction.addEvent(this, level == 1 ? 10 : 11);
    }
}
