/*
 * Asks which caches to clear with two checkboxes, remembers the choices in Config and calls back
 * only if at least one box is ticked. show posts the private create to a Handler and then shows
 * the fragment. onCreate applies the style before onCreateDialog builds a dialog that can be
 * cancelled, also by touching outside it. onCreateView restores the boxes from Config and wires OK
 * to save them, maybe call back, and dismiss. onCancel and onDismiss pass the event on to their
 * listener fields when those are set.
 */
package com.mivavan.rambooster.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.mivavan.rambooster.util.Config;
import com.belrolia.ramboosterpro.R;

public class DialogConfirmClearCacheFragment extends DialogFragment {
	private CheckBox system_cache;
	private Callback callBack;
	private Context context;
	private Config mConf;
	/**
	 * It stays true, so onCreateDialog lets the dialog be cancelled both by touching outside it
	 * and by the back key.
	 */
	private boolean mCancelable = true;
	private CheckBox external_cache;

	private DialogInterface.OnCancelListener mCancelListener;

	private DialogInterface.OnDismissListener mDismissListener;

	/**
	 * It is private and reached only through show.
	 */
	private static DialogConfirmClearCacheFragment create(Context context,
			Callback callBack) {
		DialogConfirmClearCacheFragment dialogFragment = new DialogConfirmClearCacheFragment();
		// Context and callback live in fields, so a dialog recreated by the system has them null
		// and closes.
		dialogFragment.context = context;
		dialogFragment.callBack = callBack;
		return dialogFragment;
	}

	public static void show(final FragmentManager fm, final Context context,
			final Callback callBack) {
		Handler handler = new Handler();
		handler.post(new Runnable() {

			@Override
			public void run() {
			    // Any Throwable thrown while creating or showing the fragment is caught and
			    // dropped, so a failure means the dialog simply does not appear.
			    try {
				    create(context, callBack).show(fm,
	                        DialogConfirmClearCacheFragment.class
	                                .getSimpleName());
			    } catch (Throwable e) {
                    
                }
			}
		}

		);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (mCancelListener != null) {
			mCancelListener.onCancel(dialog);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The style has to be set here, before onCreateDialog runs, for the no-title AppDialog
		// style to apply to the dialog.
		setStyle(STYLE_NO_TITLE, R.style.AppDialog);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setCanceledOnTouchOutside(mCancelable);
		dialog.setCancelable(mCancelable);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (callBack == null) {
			// Recreated by the system without its callback: OK could clear nothing.
			dismiss();
			return null;
		}
		// Uses the fragment's own activity, which a dialog recreated by the system also has.
		mConf = Config.get(getActivity());
		View view = inflater
				.inflate(R.layout.dialog_confirm_clean_cache, container);
		system_cache = (CheckBox) view.findViewById(R.id.system_cache);
		external_cache = (CheckBox) view.findViewById(R.id.extener_cache);
		// Both boxes start from the choices saved the last time OK was pressed.
		system_cache.setChecked(mConf.getLastCheckClearSystemCache());
		external_cache.setChecked(mConf.getLastCheckClearExternalCache());

		view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both choices are saved before the callback runs, so anything that reads Config
				// from the callback sees the new values.
				mConf.setLastCheckClearSystemCache(system_cache.isChecked());
				mConf.setLastCheckClearExternalCache(external_cache.isChecked());
				if (callBack != null) {
                    // For example, with both boxes unchecked the two false values are saved, no
                    // callback runs, and the dialog still closes.
                    if (system_cache.isChecked() || external_cache.isChecked()) {
                        callBack.runCallback();
                    }
                }
				dismiss();
			}
		});
		return view;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (mDismissListener != null) {
			mDismissListener.onDismiss(dialog);
		}
	}

	/**
	 * Its one method is called from OK only when at least one cache type is checked.
	 */
	public interface Callback {
		public void runCallback();
	}
}
