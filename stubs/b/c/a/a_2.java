package b.c.a;

import b.c.a.d.b_2;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * Stand-in for the RootTools library (com.stericson.RootTools.RootTools, shrunk to b.c.a.a_2,
 * which here also serves as its Shell). The device this runs on has no root: the stand-in looks
 * for the su binary where Android keeps it, never asks su for access and never runs a command, so
 * the callers take their no-root branches.
 */
public class a_2 {
	static final String[] BIN_PATHS = { "/system/bin/", "/system/xbin/", "/sbin/",
			"/system/sbin/", "/vendor/bin/", "/su/bin/" };

	/** isRootAvailable: an su binary is present. */
	public static boolean c() {
		for (String path : BIN_PATHS) {
			if (new File(path + "su").exists()) {
				return true;
			}
		}
		return false;
	}

	/** isAccessGiven: su is never asked here, so access is never given. */
	public static boolean d() {
		return false;
	}

	/** exists(path). */
	public static boolean a(String path) {
		return new File(path).exists();
	}

	/** copyFile(source, destination, remountAsRw, preserveFileAttributes): needs root. */
	public static boolean a(String source, String destination, boolean remountAsRw,
			boolean preserveFileAttributes) throws IOException, TimeoutException,
			b.c.a.c.a_2 {
		if (!d()) {
			throw new b.c.a.c.a_2("Root access denied");
		}
		return false;
	}

	/** remount(path, mountType): needs root, so nothing is remounted. */
	public static boolean b(String path, String mountType) {
		return d();
	}

	/** getShell(root): a root shell cannot be opened without root access. */
	public static a_2 b(boolean root) {
		if (root && !d()) {
			throw new IllegalStateException("Root access denied");
		}
		return new a_2();
	}

	/** Shell.add(command): runs nothing, no command reaches a root shell here. */
	public b_2 a(b_2 command) {
		throw new IllegalStateException("Root access denied");
	}
}
