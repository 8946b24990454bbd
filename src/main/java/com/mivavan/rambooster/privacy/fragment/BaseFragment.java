package com.mivavan.rambooster.privacy.fragment;

import android.support.v4.app.Fragment;

/**
 * Empty base for privacy fragments.
 */
public class BaseFragment extends Fragment {

	public BaseFragment() {
		super();
	}
}
