package com.ralrolor.mobihelp;

import com.belrolia.ramboosterpro.R;

/** Stand-in for the help-desk SDK's string resources, served from the app's res. */
public final class n {
	public static final int mobihelp_error_note_text_empty = R.string.mobihelp_error_note_text_empty;
	public static final int mobihelp_error_invalid_image = R.string.mobihelp_error_invalid_image;
}
