/*
 * Reads storage volumes and their sizes, and works on files: it lists the mounts to show, gets
 * block-based totals through StatFs, and sizes, deletes and copies files recursively. Every method
 * is static and stands alone. getStorageInformation and isSdcardPresent both find secondary
 * volumes through the app's external files folders and skip index 0, which is the primary storage.
 */
package com.mivavan.rambooster.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import androidx.core.content.ContextCompat;

import com.mivavan.rambooster.storage.StorageInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class StorageUtil {

    /**
     * Both values are in bytes. avail counts only the blocks that apps may use.
     */
    public static class StorageSize {
        public long total;
        public long avail;
    }

    /**
     * The device storage (data partition) first, then the primary external storage when mounted,
     * then every secondary volume (SD cards).
     */
    public static ArrayList<StorageInfo> getStorageInformation(Context context) {
        ArrayList<StorageInfo> infos = new ArrayList<StorageInfo>();
        infos.add(new StorageInfo(Environment.getDataDirectory().getAbsolutePath()));
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            infos.add(new StorageInfo(Environment.getExternalStorageDirectory().getAbsolutePath()));
        }
        File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
        // Index 0 is the primary storage, already added above. Later entries are secondary
        // volumes, and a null entry is a volume that is not mounted now.
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] == null) {
                continue;
            }
            String path = dirs[i].getAbsolutePath();
            // Cuts off the app's own folder to get the volume root, so
            // /storage/sdcard1/Android/data/p/files becomes /storage/sdcard1. An index of 0 would
            // leave nothing, so in that case the full path is kept.
            int index = path.indexOf("/Android/data");
            if (index > 0) {
                path = path.substring(0, index);
            }
            infos.add(new StorageInfo(path));
        }
        return infos;
    }

    public static StorageSize getStorageSize(String path) {
        StatFs stat = new StatFs(path);
        StorageSize size = new StorageSize();
        // The long getters exist from API 18. Below that, the ints are widened before multiplying
        // so that a large card does not overflow: 8,000,000 blocks of 4096 bytes is
        // 32,768,000,000, which is beyond int.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            size.total = stat.getBlockCountLong() * stat.getBlockSizeLong();
            size.avail = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } else {
            size.total = (long) stat.getBlockCount() * stat.getBlockSize();
            size.avail = (long) stat.getAvailableBlocks() * stat.getBlockSize();
        }
        return size;
    }

    public static boolean isExternalStorageEmulated() {
        return Environment.isExternalStorageEmulated();
    }

    /**
     * True when a removable card is mounted: a removable primary storage or a secondary volume.
     */
    public static boolean isSdcardPresent(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && Environment.isExternalStorageRemovable()) {
            return true;
        }
        File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Size of a file, or the sum of every file below a folder.
     */
    public static long calculateSize(File file) {
        if (file == null) {
            return 0;
        }
        // A file gives its length and a folder recurses. A folder that listFiles cannot read, or a
        // path that does not exist, adds 0, so the total comes out short rather than failing.
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += calculateSize(child);
            }
        }
        return size;
    }

    /**
     * Deletes a file or a folder with all it holds; true when everything went.
     */
    public static boolean delete(File file) {
        if (file == null) {
            return false;
        }
        boolean result = true;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Every child is tried even after one fails. The folder is deleted last
                    // because File.delete needs it empty, so it stays if anything is left in it.
                    result &= delete(child);
                }
            }
        }
        return file.delete() && result;
    }

    /**
     * The text after the last dot of the name, case kept; "" when there is none.
     */
    public static String getFileExtension(File file) {
        String name = file.getName();
        int index = name.lastIndexOf('.');
        // For example, "a.tar.gz" gives "gz" and ".nomedia" gives "nomedia".
        if (index < 0) {
            return "";
        }
        return name.substring(index + 1);
    }

    /**
     * Copies in 8 KB chunks. On any error the stack trace is printed and dest is deleted, and the
     * caller gets no signal.
     */
    public static void copyFile(String src, String dest) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            new File(dest).delete();
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
