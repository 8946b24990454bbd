package com.stericson.RootShell.execution;

/**
 * Stand-in for RootTools' shell (com.stericson.RootShell.execution.Shell), as
 * com.stericson.RootTools.RootTools.getShell gives it: no command reaches a root shell here.
 */
public class Shell {

	/** Runs nothing: the device has no root. */
	public Command add(Command command) {
		// This stub throws on every command, unlike RootTools, which queues the command and
		// returns it.
		throw new IllegalStateException("Root access denied");
	}
}
