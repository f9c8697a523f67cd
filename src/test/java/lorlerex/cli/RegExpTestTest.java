/*
 * Runs the RegExpTest tool with an expression (-e) and a text (-t) and checks its one-line
 * verdict.
 */
package lorlerex.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RegExpTestTest {

    private static String regexp(String expression, String texte) throws Exception {
        return Sortie.capture(() -> RegExpTest.main(new String[] {"-e", expression, "-t", texte})).trim();
    }

    @Test
    public void compareLeTexteEntier() throws Exception {
        assertEquals("correspondance OK", regexp("a+", "aaa"));
        // "aab" starts with a match of a+ but is refused, so the whole text must match.
        assertEquals("PAS de correspondance", regexp("a+", "aab"));
    }

    @Test
    public void signaleUneExpressionIncorrecte() throws Exception {
        String sortie = regexp("a(", "aaa");
        // An invalid expression prints the pattern syntax error message after "=> ERREUR : ".
        assertTrue(sortie, sortie.startsWith("=> ERREUR : Unclosed group"));
    }
}
