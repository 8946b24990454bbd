/*
 * Runs shell commands as root on an AsyncTask background thread, with an optional progress dialog
 * before and an optional error toast after. doInBackground returns null on success or a localized
 * error message, and onPostExecute receives that value.
 */
package com.belrolia.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.stericson.RootShell.execution.Command;
import com.stericson.RootTools.RootTools;

import com.belrolia.librarywidget.R;

public class RootTaskExecution extends AsyncTask<String, Void, String> {


    private Context mContext;
    private boolean mShowError;
    private boolean mShowProgressDialog = false;
    private int mTitleRes;
    private ProgressDialog mProgress;

    public RootTaskExecution(Context context) {
        mContext = context;
        mShowError = false;
    }

    /**
     * All params go into a single Command with id 0, in the given order.
     */
    @Override
    protected String doInBackground(String... params) {
        try {
            Command cmd = new Command(0,
                    params);
            RootTools.getShell(true).add(cmd);
        } catch (Throwable t) {
            // Any failure while opening the shell or adding the command becomes the
            // fail_to_run_root_cmd message.
            return mContext.getString(R.string.fail_to_run_root_cmd);
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the UI thread, so the dialog can be dismissed here. The toast needs both
        // mShowError and a non-empty message.
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }

        if (mShowError) {
            if (!TextUtils.isEmpty(result)) {
                Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog title comes from mTitleRes, so that resource must be valid whenever the
        // dialog is enabled.
        if (mShowProgressDialog) {
            mProgress = ProgressDialog.show(mContext, mContext.getString(mTitleRes), null);
        }
    }
}
