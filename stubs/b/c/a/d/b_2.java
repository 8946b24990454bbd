package b.c.a.d;

/**
 * Stand-in for RootTools' command class (com.stericson.RootShell.execution.Command, shrunk to
 * b.c.a.d.b_2): an id and the shell command lines it holds. See b.c.a.a_2.
 */
public class b_2 {
	final int id;
	final String[] command;

	public b_2(int id, String... command) {
		this.id = id;
		this.command = command;
	}
}
