package com.mivavan.rambooster.dialog;

import android.content.DialogInterface;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the app's dialogs: an optional dismiss listener, and the Callback the dialogs run when
 * the user confirms.
 */
public class BaseDialogFragment extends DialogFragment {
	/**
	 * Only one listener is kept; setting another replaces it.
	 */
	private DialogInterface.OnDismissListener mDismissListener;

	public interface Callback {
		public void runCallback();
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		mDismissListener = listener;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The framework dismiss runs first, then the optional listener.
		super.onDismiss(dialog);
		if (mDismissListener != null) {
			mDismissListener.onDismiss(dialog);
		}
	}
}
