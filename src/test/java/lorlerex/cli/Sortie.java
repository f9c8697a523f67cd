/*
 * Runs a command-line tool's main method while standard output points to a buffer, and returns
 * what it printed.
 */
package lorlerex.cli;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * Capture de la sortie standard d'un outil en ligne de commande.
 */
public class Sortie {

    public interface Action {
        void lancer() throws Exception;
    }

    public static String capture(Action action) throws Exception {
        PrintStream origine = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush is on and the encoding is UTF-8, so every line reaches the buffer as UTF-8
        // bytes.
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            action.lancer();
        } finally {
            // Restored in finally, so a failing tool does not leave later tests printing into the
            // buffer.
            System.setOut(origine);
        }
        // Decoded with the same charset used to write it.
        return buf.toString(StandardCharsets.UTF_8.name());
    }
}
