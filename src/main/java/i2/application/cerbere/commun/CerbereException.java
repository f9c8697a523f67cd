/*
 * Root checked exception of the Cerbere API; the connection, entity and user exceptions extend it,
 * and each constructor passes straight to Exception.
 */
package i2.application.cerbere.commun;

/**
 * Erreur générique Cerbere.
 *
 */
public class CerbereException extends Exception {

	private static final long serialVersionUID = 1L;

	public CerbereException(String message) {
		super(message);
	}

	public CerbereException(Throwable throwable) {
		super(throwable);
	}

	public CerbereException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
