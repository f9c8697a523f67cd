/*
 * Runs the core service against the sample directory file and checks several behaviours: password
 * checking with a challenge, issuing and checking tokens, and finding users by entity path,
 * profile and restriction. ServiceNoyau is a process-wide singleton, and init replaces the
 * instance that getInstance returns. For that reason the @Before method reloads the sample file
 * before every test, which discards the inline directory that one test installs. The mels helper
 * turns each lookup into a sorted, comma-joined list of address local parts, so results can be
 * compared as plain strings.
 */
package lorlerex.noyau;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import i2.application.cerbere.commun.CerbereException;
import i2.application.cerbere.commun.CerbereUtilisateurException;
import lorlerex.util.MD5PAJ;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

/**
 * Les règles du service noyau sur l'annuaire d'exemple.
 */
public class ServiceNoyauTest {

    private ServiceNoyau sn;

    @Before
    public void lireAnnuaire() throws Exception {
        ServiceNoyau.init("exemple/webapp/WEB-INF/cerbere-filtre-bouchon.xml");
        sn = ServiceNoyau.getInstance();
    }

    @SuppressWarnings("unchecked")
    private String mels(String entite, boolean recursif, String profil, String restriction) throws CerbereException {
        TreeSet<String> mels = new TreeSet<String>();
        for (Object ligne : sn.findUtilisateurAttributes("demo", entite, recursif, profil, restriction, "MEL")) {
            // Only the part before the @ is kept. The TreeSet sorts the values and drops
            // duplicates, and an empty result joins to the empty string.
            mels.add(((Map<String, String>) ligne).get("MEL").replaceAll("@.*", ""));
        }
        return String.join(",", mels);
    }

    @Test
    public void controleLeMotDePasseHacheAvecLeChallenge() {
        // The hashed text is the lowercased login, the password and the challenge joined by
        // asterisks. So the capitalised login below still matches, while a different or missing
        // challenge is refused.
        String hache = MD5PAJ.hex_md5("amartin*Soleil-42*1-5-0");
        assertEquals(1, sn.isAuthorized("demo", "AMartin", hache, "1-5-0"));
        assertEquals(-4, sn.isAuthorized("demo", "amartin", hache, "1-5-1"));
        assertEquals(-4, sn.isAuthorized("demo", "amartin", hache, null));
        assertEquals(1, sn.isAuthorized("demo", "amartin", null, null));
        assertEquals(-3, sn.isAuthorized("demo", "croux", null, null));
        // The text form of the directory record must not contain the clear password.
        assertFalse(ServiceAnnuaire.getInstance().findUtilisateurByMail("alice.martin@direction.example").toString().contains("Soleil-42"));
    }

    @Test
    public void refuseUnJetonEtLitUnProfilQueLAnnuaireNeCouvrePas() throws Exception {
        String jeton = sn.createToken("demo", "amartin", 0);
        assertTrue(sn.checkToken("demo", jeton));
        // A token is only valid for the application it was issued for.
        assertFalse(sn.checkToken("inconnue", jeton));
        // un annuaire sans alice, dont l'utilisateur n'a pas de service de rattachement
        String xml = "<annuaire><application applicationId=\"demo\"><authentification>FORM</authentification></application>"
                + "<entites><entite nom=\"HORS\"><utilisateur mel=\"hors@exemple.example\" estActif=\"oui\"><identifiant>hors</identifiant>"
                + "</utilisateur></entite></entites><habilitations applicationId=\"demo\"><habilitation mel=\"hors@exemple.example\">"
                + "<profil nom=\"LECTEUR\"/></habilitation></habilitations></annuaire>";
        ServiceNoyau.init(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        sn = ServiceNoyau.getInstance();
        // The check uses the directory loaded at call time, so a token for a user who is absent
        // from the new directory is refused.
        assertFalse(sn.checkToken("demo", jeton));
        // A profile declared without a unit, for a user with no attached service, reads back with
        // a null getPortee.
        assertNull(sn.findUtilisateurByMel("demo", "hors@exemple.example").getHabilitation().getTousProfils().get(0).getPortee());
    }

    @Test
    public void chercheParEntiteEtUnite() throws CerbereException {
        assertEquals("alice.martin,anonyme,bruno.petit", mels("/fr/direction", false, null, null));
        // Paths are compared without regard to case. A recursive search adds the members of
        // sub-entities, here the compta entity.
        assertEquals("alice.martin,anonyme,bruno.petit,denis.moreau", mels("/FR/DIRECTION", true, null, null));
        assertEquals("denis.moreau", mels("direction/compta", false, null, null));
        // A bare sub-entity name is not resolved on its own, even in a recursive search.
        assertEquals("", mels("compta", true, null, null));
        assertEquals("francois.leroy", mels("exemple-sa", false, null, null));
    }

    @Test
    public void chercheParProfilEtRestriction() throws CerbereException {
        assertEquals("alice.martin,denis.moreau", mels(null, false, "gestion", null));
        assertEquals("denis.moreau", mels(null, false, "GESTION", "DOSSIERS-SUD"));
        // A restriction written between slashes is a regular expression. It ignores case only when
        // the trailing i flag is present, while a plain value is compared without regard to case.
        assertEquals("alice.martin,denis.moreau", mels(null, false, "GESTION", "/DOSSIERS-.*/i"));
        assertEquals("", mels(null, false, "GESTION", "/DOSSIERS-.*/"));
        // The entity and profile criteria combine, so a user must pass both filters.
        assertEquals("francois.leroy", mels("exemple-sa", false, "lecteur", "/.*nord/"));
    }

    @Test
    public void refuseLesCriteresIncorrects() throws CerbereException {
        // Each row holds the entity, profile, restriction and attribute list, followed by the
        // fragment that the refusal message must contain.
        String[][] criteres = {
            {null, null, null, "MEL", "critères insuffisants : entite ou profil requis"},
            {"direction", null, "x", "MEL", "profil requis si restriction fournie"},
            {"direction", null, null, "MEL,AGE", "attribut inconnu : AGE"},
        };
        for (String[] c : criteres) {
            try {
                sn.findUtilisateurAttributes("demo", c[0], true, c[1], c[2], c[3]);
                fail(c[4]);
            } catch (CerbereUtilisateurException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(c[4]));
            }
        }
        // With a null attribute list, the lookup still returns one entry per matching user.
        List<Object> utilisateurs = sn.findUtilisateurAttributes("demo", "direction/compta", false, null, null, null);
        assertEquals(1, utilisateurs.size());
        Map<?, ?> ligne = (Map<?, ?>) sn.findUtilisateurAttributes("demo", "direction/compta", false, null, null, "MEL,ID").get(0);
        // The ID column holds the same identifier as the directory record.
        assertEquals(ServiceAnnuaire.getInstance().findUtilisateurByMail("denis.moreau@direction.example").getId(), ligne.get("ID"));
    }
}
