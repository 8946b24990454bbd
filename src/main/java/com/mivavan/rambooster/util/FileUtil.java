/*
 * Finds a MIME type from a path's extension and opens a FileEntry's file with whatever app handles
 * ACTION_VIEW for that type. Any failure is shown to the user as a short toast instead of being
 * thrown.
 */
package com.mivavan.rambooster.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.mivavan.rambooster.storage.FileEntry;
import com.belrolia.ramboosterpro.R;

public class FileUtil {

    public static String getMimeType(String url, String defaultMimeType) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String mimeType = null;
        if (!(extension == null && TextUtils.isEmpty(extension) ) ) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        // The lookup gives null for unknown extensions such as "file.xyz", and then the caller's
        // default is used.
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = defaultMimeType;
        }
        return mimeType;
    }

    public static void openFile(FileEntry file, Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Files whose extension maps to no known type are opened as "image/jpeg".
            String mimeType = getMimeType(file.path.getPath(), "image/jpeg");
            intent.setDataAndType(Uri.fromFile(file.path), mimeType);
            // Required because the caller may pass a non-Activity context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Throwable t) {
            Toast.makeText(context, R.string.cannot_open_file, Toast.LENGTH_SHORT).show();
        }
    }
}
