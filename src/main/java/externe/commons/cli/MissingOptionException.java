package externe.commons.cli;

/**
 * <code>MissingOptionException</code> is thrown when a required option
 * has not been provided.
 */
public class MissingOptionException extends ParseException {
	/**
	 * Only a message is kept; no option or cause is attached here.
	 */
	public MissingOptionException(String message) {
		super(message);
	}
}
