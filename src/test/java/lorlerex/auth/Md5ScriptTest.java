/*
 * Checks that the md5.js script served on the login page hashes text exactly as MD5PAJ.hex_md5
 * does on the server. The script is run under node with one console.log call added, and its output
 * is compared with the Java hash. Where node is missing, the test is skipped.
 */
package lorlerex.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import lorlerex.util.FileUtils;
import lorlerex.util.MD5PAJ;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Le script md5.js de la page de connexion, lancé avec node, rend les chiffres de MD5PAJ.hex_md5.
 */
public class Md5ScriptTest {

    /**
     * Writes the script to a temporary file and returns what node prints, with surrounding
     * whitespace removed.
     */
    private static String node(String script) throws Exception {
        File fichier = File.createTempFile("md5", ".js");
        fichier.deleteOnExit();
        Files.write(fichier.toPath(), script.getBytes(StandardCharsets.UTF_8));
        Process p;
        try {
            p = new ProcessBuilder("node", fichier.getPath()).redirectErrorStream(true).start();
        } catch (java.io.IOException e) {
            // The assumption fails and throws, so the test is reported as skipped; the return
            // below is never reached.
            assumeTrue("node absent", false);
            return null;
        }
        // stderr is merged into stdout, so a script error shows up in the compared value. The
        // output is read fully before waitFor, so node cannot block on a full pipe.
        String sortie = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        p.waitFor();
        return sortie;
    }

    @Test
    public void donneLesMemesChiffresQueLeServeur() throws Exception {
        String script = FileUtils.toString(getClass().getResourceAsStream("/lorlerex/auth/ressources/html/md5.js"));
        // The cases are text shaped like a challenge login, accented letters and the euro sign to
        // exercise UTF-8 bytes, and 200 characters, which span several 64-byte MD5 blocks.
        String[] textes = {"amartin*Soleil-42*1-1700000000000-3", "élève*Noël*ça-€", "x".repeat(200)};
        for (String texte : textes) {
            assertEquals(texte, MD5PAJ.hex_md5(texte), node(script + "\nconsole.log(hex_md5(\"" + texte + "\"));"));
        }
    }
}
