package com.ralrolor.mobihelp.util;

import android.net.Uri;

/** Stand-in for the help-desk SDK's file helpers: which picked file can be attached. */
public class FileUtil {

	/** A picked image can be attached when it is a content or file reference to a file. */
	public static boolean isAttachable(Uri uri) {
		if (uri == null || uri.getPath() == null)
			return false;
		String scheme = uri.getScheme();
		return "content".equals(scheme) || "file".equals(scheme);
	}
}
