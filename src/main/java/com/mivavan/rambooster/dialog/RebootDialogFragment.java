package com.mivavan.rambooster.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.mivavan.rambooster.util.CmdUtil;
import com.belrolia.ramboosterpro.R;

/**
 * Offers to reboot after an APK was copied into the system partition, so the system picks it up.
 * The reboot runs in the root shell.
 */
public class RebootDialogFragment extends BaseDialogFragment {

	public static void showRebootDialog(FragmentManager fm) {
		// show() throws once the host state is saved. The dialog is then not shown, and the error
		// is only logged.
		try {
			new RebootDialogFragment().show(fm, RebootDialogFragment.class.getSimpleName());
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.reboot)
				.setMessage(R.string.reboot_message)
				.setPositiveButton(R.string.reboot, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// If the root command fails, the su error toast is shown and no reboot
							// happens.
							CmdUtil.get(getActivity()).runRootCmd("reboot");
						} catch (Throwable e) {
							Toast.makeText(getActivity(), R.string.su_error, Toast.LENGTH_LONG).show();
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
