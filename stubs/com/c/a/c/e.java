package com.c.a.c;

/**
 * Stand-in for RootTools' command class (com.stericson.RootShell.execution.Command, shrunk to
 * com.c.a.c.e): an id and the shell command lines it holds. See com.c.a.a_2.
 */
public class e {
	final int id;
	final String[] command;

	public e(int id, String... command) {
		this.id = id;
		this.command = command;
	}
}
