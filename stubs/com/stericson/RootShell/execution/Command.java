package com.stericson.RootShell.execution;

/**
 * Stand-in for RootTools' command class (com.stericson.RootShell.execution.Command): an id and the
 * shell command lines it holds. See com.stericson.RootTools.RootTools.
 */
public class Command {
	final int id;
	final String[] command;

	public Command(int id, String... command) {
		this.id = id;
		this.command = command;
	}
}
