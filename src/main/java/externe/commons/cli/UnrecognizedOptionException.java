package externe.commons.cli;

/**
 * <code>UnrecognizedOptionException</code> is thrown when an option has not
 * been defined.
 */
public class UnrecognizedOptionException extends ParseException {
	/**
	 * Only a message is kept; no option or cause is attached here.
	 */
	public UnrecognizedOptionException(String message) {
		super(message);
	}
}
