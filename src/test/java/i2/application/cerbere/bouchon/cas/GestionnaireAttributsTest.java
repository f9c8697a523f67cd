/*
 * Checks the attributes the CAS attribute source publishes from the example directory for the
 * "demo" application. The source is set up in the same order as the server uses, then queried by
 * mail address.
 */
package i2.application.cerbere.bouchon.cas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * La source d'attributs réglée comme le fait le serveur CAS : appName, puis fichier, puis getPerson.
 */
public class GestionnaireAttributsTest {

    @Test
    public void publieLesAttributsDesUtilisateursConnus() throws Exception {
        // The setters are called in the server's order, appName before fichier, so that the file
        // is read with the application name already known.
        GestionnaireAttributs gestionnaire = new GestionnaireAttributs();
        gestionnaire.setAppName("demo");
        gestionnaire.setFichier("exemple/webapp/WEB-INF/cerbere-filtre-bouchon.xml");

        // The mail is looked up with mixed case, yet UTILISATEUR.MEL comes back in lower case, so
        // the lookup ignores case.
        Map<String, List<Object>> alice = gestionnaire.getPerson("Alice.Martin@DIRECTION.example").getAttributes();
        assertEquals(Arrays.asList("alice.martin@direction.example"), alice.get("UTILISATEUR.MEL"));
        // APPLICATION.NOM holds the name passed to setAppName.
        assertEquals(Arrays.asList("DIRECTION"), alice.get("ENTITE.UNITE"));
        assertEquals(Arrays.asList("demo"), alice.get("APPLICATION.NOM"));
        // Each profile is one value shaped "PROFIL=name;scope;restriction". The second one has an
        // empty scope and "none" as restriction.
        assertTrue(alice.get("AUTORISATION.PROFILS").containsAll(Arrays.asList("PROFIL=GESTION;DIRECTION;dossiers-nord", "PROFIL=LECTEUR;;none")));
        // A user with no company gets no ENTREPRISE.* keys; one with a company gets them, as the
        // next lines show.
        assertFalse(alice.containsKey("ENTREPRISE.SIREN"));

        Map<String, List<Object>> francois = gestionnaire.getPerson("francois.leroy@societe.example").getAttributes();
        assertEquals(Arrays.asList("123456782"), francois.get("ENTREPRISE.SIREN"));
        assertEquals(Arrays.asList("Paris"), francois.get("ENTREPRISE.ADR_VILLE"));

        // A known user with no profile in the application still gets a person, only without the
        // AUTORISATION.PROFILS key.
        assertFalse(gestionnaire.getPerson("claire.roux@direction.example").getAttributes().containsKey("AUTORISATION.PROFILS"));
        // An address missing from the directory gives null rather than an empty person.
        assertNull(gestionnaire.getPerson("inconnu@direction.example"));
    }
}
