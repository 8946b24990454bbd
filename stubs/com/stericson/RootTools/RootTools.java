package com.stericson.RootTools;

import com.stericson.RootShell.exceptions.RootDeniedException;
import com.stericson.RootShell.execution.Shell;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * Stand-in for the RootTools library (com.stericson.RootTools.RootTools, not served on Maven
 * Central). The device this runs on has no root: the stand-in looks for the su and busybox
 * binaries where Android keeps them, never asks su for access and never runs a command, so the
 * callers take their no-root branches; deleteFileOrDirectory deletes nothing and answers false.
 */
public class RootTools {
	static final String[] BIN_PATHS = { "/system/bin/", "/system/xbin/", "/sbin/",
			"/system/sbin/", "/vendor/bin/", "/su/bin/" };

	static boolean findBinary(String name) {
		for (String path : BIN_PATHS) {
			if (new File(path + name).exists()) {
				return true;
			}
		}
		return false;
	}

	/** An su binary is present. */
	public static boolean isRootAvailable() {
		return findBinary("su");
	}

	/** su is never asked here, so access is never given. */
	public static boolean isAccessGiven() {
		return false;
	}

	public static boolean isBusyboxAvailable() {
		return findBinary("busybox");
	}

	public static boolean exists(String path) {
		return new File(path).exists();
	}

	/** Copies source to destination in a root shell; needs root access. */
	public static boolean copyFile(String source, String destination, boolean remountAsRw,
			boolean preserveFileAttributes) throws IOException, TimeoutException,
			RootDeniedException {
		if (!isAccessGiven()) {
			throw new RootDeniedException("Root access denied");
		}
		return false;
	}

	/** Needs root, so nothing is remounted. */
	public static boolean remount(String path, String mountType) {
		return isAccessGiven();
	}

	/** A root shell cannot be opened without root access. */
	public static Shell getShell(boolean root) {
		if (root && !isAccessGiven()) {
			// This stub throws IllegalStateException when root is refused; RootTools.getShell
			// throws RootDeniedException instead.
			throw new IllegalStateException("Root access denied");
		}
		return new Shell();
	}

	/** Deletes target (a path, wildcards allowed) in a root shell; needs root access. */
	public static boolean deleteFileOrDirectory(String target, boolean remountAsRw) {
		return false;
	}
}
