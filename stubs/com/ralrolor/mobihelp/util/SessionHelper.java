package com.ralrolor.mobihelp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;
import java.util.HashMap;

/**
 * Stand-in for the help-desk SDK's session helper: keeps the attached images decoded while the
 * conversation is open; release() lets them go.
 */
public class SessionHelper {

	private final HashMap<String, Bitmap> mImages = new HashMap<String, Bitmap>();

	public Bitmap getImage(Context context, String uri) {
		Bitmap bitmap = mImages.get(uri);
		if (bitmap == null && !mImages.containsKey(uri)) {
			try {
				InputStream in = context.getContentResolver().openInputStream(Uri.parse(uri));
				try {
					bitmap = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} catch (Throwable t) {
				bitmap = null;
			}
			mImages.put(uri, bitmap);
		}
		return bitmap;
	}

	public void release() {
		mImages.clear();
	}
}
