/*
 * Exemple qui joue la part du serveur CAS : le serveur charge
 * i2.application.cerbere.bouchon.cas.GestionnaireAttributs comme source d'attributs, en fixe appName puis fichier
 * dans sa configuration de beans, puis appelle getPerson pour chaque utilisateur qui se connecte.
 *
 * Usage : java -cp "target/classes:target/lib/*" exemple/ExempleCas.java FICHIER APPLICATION MEL
 */
import i2.application.cerbere.bouchon.cas.GestionnaireAttributs;

import java.util.Map;
import java.util.TreeMap;

import org.jasig.services.persondir.IPersonAttributes;

public class ExempleCas {

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.out.println("usage : ExempleCas FICHIER APPLICATION MEL");
            return;
        }
        GestionnaireAttributs gestionnaire = new GestionnaireAttributs();
        // Same order as the CAS server uses: appName first, then fichier.
        gestionnaire.setAppName(args[1]);
        gestionnaire.setFichier(args[0]);

        IPersonAttributes personne = gestionnaire.getPerson(args[2]);
        // getPerson returns null for a user the file does not know.
        if (personne == null) {
            System.out.println("utilisateur inconnu : " + args[2]);
            return;
        }
        // Copied into a TreeMap so the attributes print sorted by name.
        for (Map.Entry<String, java.util.List<Object>> attribut : new TreeMap<>(personne.getAttributes()).entrySet()) {
            System.out.println(attribut.getKey() + " = " + attribut.getValue());
        }
    }
}
