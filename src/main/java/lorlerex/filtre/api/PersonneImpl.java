/*
 * Holds a user's attributes as string pairs in one map whose keys are upper-case names, and
 * exposes them through fixed-key getters, a by-name lookup and a copy of the whole map. The
 * identifier lives both in its own field and under "ID" in the map. setIdentifiant and setValeurs
 * each write it there, so the field and the current map agree. The default-returning lookup feeds
 * toString, which prints a fixed set of keys and shows "-?-" for those absent.
 */
package lorlerex.filtre.api;

import i2.application.cerbere.commun.CerbereUtilisateurException;
import i2.application.cerbere.commun.Personne;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Persistable informations sur un utilisateur.
 * 
 */
public class PersonneImpl implements Personne, Serializable {
        private static final long serialVersionUID = 2;
        
        /**
         * Map key that isVerifie looks up each time it is called.
         */
        public static String VERIFIE = "VERIFIE";
        /**
         * Stays null until setIdentifiant runs, as after the no-argument constructor;
         * setIdentifiant rejects null or empty values.
         */
        protected String identifiant;

        /**
         * Keys are expected in upper case: the getters use fixed upper-case keys and getValeur
         * upper-cases its argument, while a map handed to setValeurs is kept with its keys as
         * given.
         */
        protected Map<String, String> valeurs = new HashMap<String, String>();

        public PersonneImpl() {
                super();
        }

        /**
         * Builds the person from an identifier and the caller's attribute map, which becomes this
         * object's map.
         */
        public PersonneImpl(String identifiant, Map<String, String> values) {
                this();
                this.setIdentifiant(identifiant);
                valeurs.put("ID", identifiant);
                // The identifier is already set here, so setValeurs writes "ID" into the caller's
                // map; the entry put on the line above went into the default map that this call
                // discards.
                this.setValeurs(values);
        }

        public void setIdentifiant(String identifiant) {
                if (identifiant == null || identifiant.length() == 0) {
                        throw new IllegalArgumentException("identifiant utilisateur absent");
                }
                this.identifiant = identifiant;
                valeurs.put("ID", identifiant);
        }

        public String getIdentifiant() {
                return this.identifiant;
        }

        public String getNom() {
                // Returns null when the key is absent, as do the other fixed-key getters below.
                return valeurs.get("NOM");
        }

        public String getPrenom() {
                return valeurs.get("PRENOM");
        }

        public String getMel() {
                return valeurs.get("MEL");
        }

        public boolean isVerifie() {
                // Only the exact string "1" counts as verified; null, "0" or "true" all give
                // false.
                return "1".equals(valeurs.get(VERIFIE));
        }

        public String getCivilite() {
                return valeurs.get("CIVILITE");
        }

        public String getMatricule() {
                return valeurs.get("MATRICULE");
        }

        public String getNumTelFixe() {
                // The fixed-line number is stored under "TEL", not under a TEL_FIXE key.
                return valeurs.get("TEL");
        }

        public String getNumTelMobile() {
                return valeurs.get("TEL_MOBILE");
        }

        public String getNumFax() {
                return valeurs.get("FAX");
        }

        public String getAdresseRue() {
                return valeurs.get("ADR_RUE");
        }

        public String getAdresseCodePostal() {
                return valeurs.get("ADR_CODEPOSTAL");
        }

        public String getAdresseVille() {
                return valeurs.get("ADR_VILLE");
        }

        public String getAdressePaysCode() {
                return valeurs.get("ADR_PAYS_CODE");
        }

        public String getAdressePaysNom() {
                return valeurs.get("ADR_PAYS_NOM");
        }

        public String getUnite() {
                return valeurs.get("UNITE");
        }

        public String getBureau() {
                return valeurs.get("BUREAU");
        }

        public String getLogin() {
                return valeurs.get("LOGIN");
        }

        /**
         * Upper-cases the name before looking it up, so "nom" finds the "NOM" entry. A key present
         * with a null value returns null; only an absent key or an empty name throws.
         */
        public String getValeur(String nom) throws CerbereUtilisateurException {
                if (nom == null || nom.length() == 0) {
                        throw new CerbereUtilisateurException("Nom de la propriété utilisateur absente.");
                }

                Set<String> keys = valeurs.keySet();
                if (keys.contains(nom.toUpperCase())) {
                        return valeurs.get(nom.toUpperCase());
                }
                throw new CerbereUtilisateurException("Propriété utilisateur inexistante : " + nom);
        }

        /**
         * Returns a fresh map, so callers can change it without touching this person's attributes.
         */
        public Map<String, String> getValeurs() {
                Map<String, String> copie = new HashMap<String, String>();
                for (String cle : valeurs.keySet()) {
                        copie.put(cle, valeurs.get(cle));
                }
                return copie;
        }
        
        /**
         * Turns the absent-key exception into the default; a key stored with a null value still
         * yields null, which toString then prints as "null".
         */
        protected String getValeur(String nom, String defaut) {
                try {
                        return getValeur(nom);
                } catch (CerbereUtilisateurException e) {
                        return defaut;
                }
        }

        /**
         * Keeps the caller's map itself rather than a copy, so later changes to that map are
         * visible through this object; an identifier already set is put back under "ID".
         */
        public void setValeurs(Map<String, String> valeurs) {
                if (valeurs == null) {
                        throw new IllegalArgumentException("valeurs utilisateur absentes");
                }
                this.valeurs = valeurs;
                if (identifiant != null) {
                        valeurs.put("ID", identifiant);
                }
        }

        /**
         * Upper-cases the name so the entry matches the lookup rules; a null value is stored as
         * is.
         */
        protected void addValeur(String name, String value) {
                if (name == null || name.length() == 0) {
                        throw new IllegalArgumentException("nom absent");
                }
                valeurs.put(name.toUpperCase(), value);
        }

        @Override
        public String toString() {
                // Produces text such as
                // "{civilite=-?-;nom=Dupont;...;verifie?=false;identifiant=u1}".
                // UtilisateurImpl.toString removes the final "}" to append its own fields, so the
                // output must keep ending with it.
                StringBuilder tos = new StringBuilder("{");
                tos.append("civilite=").append(getValeur("CIVILITE", "-?-")).append(";");
                tos.append("nom=").append(getValeur("NOM", "-?-")).append(";");
                tos.append("prenom=").append(getValeur("PRENOM", "-?-")).append(";");
                tos.append("matricule=").append(getValeur("MATRICULE", "-?-")).append(";");
                tos.append("mel=").append(getValeur("MEL", "-?-")).append(";");
                tos.append("tel=").append(getValeur("TEL", "-?-")).append(";");
                tos.append("mobile=").append(getValeur("TEL_MOBILE", "-?-")).append(";");
                tos.append("fax=").append(getValeur("FAX", "-?-")).append(";");

                tos.append("adr_rue=").append(getValeur("ADR_RUE", "-?-")).append(";");
                tos.append("adr_codepostal=").append(getValeur("ADR_CODEPOSTAL", "-?-")).append(";");
                tos.append("adr_ville=").append(getValeur("ADR_VILLE", "-?-")).append(";");
                tos.append("adr_paysCode=").append(getValeur("ADR_PAYS_CODE", "-?-")).append(";");
                tos.append("adr_paysNom=").append(getValeur("ADR_PAYS_NOM", "-?-")).append(";");
                tos.append("unite=").append(getValeur("UNITE", "-?-")).append(";");

                // These LDAP keys have no getter and appear only here.
                tos.append("organisation=").append(getValeur("LDAP_O", "-?-")).append(";");
                tos.append("entite=").append(getValeur("LDAP_OU", "-?-")).append(";");
                tos.append("dn=").append(getValeur("LDAP_DN", "-?-")).append(";");

                tos.append("verifie?=").append(isVerifie()).append(";");
                // Read from the field, not the map, so it prints "null" after the no-argument
                // constructor.
                tos.append("identifiant=").append(getIdentifiant());

                tos.append("}");
                return tos.toString();
        }
}
