package externe.commons.cli;

import org.apache.commons.cli.Options;
import org.apache.commons.cli.Parser;

/**
 * Parser that does no flattening: the arguments are passed on unchanged.
 */
public class BasicParser extends Parser {
	/**
     * Returns the arguments as they are.
     *
     * @param options The method's Options
     * @param arguments The line arguments
     * @param stopAtNonOption not used
     * @return the <code>arguments</code> array, unchanged
     */
	@Override
	protected String[] flatten(Options options, String[] arguments,
			boolean stopAtNonOption) {
		// Returns the same array instance, so later changes to it also change the caller's array.
		return arguments;
	}
}
