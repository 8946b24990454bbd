/*
 * Builds pm, rm and am-style command lines from package names, component names and paths, and
 * queues each on the root shell as a Command with id 0. The get method makes a new instance on
 * every call, and no state is shared between instances.
 */
package com.mivavan.rambooster.util;

import android.content.Context;

import com.stericson.RootShell.execution.Command;
import com.stericson.RootTools.RootTools;

/**
 * Package and file commands run in the root shell. Each throws when no root shell can be had.
 */
public class CmdUtil {
	private final Context mContext;

	public CmdUtil(Context context) {
		mContext = context;
	}

	public static CmdUtil get(Context context) {
		return new CmdUtil(context);
	}

	public void runRootCmd(String... cmd) {
		RootTools.getShell(true).add(new Command(0, cmd));
	}

	/**
	 * Removes recursively and by force; a wildcard in the path, such as the cache folder glob from
	 * clearCache, is expanded by the shell.
	 */
	public void rm(String path) {
		runRootCmd("rm -rf " + path);
	}

	public void pmUninstall(String pkg) {
		runRootCmd("pm uninstall " + pkg);
	}

	public void enable(String pkg) {
		runRootCmd("pm enable " + pkg);
	}

	public void disable(String pkg) {
		runRootCmd("pm disable " + pkg);
	}

	public void enable(String pkg, String cls) {
		runRootCmd("pm enable " + pkg + "/" + cls);
	}

	public void disable(String pkg, String cls) {
		runRootCmd("pm disable " + pkg + "/" + cls);
	}
}
