/*
 * Wraps small entity and habilitation fragments in a fixed directory skeleton, parses the result
 * with XMLParser, and checks what the handler keeps and which documents it rejects. The skeleton
 * declares only the application appli, so a habilitation block for any other application fails.
 * The lire helper builds and parses the document. The refuse helper expects the parse to fail with
 * an IOException whose message contains the given fragment.
 */
package lorlerex.noyau.annuaire.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;

/**
 * Les refus du lecteur d'annuaire sur des documents pourtant conformes au schéma.
 */
public class XMLDirectoryHandlerTest {

    /**
     * The format arguments are the mail first, then the identifier.
     */
    private static final String USER = "<utilisateur mel=\"%s\" estActif=\"1\"><identifiant>%s</identifiant></utilisateur>";

    private static XMLParser lire(String entites, String habilitations) throws IOException {
        String xml = "<annuaire><application applicationId=\"appli\"><authentification>FORM</authentification></application>"
                + "<entites>" + entites + "</entites>" + habilitations + "</annuaire>";
        XMLParser parser = new XMLParser();
        parser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return parser;
    }

    private static void refuse(String entites, String habilitations, String message) {
        try {
            lire(entites, habilitations);
            fail("document accepté, attendu : " + message);
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void litUnDocumentCorrect() throws IOException {
        XMLParser parser = lire("<entite nom=\"S\" estUnService=\"1\" SIREN=\"123456782\"><adresse><pays>de</pays></adresse>"
                + String.format(USER, "Un@Exemple.example", "Un") + "</entite>",
                "<habilitations applicationId=\"APPLI\"><habilitation mel=\"un@exemple.example\"><profil nom=\"p\"/></habilitation></habilitations>");
        // Logins are keyed by the lowercased identifier and map to the lowercased mail.
        assertEquals("un@exemple.example", parser.getXMLHandler().getLogins().get("un"));
        // A lowercase country code is resolved to the French name of the country.
        assertEquals("Allemagne", parser.getXMLHandler().getServices().get("s").getAdrPaysNom());
        // Habilitations are keyed by the lowercased application id, and profile names come back
        // uppercased.
        assertEquals("P", parser.getXMLHandler().getHabilitations().get("appli").getProfils("un@exemple.example").get(0).getNom());
    }

    @Test
    public void garderLAdresseDuParentApresUneSousEntiteSansSchema() throws Exception {
        // lecture sans schéma, comme quand le parseur refuse la validation
        XMLDirectoryHandler handler = new XMLDirectoryHandler();
        // Sub-entity T closes before the address of S opens, so the handler must attach that
        // address to S and not to the entity opened last.
        String xml = "<annuaire><entites><entite nom=\"S\" estUnService=\"1\" SIREN=\"123456782\"><entite nom=\"T\"/>"
                + "<adresse><ville>Lyon</ville></adresse></entite></entites></annuaire>";
        // The handler is driven by a plain SAX parser with no schema, without going through
        // XMLParser.
        SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), handler);
        assertEquals("Lyon", handler.getServices().get("s").getAdrVille());
    }

    @Test
    public void refuseLesEntitesIncorrectes() {
        // This SIREN and the accepted one differ only in their last digit, and only the accepted
        // one passes the number check.
        refuse("<entite nom=\"S\" estUnService=\"1\" SIREN=\"123456789\"/>", "", "SIREN invalide : 123456789");
        // A SIREN is refused on an entity that is not declared as a service.
        refuse("<entite nom=\"S\" SIREN=\"123456782\"/>", "", "doit être déclarée comme service");
        // A service with no SIREN is refused an address, while a service with a SIREN and an
        // address is accepted above.
        refuse("<entite nom=\"S\" estUnService=\"1\"><adresse><ville>Lyon</ville></adresse></entite>", "", "ne peut avoir d'adresse postale");
        // Nesting is refused even with a non-service entity in between, and estUnService set to
        // oui counts as a service just as 1 does.
        refuse("<entite nom=\"S\" estUnService=\"1\"><entite nom=\"T\"><entite nom=\"U\" estUnService=\"oui\"/></entite></entite>", "",
                "Deux services ne peuvent être imbriqués");
        refuse("<entite nom=\"S\" estUnService=\"1\" SIREN=\"123456782\"><adresse><pays>ZZ</pays></adresse></entite>", "", "Code pays inconnu : ZZ");
    }

    @Test
    public void refuseLesUtilisateursEtHabilitationsIncorrects() {
        String deux = "<entite nom=\"S\" estUnService=\"1\">" + String.format(USER, "un@exemple.example", "un")
                + String.format(USER, "deux@exemple.example", "UN") + "</entite>";
        // Identifiers clash regardless of case.
        refuse(deux, "", "doublon d'identifiant [un]");
        String un = "<entite nom=\"S\" estUnService=\"1\">" + String.format(USER, "un@exemple.example", "un") + "</entite>";
        // A habilitation must name the mail of a declared user.
        refuse(un, "<habilitations applicationId=\"appli\"><habilitation mel=\"autre@exemple.example\"/></habilitations>",
                "utilisateur non trouvé [autre@exemple.example]");
        refuse(un, "<habilitations applicationId=\"autre\"/>", "application non trouvée [autre]");
    }
}
