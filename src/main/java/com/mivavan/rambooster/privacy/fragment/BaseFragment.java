/*
 * Fragment subclass whose only member is a no-argument constructor delegating to Fragment.
 */
package com.mivavan.rambooster.privacy.fragment;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

	public BaseFragment() {
		super();
	}
}
