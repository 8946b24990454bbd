package b.c.a.c;

/**
 * Stand-in for RootTools' RootDeniedException (shrunk to b.c.a.c.a_2): root access was refused.
 * See b.c.a.a_2.
 */
public class a_2 extends Exception {
	public a_2(String message) {
		super(message);
	}
}
