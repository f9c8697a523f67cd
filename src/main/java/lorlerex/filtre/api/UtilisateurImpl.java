/*
 * Extends the person attributes with an authentication level, an SSO flag and a habilitation. It
 * reaches the user's certificate through CertStore, using the mail attribute as the key. When a
 * CerbereImpl has been attached with setCerbere, getHabilitation returns that object's
 * habilitation instead of the one stored by setHabilitations.
 */
package lorlerex.filtre.api;

import i2.application.cerbere.commun.CerbereUtilisateurException;
import i2.application.cerbere.commun.Habilitation;
import i2.application.cerbere.commun.Utilisateur;

import java.io.Serializable;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.Map;

/**
 * Persistable informations sur un utilisateur AC et ses habilitations. Utilise implicitement un {@link CertStore} pour
 * accéder aux attributs de son certificat.
 * 
 */
public class UtilisateurImpl extends PersonneImpl implements Utilisateur, Serializable {
        private static final long serialVersionUID = 2;
        
        private int auth;
        private boolean sso;
        private Habilitation habilitation;

        private CerbereImpl cimpl;

        public UtilisateurImpl() {
                super();
        }

        /**
         * Passes uid and values to PersonneImpl, so values becomes this user's attribute map and
         * gains an "ID" entry.
         */
        public UtilisateurImpl(String uid, int authNiveau, boolean sso, Map<String, String> values) {
                super(uid, values);
                this.setAuthNiveau(authNiveau);
                this.setSSO(sso);
        }

        public int getAuthNiveau() {
                return auth;
        }

        public void setAuthNiveau(int authNiveau) {
                auth = authNiveau;
        }

        public boolean isSSO() {
                return sso;
        }

        /**
         * Returns the value just stored.
         */
        public boolean setSSO(boolean sso) {
                this.sso = sso;
                return sso;
        }

        public Habilitation getHabilitation() {
                // An attached CerbereImpl takes precedence even when a habilitation was stored
                // locally.
                return cimpl == null ? habilitation : cimpl.getHabilitation();
        }

        public void setHabilitations(Habilitation hab) {
                habilitation = hab;
        }

        public void setCerbere(CerbereImpl cimpl) {
                this.cimpl = cimpl;
        }

        public X509Certificate getCertificat() throws CerbereUtilisateurException {
                try {
                        // Looks the certificate up by getMel(); with no "MEL" attribute the key
                        // passed is null.
                        return CertStore.getInstance().getX509(getMel());
                } catch (KeyStoreException e) {
                        // Only the message of the KeyStoreException is kept.
                        throw new CerbereUtilisateurException(e.getMessage());
                }
        }

        /**
         * Swallows any failure, including a CerbereUtilisateurException, and returns null, so
         * callers such as toString never see an exception.
         */
        public X509Certificate getCertificat2() {
                try {
                        return getCertificat();
                } catch (Exception e) {
                        // certificat indisponible
                }
                return null;

        }
        
        @Override
        public String toString() {
                StringBuffer tos = new StringBuffer(super.toString());
                // Replaces the parent's closing "}" with ";", turning "{...;identifiant=u1}" into
                // "{...;identifiant=u1;" before the user fields are added.
                tos.deleteCharAt(tos.length() - 1).append(";");
                tos.append("niveau=").append(getAuthNiveau()).append(";");
                tos.append("SSO=").append(isSSO()).append(";");
                // getCertificat2 is called twice when a certificate is found, so the store is
                // queried twice; "-" is printed when none is available.
                tos.append("certificat=").append(getCertificat2() != null ? getCertificat2().getSubjectDN() : "-");
                tos.append("}");
                return tos.toString();
        }

}
