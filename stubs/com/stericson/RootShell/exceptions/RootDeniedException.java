package com.stericson.RootShell.exceptions;

/**
 * Stand-in for RootTools' RootDeniedException (com.stericson.RootShell.exceptions): root access
 * was refused. See com.stericson.RootTools.RootTools.
 */
public class RootDeniedException extends Exception {
	public RootDeniedException(String message) {
		super(message);
	}
}
