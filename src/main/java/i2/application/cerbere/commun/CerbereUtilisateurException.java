/*
 * Checked exception for user data errors, declared by Personne.getValeur and
 * Utilisateur.getCertificat; extends CerbereException.
 */
package i2.application.cerbere.commun;

/**
 * Exception levee lors d'un traitment sur un utilisateur.
 * 
 */
public class CerbereUtilisateurException extends CerbereException {

	private static final long serialVersionUID = 1L;

	public CerbereUtilisateurException(String message) {
		super(message);
	}

	public CerbereUtilisateurException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * Keeps both a readable message and the original cause, so the stack trace shows the
	 * underlying failure.
	 */
	public CerbereUtilisateurException(String message, Throwable throwable) {
		super(message, throwable);
	}

}
