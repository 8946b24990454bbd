/*
 * Sizes are read from Config each time the fragment resumes and again after clean-all finishes, so
 * they show whatever the cleaners last stored. Clicking a cache row hands off to EventAction with
 * 0 for the system cache and 1 for the external one. Clean-all first shows a confirm dialog. Its
 * callback reads the two flags stored in Config and runs the chosen optimizations on a background
 * task.
 */
package com.mivavan.rambooster.cache;

import android.content.Context;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mivavan.rambooster.dialog.DialogConfirmClearCacheFragment;
import com.mivavan.rambooster.event.EventAction;
import com.mivavan.rambooster.util.Config;
import com.mivavan.util.AsyncTaskCompat;
import com.belrolia.ramboosterpro.R;

/**
 * Cache summary: the system and external cache sizes kept in Config, a row for each cleaner and
 * "clean all", which asks which caches to clear and then clears them as Optimize does.
 */
public class CacheInfoFragment extends Fragment implements View.OnClickListener {
    private Context mContext;
    private Config mConf;
    private TextView mSystemSize;
    private TextView mExternalSize;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The attach context is kept because onCreateView, the click handlers and the clean task
        // all use it.
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Config is fetched here, before onResume calls updateSizes, which reads it.
        mConf = Config.get(mContext);
        View view = inflater.inflate(R.layout.fragment_cache_info, container, false);
        mSystemSize = (TextView) view.findViewById(R.id.cache_system_size);
        mExternalSize = (TextView) view.findViewById(R.id.cache_external_size);
        view.findViewById(R.id.cache_system_layout).setOnClickListener(this);
        view.findViewById(R.id.cache_external_layout).setOnClickListener(this);
        view.findViewById(R.id.cache_clean_all).setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reading Config on each resume shows sizes that changed while the fragment was paused.
        updateSizes();
    }

    private void updateSizes() {
        mSystemSize.setText(Formatter.formatFileSize(mContext, mConf.getSystemCacheSize()));
        mExternalSize.setText(Formatter.formatFileSize(mContext, mConf.getAdvancedCacheSize()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cache_system_layout:
                new EventAction(0).actionExcute(mContext);
                break;
            case R.id.cache_external_layout:
                new EventAction(1).actionExcute(mContext);
                break;
            case R.id.cache_clean_all:
                DialogConfirmClearCacheFragment.show(getParentFragmentManager(), mContext,
                        new DialogConfirmClearCacheFragment.Callback() {
                            @Override
                            public void runCallback() {
                                // The two flags are read when the user confirms, not when the
                                // dialog opens.
                                cleanAll(mConf.getLastCheckClearSystemCache(), mConf.getLastCheckClearExternalCache());
                            }
                        });
                break;
            default:
                break;
        }
    }

    private void cleanAll(final boolean system, final boolean external) {
        new AsyncTaskCompat<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Both optimizations run in turn on the background thread, the system cache first,
                // so neither blocks the UI.
                if (system)
                    new EventAction(0).actionExcuteOptimize(mContext);
                if (external)
                    new EventAction(1).actionExcuteOptimize(mContext);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The fragment may have been detached while the task ran, and its text views would
                // then be stale, so the refresh is skipped.
                if (isAdded())
                    updateSizes();
            }
        }.executeParalel();
    }
}
