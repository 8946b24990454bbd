package com.mivavan.rambooster.fragment;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.mivavan.rambooster.util.Config;

/**
 * Base of the app's screens: keeps the host context and the app Config once attached.
 */
public class BaseFragment extends Fragment {
	protected Context context;
	protected Config mConf;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// context and mConf are null until onAttach.
		this.context = context;
		mConf = Config.get(context);
	}

	/**
	 * Counts user actions done on this screen; subclasses hand it to their activity.
	 */
	protected void addActionCount(int i) {
	}
}
