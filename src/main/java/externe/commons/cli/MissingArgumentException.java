package externe.commons.cli;

/**
 * <code>MissingArgumentException</code> is thrown when a option is parsed which
 * has a required argument.
 */
public class MissingArgumentException extends ParseException {
	/**
	 * Only a message is kept; no option or cause is attached here.
	 */
	public MissingArgumentException(String message) {
		super(message);
	}
}
