package externe.commons.cli;

/**
 * <code>AlreadySelectedException</code> is thrown when more than one
 * option in an option group has been provided.
 */
public class AlreadySelectedException extends ParseException {
	/**
	 * Only a message is kept; callers may catch it as a ParseException.
	 */
	public AlreadySelectedException(String message) {
		super(message);
	}
}
