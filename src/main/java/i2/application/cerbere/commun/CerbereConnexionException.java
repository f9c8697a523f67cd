/*
 * Checked exception for connection failures, declared by Cerbere's creation, re-authentication and
 * logoff methods; a handler for CerbereException also catches it.
 */
package i2.application.cerbere.commun;

/**
 * Exception liée à la connexion à Cerbere.
 * 
 */
public class CerbereConnexionException extends CerbereException {

	private static final long serialVersionUID = 1L;

	public CerbereConnexionException(String message) {
		super(message);
	}

	/**
	 * Without an explicit message, Exception derives it from the cause's toString, or leaves it
	 * null when the cause is null.
	 */
	public CerbereConnexionException(Throwable throwable) {
		super(throwable);
	}

	public CerbereConnexionException(String message, Throwable throwable) {
		super(message, throwable);
	}

}
