package app.network.changelog;

/**
 * An Exception thrown when a change log error occurs.
 */
public class ChangeLogException extends Exception {

	/**
	 * Carries only a message; no cause is chained.
	 */
	public ChangeLogException(String message) {
		super(message);
	}

}
