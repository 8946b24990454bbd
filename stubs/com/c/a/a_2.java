package com.c.a;

import com.c.a.c.e;

import java.io.File;

/**
 * Stand-in for the RootTools library (com.stericson.RootTools.RootTools, shrunk to com.c.a.a_2,
 * which here also serves as its Shell). The device this runs on has no root: the stand-in looks
 * for the su and busybox binaries where Android keeps them, never asks su for access and never
 * runs a command, so the callers take their no-root branches.
 */
public class a_2 {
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

	/** isAccessGiven: su is never asked here, so access is never given. */
	public static boolean c() {
		return false;
	}

	/** isBusyboxAvailable. */
	public static boolean d() {
		return findBinary("busybox");
	}

	/** getShell(root): a root shell cannot be opened without root access. */
	public static a_2 b(boolean root) {
		if (root && !c()) {
			throw new IllegalStateException("Root access denied");
		}
		return new a_2();
	}

	/** Shell.add(command): runs nothing, no command reaches a root shell here. */
	public e a(e command) {
		throw new IllegalStateException("Root access denied");
	}
}
