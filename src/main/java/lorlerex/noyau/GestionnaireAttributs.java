/*
 * Serves per-user attribute sets to the jasig person directory, built once from an XML directory
 * file. setFichier loads the file into the shared ServiceAnnuaire, then flattens every user and
 * their entity into a map from attribute name to a list of values. It also adds the user's
 * profiles for the configured application and installs the result as the stub DAO's backing map,
 * keyed by lower-cased mail. getPerson lower-cases its argument to match those keys. setAppName
 * must run before setFichier, because the name is read while the map is built.
 */
package lorlerex.noyau;

import lorlerex.noyau.annuaire.SysEntite;
import lorlerex.noyau.annuaire.SysProfil;
import lorlerex.noyau.annuaire.SysUtilisateur;
import lorlerex.util.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jasig.services.persondir.IPersonAttributes;
import org.jasig.services.persondir.support.ComplexStubPersonAttributeDao;

public class GestionnaireAttributs extends ComplexStubPersonAttributeDao {

        /**
         * Read only while the attributes are built; if it is null, findHabilitations throws when
         * it lower-cases it.
         */
        private String appName = null;

        public void setAppName(String appName) {
                this.appName = appName;
        }

        /**
         * Loads and converts the file at once; a later call rebuilds everything from the new file.
         */
        public void setFichier(String fichier) throws IOException {
                if (TextUtils.isEmpty(fichier)) {
                        throw new IllegalArgumentException("Nom de fichier absent, aucun attribut SAML ne sera retourné.");
                }

                initialisationAttributsPersonne(fichier);

        }

        private void initialisationAttributsPersonne(String fichier) throws IOException {
                // Replaces the process-wide ServiceAnnuaire instance, so every later getInstance
                // caller sees this file's data.
                ServiceAnnuaire.init(fichier);
                ServiceAnnuaire serviceAnnuaire = ServiceAnnuaire.getInstance();

                Map<String, SysUtilisateur> listeUtilisateursAnnuaire = serviceAnnuaire.getUtilisateurs();

                // The outer key is the lower-cased mail and the inner key an attribute name such
                // as "UTILISATEUR.NOM"; each value is the list built by attrListe.
                Map<String, Map<String, List<Object>>> listeUtilisateursCAS = new HashMap<String, Map<String, List<Object>>>();

                for (String mail : listeUtilisateursAnnuaire.keySet()) {
                        SysUtilisateur utilisateurCerbere = listeUtilisateursAnnuaire.get(mail);
                        SysEntite entiteCerbere = utilisateurCerbere.getEntite();

                        Map<String, List<Object>> utilisateurCAS = new HashMap<String, List<Object>>();

                        utilisateurCAS.put("UTILISATEUR.ID", attrListe(utilisateurCerbere.getId()));
                        utilisateurCAS.put("UTILISATEUR.MEL", attrListe(utilisateurCerbere.getMel()));
                        utilisateurCAS.put("UTILISATEUR.CIVILITE", attrListe(utilisateurCerbere.getCivilite()));
                        utilisateurCAS.put("UTILISATEUR.PRENOM", attrListe(utilisateurCerbere.getPrenom()));
                        utilisateurCAS.put("UTILISATEUR.NOM", attrListe(utilisateurCerbere.getNom()));
                        utilisateurCAS.put("UTILISATEUR.MATRICULE", attrListe(utilisateurCerbere.getMatricule()));
                        utilisateurCAS.put("UTILISATEUR.ADR_RUE", attrListe(utilisateurCerbere.getAdrRue()));
                        utilisateurCAS.put("UTILISATEUR.ADR_CODEPOSTAL", attrListe(utilisateurCerbere.getAdrCodepostal()));
                        utilisateurCAS.put("UTILISATEUR.ADR_VILLE", attrListe(utilisateurCerbere.getAdrVille()));
                        utilisateurCAS.put("UTILISATEUR.ADR_PAYS_CODE", attrListe(utilisateurCerbere.getAdrPaysCode()));
                        utilisateurCAS.put("UTILISATEUR.ADR_PAYS_NOM", attrListe(utilisateurCerbere.getAdrPaysNom()));
                        utilisateurCAS.put("UTILISATEUR.TEL_FIXE", attrListe(utilisateurCerbere.getTelFixe()));
                        utilisateurCAS.put("UTILISATEUR.TEL_MOBILE", attrListe(utilisateurCerbere.getTelMobile()));
                        utilisateurCAS.put("UTILISATEUR.FAX", attrListe(utilisateurCerbere.getTelFax()));
                        utilisateurCAS.put("UTILISATEUR.EST_VERIFIE", attrListe(utilisateurCerbere.isVerifie()));
                        // attrListe drops only null, so this attribute carries one empty-string
                        // value rather than none.
                        utilisateurCAS.put("UTILISATEUR.CERTIFICAT", attrListe(""));
                        // Comes from the entity, not the user, and so duplicates ENTITE.UNITE.
                        utilisateurCAS.put("UTILISATEUR.UNITE", attrListe(entiteCerbere.getUnitName()));
                        utilisateurCAS.put("UTILISATEUR.BUREAU", attrListe(utilisateurCerbere.getBureau()));

                        utilisateurCAS.put("ENTITE.NOM", attrListe(entiteCerbere.getLocalName()));
                        utilisateurCAS.put("ENTITE.UNITE", attrListe(entiteCerbere.getUnitName()));
                        // The ENTREPRISE attributes exist only when the entity has a non-empty
                        // SIREN; the company name reuses the entity's local name.
                        if (entiteCerbere.getSIREN() != null && entiteCerbere.getSIREN().length() > 0) {
                                utilisateurCAS.put("ENTREPRISE.SIREN", attrListe(entiteCerbere.getSIREN()));
                                utilisateurCAS.put("ENTREPRISE.RAISON_SOCIALE", attrListe(entiteCerbere.getLocalName()));
                                utilisateurCAS.put("ENTREPRISE.ADR_RUE", attrListe(entiteCerbere.getAdrRue()));
                                utilisateurCAS.put("ENTREPRISE.ADR_CODEPOSTAL", attrListe(entiteCerbere.getAdrCodepostal()));
                                utilisateurCAS.put("ENTREPRISE.ADR_VILLE", attrListe(entiteCerbere.getAdrVille()));
                                utilisateurCAS.put("ENTREPRISE.ADR_PAYS_CODE", attrListe(entiteCerbere.getAdrPaysCode()));
                                utilisateurCAS.put("ENTREPRISE.ADR_PAYS_NOM", attrListe(entiteCerbere.getAdrPaysNom()));
                        }

                        utilisateurCAS.put("APPLICATION.NOM", attrListe(appName));
                        // Both values are fixed at the string "0" for every user.
                        utilisateurCAS.put("APPLICATION.EST_SSO", attrListe("0"));
                        utilisateurCAS.put("APPLICATION.NIVEAU_AUTHENTIFICATION", attrListe("0"));

                        // Unlike the other attributes, this list may hold several values, one per
                        // profile.
                        List<Object> listeHabilitations = new ArrayList<Object>();

                        // Initialisation des habilitations
                        List<SysProfil> profilsUtilCourantAnnuaire = serviceAnnuaire.findHabilitations(mail, appName);
                        // With no habilitations for this application the attribute is left out
                        // entirely; an empty profile list still puts an empty list.
                        if (profilsUtilCourantAnnuaire != null) {
                                for (SysProfil profilCerbere : profilsUtilCourantAnnuaire) {
                                        String nomProfil = profilCerbere.getNom();
                                        String portee = TextUtils.nonNul(profilCerbere.getPortee());
                                        String restriction = TextUtils.nonVide(profilCerbere.getRestriction(), "none");

                                        // A profile ADMIN with scope P and restriction R gives
                                        // "PROFIL=ADMIN;P;R"; "none" is passed as the fallback for
                                        // the restriction.
                                        listeHabilitations.add("PROFIL=" + nomProfil + ";" + portee + ";" + restriction);
                                }
                                utilisateurCAS.put("AUTORISATION.PROFILS", listeHabilitations);
                        }

                        // Mails that differ only in case map to the same key, so the user iterated
                        // later replaces the earlier one.
                        listeUtilisateursCAS.put(utilisateurCerbere.getMel().toLowerCase(), utilisateurCAS);
                }

                // Replaces whatever data the stub DAO held before.
                setBackingMap(listeUtilisateursCAS);
        }

        @Override
        public IPersonAttributes getPerson(String uid) {
                if (uid != null) {
                        uid = uid.toLowerCase();
                }
                return super.getPerson(uid);
        }

        /**
         * Wraps one value in a list: null gives an empty list, and anything else gives a
         * one-element list.
         */
        private List<Object> attrListe(Object attribut) {
                List<Object> valeursAttributs = new ArrayList<Object>();
                if (attribut != null) {
                        valeursAttributs = new ArrayList<Object>();
                        valeursAttributs.add(attribut);
                }

                return valeursAttributs;
        }

}
