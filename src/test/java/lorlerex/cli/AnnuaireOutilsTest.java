/*
 * Runs the XMLValide, APITest and CerbereTest command-line tools against the example directory and
 * checks their captured standard output. XMLValide is fed copies of the file with one fragment
 * replaced. APITest and CerbereTest always get the example file and the "demo" application before
 * their own options.
 */
package lorlerex.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Les outils XMLValide, APITest et CerbereTest sur l'annuaire d'exemple.
 */
public class AnnuaireOutilsTest {

    /**
     * Relative path, so the tests must run from the project root.
     */
    static final String ANNUAIRE = "exemple/webapp/WEB-INF/cerbere-filtre-bouchon.xml";

    @Rule
    public TemporaryFolder dossier = new TemporaryFolder();

    /** Les options de l'outil, après l'annuaire d'exemple et l'application demo. */
    private static String[] arguments(String... options) {
        // Four slots for the fixed "-f file -a demo" prefix, then the test's own options copied
        // after them.
        String[] args = new String[options.length + 4];
        args[0] = "-f"; args[1] = ANNUAIRE; args[2] = "-a"; args[3] = "demo";
        System.arraycopy(options, 0, args, 4, options.length);
        return args;
    }

    private static String api(String... options) throws Exception {
        return Sortie.capture(() -> APITest.main(arguments(options)));
    }

    private static String cerbere(String... options) throws Exception {
        // trim drops the trailing newline, so exact equality checks work.
        return Sortie.capture(() -> CerbereTest.main(arguments(options))).trim();
    }

    private String valide(String remplace, String par) throws Exception {
        // Reads the example file and checks that the fragment is present, so a replacement can
        // never silently change nothing.
        String xml = new String(Files.readAllBytes(Paths.get(ANNUAIRE)), StandardCharsets.UTF_8);
        assertTrue(remplace, xml.contains(remplace));
        File copie = dossier.newFile();
        Files.write(copie.toPath(), xml.replace(remplace, par).getBytes(StandardCharsets.UTF_8));
        // The tool gets the copy's path; its output is compared without trailing whitespace.
        return Sortie.capture(() -> XMLValide.main(new String[] {"-f", copie.getPath()})).trim();
    }

    @Test
    public void xmlValideAccepteLExempleEtRefuseLesCopiesCassees() throws Exception {
        // Replacing a fragment with itself yields an unchanged copy, which must be valid.
        assertEquals("ficher VALIDE", valide("<annuaire>", "<annuaire>"));
        // Each pair breaks the file in one way: a user without a mel attribute, a SIREN with its
        // last digit changed, an unknown country code, and an extra element after bureau.
        String[][] cassures = {
            {"utilisateur mel=\"claire.roux@direction.example\"", "utilisateur"},
            {"SIREN=\"123456782\"", "SIREN=\"123456789\""},
            {"<pays>BE</pays>", "<pays>XY</pays>"},
            {"<bureau>B12</bureau>", "<bureau>B12</bureau><etage>2</etage>"},
        };
        for (String[] cassure : cassures) {
            String sortie = valide(cassure[0], cassure[1]);
            assertTrue(sortie, sortie.startsWith("fichier INVALIDE : "));
        }
    }

    @Test
    public void apiTestChercheEntitesEtPersonnes() throws Exception {
        // An entity is found by its path from the root and printed with its name and unit.
        assertTrue(api("-E", "/FR/DIRECTION/COMPTA").contains("{nom=COMPTA;unite=DIRECTION/COMPTA;}"));
        // A path without the leading slash and in lower case still finds the entity.
        assertTrue(api("-E", "direction/compta").contains("Entite trouvée"));
        assertTrue(api("-E", "/FR/AUCUNE").contains("Entite NON trouvée"));
        assertTrue(api("-S", "DIRECTION").contains("1 sous-entités trouvées sous : DIRECTION"));
        // Without -r, 4 persons are counted under DIRECTION; with -r the count grows to 5 and
        // includes denis.moreau.
        assertTrue(api("-P", "DIRECTION").contains("4 personne(s)"));
        String tous = api("-P", "DIRECTION", "-r");
        assertTrue(tous, tous.contains("5 personne(s)") && tous.contains("denis.moreau"));
        // eve.leger is never listed, even with -r.
        assertFalse("personne cachée", tous.contains("eve.leger"));
    }

    @Test
    public void apiTestChercheUtilisateurs() throws Exception {
        // A mixed-case mail finds the user, and the output shows the profile with its scope and
        // restriction.
        String alice = api("-U", "-m", "Alice.Martin@direction.example");
        assertTrue(alice, alice.contains("Utilisateur trouvé") && alice.contains("Nom=GESTION;Portee=DIRECTION;Restriction=dossiers-nord"));
        // A mail present in the directory but without access to "demo" is reported as unknown in
        // the application.
        assertTrue(api("-U", "-m", "claire.roux@direction.example").contains("Utilisateur inconnu dans l'application"));
        // The profile is given in lower case, and -q takes a /pattern/i regular expression. 2
        // persons match, and their authorisations are printed on a tab-indented line.
        String gestion = api("-U", "-e", "DIRECTION", "-r", "-p", "gestion", "-q", "/DOSSIERS-.*/i");
        assertTrue(gestion, gestion.contains("2 personne(s)") && gestion.contains("\tHabilitations : "));
        // -t picks the columns printed for each person.
        String tables = api("-U", "-p", "LECTEUR", "-t", "MEL,NOM");
        assertTrue(tables, tables.contains("4 personne(s)") && tables.contains("NOM=Leroy"));
        // An unknown column name is reported by name.
        assertTrue(api("-U", "-p", "LECTEUR", "-t", "MEL,AGE").contains("attribut inconnu : AGE"));
    }

    @Test
    public void cerbereTestControleLeMotDePasse() throws Exception {
        // Each case gives its own message: success, unknown login, disabled account, no access to
        // the application, and wrong password.
        assertEquals("utilisateur OK", cerbere("-u", "amartin", "-w", "Soleil-42"));
        assertEquals("utilisateur inconnu", cerbere("-u", "personne", "-w", "x"));
        assertEquals("compte désactivé", cerbere("-u", "bpetit", "-w", "Nuage-17"));
        assertEquals("pas d'acces dans l'application", cerbere("-u", "croux", "-w", "Pluie-23"));
        // Only the case of one letter differs from the right password, so the comparison is
        // case-sensitive.
        assertEquals("mauvais mot de passe", cerbere("-u", "amartin", "-w", "soleil-42"));
    }

    @Test
    public void cerbereTestListeLesProfilsEtLeCertificat() throws Exception {
        // -h lists the application, the user's profiles and the company entity.
        String fleroy = cerbere("-u", "fleroy", "-h");
        assertTrue(fleroy, fleroy.contains("Application : nom=demo") && fleroy.contains("{Nom=LECTEUR;Portee=EXEMPLE-SA;Restriction=dossiers-nord}"));
        assertTrue(fleroy, fleroy.contains("Entite : {Raison sociale=EXEMPLE-SA;"));
        // -k and -l give a keystore and an alias; the certificate subject then appears. A user
        // with no company shows "Entite : null".
        String alice = cerbere("-u", "amartin", "-h", "-k", "src/test/resources/certificats.jks", "-l", "cerbere");
        assertTrue(alice, alice.contains("certificat=CN=Alice Martin, O=Direction") && alice.contains("Entite : null"));
    }
}
