package com.belrolia.model;

/**
 * A row of the folder table: folder 1 is the home widget, folder 2 the notification.
 */
public class FolderModel {

	private int mIDFolder;
	private int mThemeCurrent;

	/**
	 * Arguments follow FolderTable.COLUMNS: IdFolder first, then ThemeCurrent.
	 */
	public FolderModel(int idFolder, int themeCurrent) {
		mIDFolder = idFolder;
		mThemeCurrent = themeCurrent;
	}

	public int getmIDFolder() {
		return mIDFolder;
	}

	public int getmThemeCurrent() {
		return mThemeCurrent;
	}
}
