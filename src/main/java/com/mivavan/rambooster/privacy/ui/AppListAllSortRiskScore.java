/*
 * Shows one AppListFragment, built from the app list, name and description in the intent extras
 * "al", "name" and "desc", with its final flag set to true. The title is set to the all-apps text.
 */
package com.mivavan.rambooster.privacy.ui;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.mivavan.rambooster.BaseActivity;
import com.mivavan.rambooster.privacy.fragment.AppListFragment;
import com.belrolia.ramboosterpro.R;

public class AppListAllSortRiskScore extends BaseActivity {

    public AppListFragment getListFragment() {
        return AppListFragment.newInstance(getIntent().getParcelableArrayListExtra("al"), getIntent().getStringExtra("name"), getIntent().getStringExtra("desc"), true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_applist_by_dangerouslevel);
        // The fragment is added only on first creation. After recreation the fragment manager
        // restores the existing fragment, so none is added twice.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment, getListFragment());
            transaction.commit();
        }
        setActionBar(getString(R.string.title_action_bar_all_app));
    }

    public void setActionBar(String title) {
        setTitle(title);
    }
}
