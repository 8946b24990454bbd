package com.mivavan.rambooster.util;

import com.stericson.RootTools.RootTools;

/**
 * Whether the app has root access, asked of the root shell once and kept until reset().
 */
public class RootUtil {
	/**
	 * Null means nothing has been asked since start or since the last reset().
	 */
	private static Boolean sAccessGiven;

	public static void reset() {
		sAccessGiven = null;
	}

	/**
	 * Asks the root shell (it may block while su answers), and keeps the answer.
	 */
	public static boolean checkRoot() {
		boolean given = false;
		try {
			given = RootTools.isAccessGiven();
		} catch (Throwable t) {
		}
		sAccessGiven = given;
		return given;
	}

	/**
	 * The kept answer of the last checkRoot(); false when none was asked since reset().
	 */
	public static boolean getCacheAccessGiven() {
		return sAccessGiven != null && sAccessGiven;
	}
}
