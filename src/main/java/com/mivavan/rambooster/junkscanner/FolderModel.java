/*
 * Accumulates the size and file-type counts of one folder tree and turns them into a short report.
 * calculateFolder only adds to the fields and never resets them, so one instance serves one tree.
 * isImportantFolder and getReportTypeOfFile read the totals after the walk.
 */
package com.mivavan.rambooster.junkscanner;

import android.content.Context;

import com.mivavan.rambooster.util.StorageUtil;
import com.belrolia.ramboosterpro.R;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Walks a folder once: its total size and how many pictures, videos, music files, documents and
 * APKs it holds. A folder with pictures, videos or music holds the user's media and is important.
 */
public class FolderModel {

	private static final List<String> IMAGES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
	private static final List<String> VIDEOS = Arrays.asList("mp4", "3gp", "mkv", "avi", "mov", "webm");
	private static final List<String> MUSIC = Arrays.asList("mp3", "wav", "ogg", "m4a", "aac", "flac", "amr");
	private static final List<String> DOCUMENTS = Arrays.asList("txt", "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx");

	public long folderSize;
	private int mImages;
	private int mVideos;
	private int mMusic;
	private int mDocuments;
	private int mApks;

	public void calculateFolder(File folder, Context context) {
		// A plain file adds its length and at most one type count. The first list its lower-cased
		// extension matches wins.
		if (folder.isFile()) {
			folderSize += folder.length();
			// Locale.US keeps lower-casing independent of the device locale, so an extension
			// returned as JPG still matches the picture list.
			String extension = StorageUtil.getFileExtension(folder).toLowerCase(Locale.US);
			if (IMAGES.contains(extension))
				mImages++;
			else if (VIDEOS.contains(extension))
				mVideos++;
			else if (MUSIC.contains(extension))
				mMusic++;
			else if (DOCUMENTS.contains(extension))
				mDocuments++;
			else if ("apk".equals(extension))
				mApks++;
			return;
		}
		File[] children = folder.listFiles();
		// listFiles gives null for a folder it cannot read or that does not exist, which then adds
		// nothing.
		if (children != null) {
			for (File child : children) {
				calculateFolder(child, context);
			}
		}
	}

	public boolean isImportantFolder() {
		// Documents and APKs alone do not make a folder important.
		return mImages + mVideos + mMusic > 0;
	}

	/**
	 * For example "2 pictures, 1 video"; "" when nothing recognised was found.
	 */
	public String getReportTypeOfFile(Context context) {
		StringBuilder report = new StringBuilder();
		append(context, report, R.plurals.junkscanner_pictures, mImages);
		append(context, report, R.plurals.junkscanner_videos, mVideos);
		append(context, report, R.plurals.junkscanner_music, mMusic);
		append(context, report, R.plurals.junkscanner_documents, mDocuments);
		append(context, report, R.plurals.junkscanner_apks, mApks);
		return report.toString();
	}

	private void append(Context context, StringBuilder report, int plural, int count) {
		if (count == 0)
			return;
		// The separator goes only between parts; for example, 3 APKs and nothing else give just
		// the APK phrase.
		if (report.length() > 0)
			report.append(", ");
		report.append(context.getResources().getQuantityString(plural, count, count));
	}

}
