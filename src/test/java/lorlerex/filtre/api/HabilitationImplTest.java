/*
 * Checks that HabilitationImpl.hasProfil treats a null unit or restriction as matching anything,
 * ignores case in names, and rejects any non-null criterion that differs from the stored profile.
 */
package lorlerex.filtre.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HabilitationImplTest {

    @Test
    public void unCritereNulAccepteToutesLesValeurs() {
        HabilitationImpl hab = new HabilitationImpl();
        hab.addProfil(new ProfilImpl("GESTION", "DIRECTION", "dossiers-nord"));
        assertTrue(hab.hasProfil("gestion", null, null));
        assertTrue(hab.hasProfil("GESTION", "direction", null));
        assertTrue(hab.hasProfil("GESTION", null, "DOSSIERS-NORD"));
        assertFalse(hab.hasProfil("GESTION", "COMPTA", null));
        assertFalse(hab.hasProfil("GESTION", null, "dossiers-sud"));
        assertFalse(hab.hasProfil("LECTEUR", null, null));
    }
}
