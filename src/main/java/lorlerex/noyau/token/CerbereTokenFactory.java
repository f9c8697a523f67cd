/*
 * Hands out CerbereToken instances that share one static signing key, either empty ones to fill in
 * and sign or ones parsed and verified from a token string. By default the key is 130 random bits
 * written in base 32, drawn once when the class loads, so tokens do not survive a restart unless
 * setKey supplies a fixed key.
 */
package lorlerex.noyau.token;

import java.math.BigInteger;
import java.security.SecureRandom;

public class CerbereTokenFactory {

    // clé de signature par défaut, tirée au hasard au démarrage
    private static String key = new BigInteger(130, new SecureRandom()).toString(32);
    
    //--------------------------------------------------------------------------
    public synchronized static void setKey(String key) {
        // Each token copies the key when created, so a new key affects only tokens built or
        // checked afterwards; tokens signed with the old key then fail verification.
        CerbereTokenFactory.key = key;
    }
    
    //--------------------------------------------------------------------------
    public static CerbereToken newCerbereToken() {
        CerbereToken ctoken = new CerbereToken();
        ctoken.setKey(key);
        return ctoken;
    }

    //--------------------------------------------------------------------------
    public static CerbereToken newCerbereToken(String token) throws CerbereTokenException {
        return new CerbereToken(token, key);
    }
}
