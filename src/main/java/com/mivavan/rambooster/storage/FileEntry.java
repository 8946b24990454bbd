/*
 * Models one row of a storage listing: a file, a folder, an app's folder, or a non-selectable
 * header for cache, applications or backup files. The factory methods set fields per kind; from
 * computes size at once, while the other factories leave it at 0. loadInfo runs internalLoadInfo
 * at most once, choosing an icon by type and, for plain files, by extension and MIME type; APK
 * files also get their label and version as the name. compareTo orders entries by size, largest
 * first, and the Parcelable form carries only type, path, size, name and isFile.
 */
package com.mivavan.rambooster.storage;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore.Video.Thumbnails;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.mivavan.rambooster.task.IconLoadable;
import com.mivavan.rambooster.util.Logging;
import com.mivavan.rambooster.util.StorageUtil;
import com.belrolia.ramboosterpro.R;

import java.io.File;

/**
 * compareTo casts its argument to FileEntry, so comparing with any other type throws
 * ClassCastException.
 */
public class FileEntry implements IconLoadable, Comparable, Parcelable {
    /**
     * 0: file or folder, 1: app folder, 2: cache, 3: applications, 4: backup files
     */
    public int type = 0;
    public File path;
    /**
     * Filled by from and refreshed by every getIcon call through StorageUtil.calculateSize;
     * GroupItem adds and subtracts this value.
     */
    public long size;
    public String name;
    public boolean selected;
    public boolean isFile;
    public ApplicationInfo applicationInfo;
    /**
     * Stays null until loadInfo runs, and also when an APK cannot be read, because that path
     * returns without assigning it.
     */
    public Drawable cachedIcon;
    public long id;
    public boolean showSize = true;
    public boolean selectable;
    public int position_group;
    /**
     * Not written to the Parcel, so an entry rebuilt from a Parcel resolves its icon again.
     */
    private boolean isLoaded;

    public FileEntry() {
    }

    public static FileEntry from(File file) {
        FileEntry fileEntry = new FileEntry();
        fileEntry.name = file.getName();
        fileEntry.path = file;
        fileEntry.selectable = true;
        fileEntry.isFile = file.isFile();
        // Walks the file or folder now, so this can be slow for large trees; fromNoSize skips it
        // and leaves size at 0.
        fileEntry.size = StorageUtil.calculateSize(file);
        return fileEntry;
    }

    public static FileEntry fromNoSize(File fileSample) {
        FileEntry fileEntry = new FileEntry();
        fileEntry.name = fileSample.getName();
        fileEntry.path = fileSample;
        fileEntry.selectable = true;
        fileEntry.isFile = fileSample.isFile();
        return fileEntry;
    }

    /**
     * The label is a CharSequence; appending "" turns it into a String for name.
     */
    public static FileEntry fromAppNoSize(Context baseActivity, File path, ApplicationInfo app) {
        FileEntry fileEntry = new FileEntry();
        fileEntry.path = path;
        fileEntry.selectable = true;
        fileEntry.isFile = path.isFile();
        fileEntry.type = 1;
        fileEntry.name = app.loadLabel(baseActivity.getPackageManager()) + "";
        fileEntry.applicationInfo = app;
        return fileEntry;
    }

    /**
     * path stays null for these header rows; a type other than 2, 3 or 4 leaves name null.
     */
    public static FileEntry special(Context baseActivity, int type) {
        FileEntry fileEntry = new FileEntry();
        fileEntry.type = type;
        fileEntry.selectable = false;
        fileEntry.showSize = false;
        switch (type) {
            case 2:
                fileEntry.name = baseActivity.getString(R.string.cache);
                break;
            case 3:
                fileEntry.name = baseActivity.getString(R.string.applications);
                break;
            case 4:
                fileEntry.name = baseActivity.getString(R.string.backup_files);
                break;
        }
        return fileEntry;
    }

    @Override
    public int compareTo(Object another) {
        // Arguments are reversed to sort descending: for sizes 10 and 5, the 10-byte entry gets
        // Long.compare(5, 10) = -1 and sorts first.
        return Long.compare(((FileEntry) another).size, size);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public Drawable getIcon(Context baseActivity) {
        // Size is recalculated on every call even though the icon loads only once, so each icon
        // request also refreshes the size.
        loadInfo(baseActivity);
        size = StorageUtil.calculateSize(path);
        return cachedIcon;
    }

    /**
     * Folders always give false; an extension of exactly "JPG" counts regardless of the MIME
     * lookup, and other files count only when their MIME type starts with "image".
     */
    public boolean isImage() {

        if (isFile) {
            String extension = StorageUtil.getFileExtension(path);
            if (!TextUtils.isEmpty(extension)) {
                MimeTypeMap map = MimeTypeMap.getSingleton();
                String mimeType = map.getMimeTypeFromExtension(extension);

                if (extension.equals("JPG")) {
                    return true;
                } else if (!TextUtils.isEmpty(mimeType)) {
                    if (mimeType.startsWith("image")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void loadInfo(Context baseActivity) {

        // isLoaded is set even after a Throwable, so a file that fails to load is not retried on
        // later calls.
        if (!isLoaded) {
            try {
                internalLoadInfo(baseActivity);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            isLoaded = true;
        }
    }

    private void internalLoadInfo(Context baseActivity) {
        Drawable icon = null;
        switch (type) {
            default:
                // this can be a file or a folder
                if (isFile) {
                    String extension = StorageUtil.getFileExtension(path);

                    if (!TextUtils.isEmpty(extension)) {
                        // Only the lowercase "apk" extension reaches this branch; an uppercase
                        // extension falls through to the MIME lookup.
                        if ("apk".equals(extension)) {
                            try {
                                String absolutePath = path.getAbsolutePath();
                                PackageManager packageManager = baseActivity.getPackageManager();
                                // Pointing sourceDir and publicSourceDir at the archive lets
                                // loadLabel and loadIcon read from the uninstalled APK file.
                                PackageInfo packageArchiveInfo = packageManager.getPackageArchiveInfo(absolutePath, PackageManager.GET_ACTIVITIES);
                                final ApplicationInfo appInfo = packageArchiveInfo.applicationInfo;
                                appInfo.sourceDir = absolutePath;
                                appInfo.publicSourceDir = absolutePath;
                                // Replaces the file name with label plus version, e.g. "Calculator
                                // 2.1"; a null versionName appears as "null".
                                name = appInfo.loadLabel(packageManager) + " " + packageArchiveInfo.versionName;
                                cachedIcon = appInfo.loadIcon(packageManager);
                                return;
                            } catch (Throwable e) {
                                // Any failure, such as null archive info, leaves name and
                                // cachedIcon as they were.
                                return;
                            }
                        }

                        MimeTypeMap map = MimeTypeMap.getSingleton();
                        String mimeType = map.getMimeTypeFromExtension(extension);
                        // With no MIME type known, the raw extension picks the icon: wav, mov, MOV
                        // and MP4 get the music icon, JPG gets the image icon, everything else the
                        // unknown icon.
                        if (TextUtils.isEmpty(mimeType)) {
                            if (extension.equals("wav") || extension.equals("mov") || extension.equals("MOV") || extension.equals("MP4"))
                                icon = baseActivity.getResources().getDrawable(R.drawable.mk_ic_music);
                            else if (extension.equals("JPG"))
                                icon = baseActivity.getResources().getDrawable(R.drawable.mk_ic_image);
                            else
                                icon = baseActivity.getResources().getDrawable(R.drawable.mk_ic_unknown);
                        } else {
                            if (mimeType.startsWith("image")) {
                                icon = baseActivity.getResources().getDrawable(R.drawable.mk_ic_image);
                            } else if (mimeType.startsWith("video")) {
                                // The video branch sets cachedIcon itself and returns, using the
                                // frame thumbnail when one is made and movie_avatar when creation
                                // returns null or throws.
                                Bitmap thumbnail = null;

                                try {
                                    thumbnail = ThumbnailUtils.createVideoThumbnail(path.getAbsolutePath(), Thumbnails.MICRO_KIND);
                                } catch (Throwable e) {
                                    Logging.e(e);
                                }

                                Drawable movieIcon = baseActivity.getResources().getDrawable(R.drawable.movie_avatar);
                                if (thumbnail != null)
                                    movieIcon = new BitmapDrawable(baseActivity.getResources(), thumbnail);
                                cachedIcon = movieIcon;
                                return;
                            } else if (mimeType.startsWith("text")) {
                                icon = baseActivity.getResources().getDrawable(R.drawable.mk_ic_txt);
                            } else if (mimeType.startsWith("audio")) {
                                icon = baseActivity.getResources().getDrawable(R.drawable.mk_ic_music);
                            } else if (mimeType.endsWith("zip")) {
                                icon = baseActivity.getResources().getDrawable(R.drawable.mk_ic_zip);
                            } else {
                                icon = baseActivity.getResources().getDrawable(R.drawable.mk_ic_unknown);
                            }
                        }
                    } else {
                        // Files without an extension get the unknown icon.
                        icon = baseActivity.getResources().getDrawable(R.drawable.mk_ic_unknown);
                    }
                } else {
                    // this is  a folder
                    icon = baseActivity.getResources().getDrawable(R.drawable.mk_ic_folder);
                }
                break;
            case 1:
                // Requires applicationInfo, which only fromAppNoSize sets for type 1.
                icon = applicationInfo.loadIcon(baseActivity.getPackageManager());
                break;
            case 2:
                icon = baseActivity.getResources().getDrawable(R.drawable.ic_cleancache_dark);
                break;
            case 3:
                icon = baseActivity.getResources().getDrawable(R.drawable.ic_appsmanager_dark);
                break;
            case 4:
                icon = baseActivity.getResources().getDrawable(R.drawable.ic_apk);
                break;
        }
        // Types outside 1 to 4 take the default branch, so they are treated as a file or a folder.
        cachedIcon = icon;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor; selection,
        // applicationInfo and the icon are not carried.
        dest.writeInt(type);
        dest.writeString(path.getPath());
        dest.writeLong(size);
        dest.writeString(name);
        dest.writeInt(isFile ? 1 : 0);
    }

    /**
     * Needed by Android to rebuild FileEntry objects from a Parcel; it delegates to the protected
     * constructor.
     */
    public static final Parcelable.Creator<FileEntry> CREATOR = new Parcelable.Creator<FileEntry>() {
        @Override
        public FileEntry createFromParcel(Parcel in) {
            return new FileEntry(in);
        }

        @Override
        public FileEntry[] newArray(int size) {
            return new FileEntry[size];
        }
    };


    protected FileEntry(Parcel in) {
        type = in.readInt();
        // readString must give the path written by writeToParcel; a null string here would make
        // new File throw.
        path = new File(in.readString());
        size = in.readLong();
        name = in.readString();
        isFile = in.readInt() == 1;
    }


}
