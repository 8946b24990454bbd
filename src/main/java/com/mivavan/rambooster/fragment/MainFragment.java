/*
 * Shows live memory usage on a circular progress wheel and runs a manual RAM boost from this
 * screen. onResume and a refresh broadcast both call updateProgress, which either sets the wheel
 * directly and starts a periodic handler refresh or first plays a short fill animation on a worker
 * thread. The boosting and running flags are shared by all these paths, so a refresh never
 * overwrites the wheel while a boost or the animation is in progress. BoostRAM kills processes in
 * the background, shows the amount freed for 2.5 seconds, then resumes normal refreshing.
 */
package com.mivavan.rambooster.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.rambooster.FragmentWrapper;
import com.mivavan.rambooster.RunningAppActivity;
import com.mivavan.rambooster.util.BoostUtil;
import com.mivavan.rambooster.util.FormatUtil;
import com.mivavan.rambooster.view.ProgressWheel;
import com.mivavan.util.AsyncTaskCompat;
import com.belrolia.ramboosterpro.R;

public class MainFragment extends BaseFragment implements View.OnClickListener {
    private ProgressWheel mProgressWheel;
    private TextView mTextUsed;
    private TextView mStatusRam;
    private Context context;
    private boolean running = false;
    private boolean boosting = false;
    private View layoutInfo;
    private View mBoostNow;
    Handler mHandler = new Handler();
    private Runnable mRefreshRamRunnable;
    private long ramTotal;
    private View btOptimize;
    private boolean ramgreatGb;
    private boolean isDark = false;
    /**
     * Registered in onCreateView and unregistered in onDestroyView; it refreshes only when neither
     * a boost nor the animation is running.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if ("com.rambooster.broad_cast_smart_booster_refesh_view"
                    .equals(intent.getAction())) {
                if (!boosting && !running) {
                    updateProgress();
                }
            }
        }
    };

    /**
     * Does nothing while a boost or animation is active; mConf.canBoost gates repeated boosts, and
     * the boost time is recorded before the task starts.
     */
    private void boostRam() {
        if (boosting || running) {
            return;
        }
        if (mConf.canBoost()) {
            mConf.setTimeBoostRecent();
            boosting = true;
            new BoostRAM().executeParalel();
        } else {
            Toast.makeText(context, R.string.not_boost, Toast.LENGTH_SHORT)
                    .show();
        }

    }

    /**
     * Maps used/total to degrees on the wheel, truncating to a whole percent first; e.g. used 3 GB
     * of 4 GB gives 75 percent, then 75*360/100 = 270.
     */
    private int caculterPercent(float used, float total) {
        int percent = (int) ((used * 100) / total);
        return percent * 360 / 100;
    }

    private int progress;

    /**
     * ramTotal is compared with 1024 to choose GB or MB display; the format string from FormatUtil
     * receives ramTotal/1024 in the GB case and ramTotal unchanged otherwise.
     */
    private void loadTotalRam(View viewMainRoot) {
        ramTotal = BoostUtil.readTotalRam(getActivity());
        ramgreatGb = ramTotal >= 1024;
        String info = FormatUtil.hightLightRamTotalMain(ramgreatGb, isDark);
        info = String.format(info,
                ramgreatGb ? ramTotal / (1024f) : (float) ramTotal);
        TextView textView = (TextView) viewMainRoot
                .findViewById(R.id.total_ram);
        textView.setText(Html.fromHtml(getString(R.string.information_memoryTotal)
                + info));
    }

    /**
     * The weak-RAM branch skips the animation and sets the wheel at once; ramTotal is a long, so
     * ramTotal*1024*1024 is computed in long arithmetic before it is compared with getAvailMemory.
     */
    private void updateProgress() {
        try {

            if (BoostUtil.isRamWeak(context, ramTotal)) {
                int percent = caculterPercent(
                        ramTotal * 1024 * 1024 - BoostUtil.getAvailMemory(getActivity()),
                        ramTotal * 1024 * 1024);
                mProgressWheel.setProgress(percent);
                updateRAM(3000L);
                running = false;
            } else {
                new Thread(animation).start();
            }

        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs on a plain Thread and fills the last 90 degrees step by step; e.g. target 270 starts at
     * 180 and takes 90 steps of about 6 ms each.
     */
    final Runnable animation = new Runnable() {
        @Override
        public void run() {
            long before = BoostUtil.getAvailMemory(context);

            running = true;
            int percent = caculterPercent(
                    ramTotal * 1024 * 1024 - before, ramTotal * 1024 * 1024);
            progress = percent - 90;
            // The wheel receives the unclamped start value; only the loop counter is clamped to 0
            // when the target is below 90.
            mProgressWheel.setProgress(progress);
            if (progress < 0) {
                progress = 0;
            }
            for (; progress < percent; progress++) {
                mProgressWheel.incrementProgress();
                try {
                    Thread.sleep(6);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Clears running before scheduling the refresh so the refresh runnable's guard lets it
            // through.
            running = false;
            MainFragment.this.updateRAM(1500);
        }
    };

    /**
     * Cancels every pending post on mHandler, including the previous refresh loop, before
     * scheduling a new one.
     */
    private void updateRAM(long duaration) {
        mHandler.removeCallbacksAndMessages(null);

        // The runnable is built once and keeps the duaration of the first call, so later calls
        // change only the 1000 ms first delay and not the repeat interval.
        if (mRefreshRamRunnable == null) {
            mRefreshRamRunnable = new Runnable() {
                @Override
                public void run() {
                    if (!boosting && !running) {
                        refeshDataProgress();
                    }
                    mHandler.postDelayed(this, duaration);
                }
            };
        }
        mHandler.postDelayed(mRefreshRamRunnable, 1000);
    }

    private void updateRamUsed(float freeMemory) {
        String info = FormatUtil.hightLightRamUseMain(ramgreatGb, isDark);
        info = String.format(info, freeMemory);
        mTextUsed.setText(Html.fromHtml(info));

    }

    /**
     * Runs killProcessV2 in the background; onPreExecute stops periodic refresh and disables the
     * button, and onPostExecute re-enables both.
     */
    private class BoostRAM extends
            AsyncTaskCompat<Void, Void, BoostUtil.BoostResult> {

        @Override
        protected BoostUtil.BoostResult doInBackground(Void... params) {
            return BoostUtil.killProcessV2(context, 0, false);
        }

        @Override
        protected void onPostExecute(final BoostUtil.BoostResult result) {
            try {
                // Views are touched only while the fragment is attached; any exception here is
                // swallowed and leaves boosting unchanged.
                if (!isDetached()) {
                    mProgressWheel.stopSpinning();
                    mProgressWheel.setTextVisible(false);
                    layoutInfo.setVisibility(View.VISIBLE);
                    mStatusRam.setText(getString(R.string.released));

                    if (result != null) {

                        // The freed amount is always shown in MB (false flag, divided by 1048576)
                        // regardless of total RAM size.
                        String used = FormatUtil.hightLightRamUseMain(false, isDark);
                        used = String.format(used, result.mTotalMemoryKill
                                / 1048576f);

                        mTextUsed.setText(Html.fromHtml(used));
                        Handler boostHandler = new Handler();
                        // Keeps the "released" figure on screen for 2.5 seconds before clearing
                        // boosting and restarting the refresh cycle through updateProgress.
                        boostHandler.postDelayed(new Runnable() {
                            public void run() {
                                try {
                                    if (mStatusRam != null && context != null) {
                                        mStatusRam
                                                .setText(
                                                        getString(R.string.free_view));
                                        boosting = false;
                                        refeshDataProgress();
                                        mBoostNow.setEnabled(true);
                                        updateProgress();
                                    }
                                } catch (Throwable ec) {
                                }
                            }
                        }, 2500L);
                    } else {
                        boosting = false;
                        mBoostNow.setEnabled(true);
                        mStatusRam.setText(getString(R.string.free_view));
                        updateProgress();
                    }
                }
            } catch (Throwable ex) {

            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            if (!mProgressWheel.isSpining())
                mProgressWheel.spin();
            mProgressWheel.setTextVisible(true);
            layoutInfo.setVisibility(View.GONE);

            mStatusRam.setText(getString(R.string.released));
            mBoostNow.setEnabled(false);

            // Without this the periodic refresh could keep redrawing the wheel while it spins.
            mHandler.removeCallbacksAndMessages(null);
            super.onPreExecute();
        }

    }

    protected void actionShowRunningApp() {
        Intent intent = new Intent(getActivity(),
                RunningAppActivity.class);
        intent.putExtra("src", "Main");
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Both the wheel and the info layout open the running-app list.
        switch (id) {
            case R.id.boost_now:
                boostRam();
                break;
            case R.id.layout_info:
            case R.id.progressBarTwo:
                actionShowRunningApp();
                break;

            case R.id.optimize_now:
                FragmentWrapper.start(context, 13);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        context = getActivity();
        View viewMainRoot = inflater.inflate(R.layout.fragment_main, container,
                false);
        mProgressWheel = (ProgressWheel) viewMainRoot
                .findViewById(R.id.progressBarTwo);
        mProgressWheel.setOnClickListener(this);
        mProgressWheel.setText("\n" + getString(R.string.boosting));
        mProgressWheel.setTextVisible(false);
        mTextUsed = (TextView) viewMainRoot.findViewById(R.id.ram_used);
        mBoostNow = viewMainRoot.findViewById(R.id.boost_now);
        mStatusRam = (TextView) viewMainRoot.findViewById(R.id.status_ram);
        layoutInfo = viewMainRoot.findViewById(R.id.layout_info);
        layoutInfo.setOnClickListener(this);
        mBoostNow.setOnClickListener(this);
        // Dark highlight formatting is used when the large_screen resource flag is false.
        isDark = !getResources().getBoolean(R.bool.large_screen);
        loadTotalRam(viewMainRoot);

        btOptimize = viewMainRoot.findViewById(R.id.optimize_now);
        btOptimize.setOnClickListener(this);

        IntentFilter mFitler = new IntentFilter();
        mFitler.addAction("com.rambooster.broad_cast_smart_booster_refesh_view");

        getActivity().registerReceiver(mBroadcastReceiver, mFitler);
        return viewMainRoot;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            getActivity().unregisterReceiver(mBroadcastReceiver);
        } catch (Throwable ex) {

        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Redraws immediately with current values, then starts the animation or the refresh loop.
     */
    @Override
    public void onResume() {
        super.onResume();
        refeshDataProgress();
        updateProgress();
    }

    /**
     * Skipped while the animation runs; free memory is divided by 1073741824 or 1048576 so the
     * label matches the GB/MB unit chosen in loadTotalRam.
     */
    @SuppressWarnings("deprecation")
    protected void refeshDataProgress() {
        if (!running) {
            try {
                float freeMemory = BoostUtil.getAvailMemory(getActivity());
                mProgressWheel.setProgress(caculterPercent(
                        ramTotal * 1024 * 1024 - freeMemory, ramTotal * 1024 * 1024));

                updateRamUsed(freeMemory
                        / (ramgreatGb ? 1073741824f : 1048576f));
            } catch (Throwable throwable) {
            }
        }
    }
}
