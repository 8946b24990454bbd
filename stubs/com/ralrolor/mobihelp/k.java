package com.ralrolor.mobihelp;

import com.belrolia.ramboosterpro.R;

/** Stand-in for the help-desk SDK's layout resources, served from the app's res. */
public final class k {
	public static final int mobihelp_activity_conversation = R.layout.mobihelp_activity_conversation;
}
