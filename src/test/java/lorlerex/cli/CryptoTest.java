/*
 * Runs the Crypto command-line tool with a method (-m), a text (-t) and -e to encode or -d to
 * decode, and checks its trimmed output.
 */
package lorlerex.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CryptoTest {

    private static String crypto(String... args) throws Exception {
        return Sortie.capture(() -> Crypto.main(args)).trim();
    }

    @Test
    public void hacheEnMD5() throws Exception {
        // The well-known MD5 test vector for "abc".
        assertEquals("900150983cd24fb0d6963f7d28e17f72", crypto("-m", "md5", "-t", "abc", "-e"));
    }

    @Test
    public void encodeEtDecodeEnBase64EtHexa() throws Exception {
        String texte = "élève à Noël";
        // Each reversible method must give back the accented text after encoding it and decoding
        // the result.
        for (String methode : new String[] {"base64", "hexa"}) {
            String code = crypto("-m", methode, "-t", texte, "-e");
            assertEquals(texte, crypto("-m", methode, "-t", code, "-d"));
        }
        // "é" is the two UTF-8 bytes C3 A9, hence "c3a9" in hex and "w6k=" in base64.
        assertEquals("c3a9", crypto("-m", "hexa", "-t", "é", "-e"));
        assertEquals("w6k=", crypto("-m", "base64", "-t", "é", "-e"));
    }

    @Test
    public void refuseLeDecodageMD5() throws Exception {
        // MD5 cannot be reversed: -d prints the usage text and ends with the reason.
        String sortie = crypto("-m", "md5", "-t", "abc", "-d");
        assertTrue(sortie, sortie.startsWith("usage: Crypto"));
        assertTrue(sortie, sortie.endsWith("option -d impossible en MD5"));
    }
}
