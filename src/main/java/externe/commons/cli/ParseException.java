package externe.commons.cli;

/**
 * <code>ParseException</code> are thrown when there is a problem
 * encountered while parsing the command line tokens.
 */
public class ParseException extends Exception {
	/**
	 * Checked base type for every parse failure here; it carries a message only.
	 */
	public ParseException(String message) {
		super(message);
	}
}
