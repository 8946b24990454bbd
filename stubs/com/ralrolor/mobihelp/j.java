package com.ralrolor.mobihelp;

import com.belrolia.ramboosterpro.R;

/** Stand-in for the help-desk SDK's view ids, served from the app's res. */
public final class j {
	public static final int mobihelp_conversation_reply_text = R.id.mobihelp_conversation_reply_text;
	public static final int mobihelp_conversation_reply_group = R.id.mobihelp_conversation_reply_group;
	public static final int mobihelp_start_new_conversation_group = R.id.mobihelp_start_new_conversation_group;
	public static final int mobihelp_conversation_close_confirmation_group = R.id.mobihelp_conversation_close_confirmation_group;
	public static final int mobihelp_conversation_attach_image = R.id.mobihelp_conversation_attach_image;
	public static final int mobihelp_conversation_send_image_view = R.id.mobihelp_conversation_send_image_view;
	public static final int mobihelp_conversation_close_yes = R.id.mobihelp_conversation_close_yes;
	public static final int mobihelp_conversation_close_no = R.id.mobihelp_conversation_close_no;
	public static final int mobihelp_conversation_new = R.id.mobihelp_conversation_new;
}
