/*
 * Checked exception for entity errors, declared by Entite.getValeur; it extends CerbereException,
 * so generic Cerbere handlers catch it too.
 */
package i2.application.cerbere.commun;

/**
 * Exception lie au traitment des entités.
 * 
 */
public class CerbereEntiteException extends CerbereException {

	private static final long serialVersionUID = 1L;

	public CerbereEntiteException(String message) {
		super(message);
	}

	public CerbereEntiteException(Throwable throwable) {
		super(throwable);
	}

	public CerbereEntiteException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
