package com.mivavan.rambooster.util;

import android.app.ActivityManager;

import com.mivavan.rambooster.process.ProcessInfo;

/**
 * Stops one process: with root through the shell (force-stop of its package), without root
 * through ActivityManager.killBackgroundProcesses for each of its packages.
 */
public class ProcessUtil {

	public static void kill(ActivityManager am, ActivityManager.RunningAppProcessInfo proc,
			CmdUtil cmd, boolean root) {
		String[] pkgs = proc.pkgList;
		if (pkgs == null || pkgs.length == 0) {
			// With no package list, the name before any ':' is taken as the package. For example,
			// "com.example.app:remote" becomes "com.example.app".
			pkgs = new String[] { proc.processName.split(":")[0] };
		}
		for (String pkg : pkgs) {
			kill(am, pkg, cmd, root);
		}
	}

	public static void kill(ActivityManager am, ProcessInfo proc, CmdUtil cmd, boolean root) {
		kill(am, proc.getFirstPackage(), cmd, root);
	}

	private static void kill(ActivityManager am, String pkg, CmdUtil cmd, boolean root) {
		if (root) {
			// Force-stop ends every process of the package, including foreground ones.
			cmd.runRootCmd("am force-stop " + pkg);
		} else {
			// This needs the KILL_BACKGROUND_PROCESSES permission and leaves foreground processes
			// running.
			am.killBackgroundProcesses(pkg);
		}
	}
}
