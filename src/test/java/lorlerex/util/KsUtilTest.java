/*
 * Loads a JKS keystore from the test classpath and checks that KsUtil.findMailInX509 returns the
 * expected address for each of the two stored certificates.
 */
package lorlerex.util;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.Test;

public class KsUtilTest {

    @Test
    public void trouveLeMelDansLeNomAlternatifOuLeSujet() throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = getClass().getResourceAsStream("/certificats.jks")) {
            ks.load(in, "cerbere".toCharArray());
        }
        assertEquals("alice.martin@direction.example", KsUtil.findMailInX509((X509Certificate) ks.getCertificate("alice")));
        assertEquals("francois.leroy@societe.example", KsUtil.findMailInX509((X509Certificate) ks.getCertificate("francois")));
    }
}
