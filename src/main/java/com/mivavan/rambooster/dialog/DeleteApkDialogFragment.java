/*
 * Shows a title-less dialog with the total size of the APK files to be deleted, and tells the
 * caller when the user confirms. show builds the fragment inside a Runnable posted to a Handler
 * and sets its list and callback directly on the instance. onCreateView then fills in the total
 * through calculateSize and wires two buttons: Cancel only closes the dialog, and OK closes it and
 * then calls Callback.onOK.
 */
package com.mivavan.rambooster.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.mivavan.rambooster.model.ApkFileItem;
import com.belrolia.ramboosterpro.R;

import java.util.ArrayList;

public class DeleteApkDialogFragment extends BaseDialogFragment {
	ArrayList<ApkFileItem> mData = null;
	protected Callback mCallback;
	private View mButtonCancel;
	private View mButtonOk;
	private TextView size_info;

	/**
	 * Adds getSize of every item into a long and formats the sum as one value. For example, items
	 * of 1,500,000 and 500,000 bytes are shown as the formatted size of 2,000,000 bytes. It writes
	 * to size_info, so it has to run after that view has been looked up.
	 */
	private void calculateSize() {
		long s = 0;
		for (ApkFileItem item : mData) {
			s += item.getSize();
		}
		size_info.setText(Formatter.formatFileSize(getActivity(), s));
	}

	public static void show(final FragmentManager fm,
			final ArrayList<ApkFileItem> data,
			final Callback callback) {
		// A Handler built with no arguments uses the calling thread's Looper, so show must be
		// called on a thread that has one. The dialog is then added on a later pass of that loop,
		// not during this call.
		Handler handler = new Handler();
		handler.post(new Runnable() {

			@Override
			public void run() {
				DeleteApkDialogFragment dialogFragment = new DeleteApkDialogFragment();
				// Data and callback are kept in fields, not arguments, so a dialog recreated by
				// the system comes back with them null and closes.
				dialogFragment.mData = data;
				dialogFragment.mCallback = callback;
				dialogFragment.show(fm, DeleteApkDialogFragment.class
						.getSimpleName());
			}
		}

		);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog d = super.onCreateDialog(savedInstanceState);
		// A window feature has to be requested before the dialog gets its content, so it is done
		// here, right after the base class builds the dialog.
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return d;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (mData == null) {
			// Recreated by the system without its list and callback: nothing left to confirm.
			dismiss();
			return null;
		}
		View v = inflater.inflate(R.layout.dialog_delete_apk, null);
		// Total size of the APK files to delete
		size_info = (TextView) v.findViewById(R.id.info_free);
		calculateSize();

		mButtonCancel = v.findViewById(R.id.cancel);
		mButtonCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		mButtonOk = v.findViewById(R.id.ok);
		mButtonOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is dismissed before onOK runs. With a null callback, OK only closes
				// the dialog.
				dismiss();
				if (mCallback != null) {
					mCallback.onOK();
				}
			}
		});

		return v;
	}

	/**
	 * Its only method is called from the OK button.
	 */
	public interface Callback {
		public void onOK();
	}
}
