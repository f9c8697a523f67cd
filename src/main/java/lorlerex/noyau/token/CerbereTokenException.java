/*
 * Checked exception raised when a token is absent, malformed or carries a wrong signature; each
 * constructor simply forwards to CerbereException.
 */
package lorlerex.noyau.token;

import i2.application.cerbere.commun.CerbereException;

public class CerbereTokenException extends CerbereException {

    /**
     * Numero de serialisation
     */
    private static final long serialVersionUID = 1L;
    
    //--------------------------------------------------------------------------
    public CerbereTokenException(String message) {
        // Callers such as CerbereToken pass a short message naming which check failed.
        super(message);
    }

    //--------------------------------------------------------------------------
    public CerbereTokenException(Throwable t) {
        super(t);
    }

    //--------------------------------------------------------------------------
    public CerbereTokenException(String message, Throwable t) {
        super(message, t);
    }
}
