package com.stericson.RootTools;

/**
 * Stand-in for the RootTools library (com.stericson.RootTools.RootTools, not served on Maven
 * Central). The device this runs on has no root and su is never asked, so nothing that needs a
 * root shell is done: deleteFileOrDirectory deletes nothing and answers false.
 */
public class RootTools {

	/** Deletes target (a path, wildcards allowed) in a root shell; needs root access. */
	public static boolean deleteFileOrDirectory(String target, boolean remountAsRw) {
		return false;
	}
}
