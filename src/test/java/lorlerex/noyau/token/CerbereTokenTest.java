/*
 * Issues tokens through CerbereTokenFactory and checks that reading them back accepts an untouched
 * token. Altered tokens and arbitrary text must instead be rejected with CerbereTokenException.
 * The signing key is static factory state set by setKey, so every token here is built and read
 * under whichever key was set last.
 */
package lorlerex.noyau.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import lorlerex.util.CryptoUtils;

import org.junit.Test;

public class CerbereTokenTest {

    private static String jeton(String cle) {
        CerbereTokenFactory.setKey(cle);
        CerbereToken token = CerbereTokenFactory.newCerbereToken();
        token.setUsermail("alice@societe.example");
        token.setAppname("appli");
        token.setAuthLevel(0);
        token.setAuthDate(1700000000000L);
        return token.createToken();
    }

    private static void refuse(String brut) {
        try {
            CerbereTokenFactory.newCerbereToken(brut);
            fail("jeton accepté : " + brut);
        } catch (CerbereTokenException e) {
            // attendu
        }
    }

    @Test
    public void accepteUnJetonEmis() throws Exception {
        CerbereToken lu = CerbereTokenFactory.newCerbereToken(jeton("cle-1"));
        assertEquals("alice@societe.example", lu.getUsermail());
        assertEquals("appli", lu.getAppname());
        assertEquals(1700000000000L, lu.getAuthDate());
    }

    @Test
    public void refuseUnJetonAltere() {
        // The token is the hex form of a caret-separated plain text whose last field is the
        // signature. Changing the mail or turning a ^0^ field into ^1^ must invalidate it.
        String clair = CryptoUtils.hexaDecode(jeton("cle-1"));
        refuse(CryptoUtils.hexaEncode(clair.replace("alice@", "bob@")));
        refuse(CryptoUtils.hexaEncode(clair.replace("^0^", "^1^")));
        String signature = clair.substring(clair.lastIndexOf('^') + 1);
        // Replaces the first character of the signature with a different one, whatever that
        // character was.
        char c = signature.charAt(0) == 'a' ? 'b' : 'a';
        refuse(CryptoUtils.hexaEncode(clair.substring(0, clair.lastIndexOf('^') + 1) + c + signature.substring(1)));
        String brut = jeton("cle-1");
        // Changing the key afterwards makes the earlier token fail.
        CerbereTokenFactory.setKey("cle-2");
        refuse(brut);
    }

    @Test
    public void refuseUnTexteQuelconque() {
        refuse("azertyuiopqsdfghjklm");
        refuse("abc");
        refuse("");
    }
}
