package com.mivavan.rambooster.junkscanner;

/**
 * A folder found by the scanners; 1 marks a folder that belongs to an app, 0 a junk folder.
 */
public interface FolderItem {

	int typeOfFolder();

}
