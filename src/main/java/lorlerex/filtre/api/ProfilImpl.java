/*
 * Holds one profile as a name, a scope and a restriction; the name is required and stored in upper
 * case, while the other two are free and may be null.
 */
package lorlerex.filtre.api;

import i2.application.cerbere.commun.Profil;

import java.io.Serializable;

/**
 * Persistable informations sur un profil (nom, portée et restriction).
 * 
 */
public class ProfilImpl implements Profil, Serializable, Cloneable {
        private static final long serialVersionUID = 1L;

        private String portee;
        private String restriction;
        private String nom;

        public ProfilImpl() {
                super();
        }

        public ProfilImpl(String nom, String portee, String restriction) {
                this();
                setNom(nom);
                setPortee(portee);
                setRestriction(restriction);
        }

        public String getPortee() {
                return this.portee;
        }

        public void setPortee(String portee) {
                this.portee = portee;
        }

        public String getRestriction() {
                return this.restriction;
        }

        public void setRestriction(String restriction) {
                this.restriction = restriction;
        }

        public String getNom() {
                return this.nom;
        }

        /**
         * Upper-cases on every set, so "admin" is stored as "ADMIN".
         */
        public void setNom(String nom) {
                if (nom == null) {
                        throw new IllegalArgumentException("nom absent");
                }
                this.nom = nom.toUpperCase();
        }
        
        @Override
        public ProfilImpl clone() {
                return new ProfilImpl(nom, portee, restriction);
        }
        
        @Override
        public String toString() {
                // new ProfilImpl("admin", "x", null) prints
                // "{Nom=ADMIN;Portee=x;Restriction=null}".
                StringBuilder tos = new StringBuilder("{");
                tos.append("Nom=").append(getNom()).append(";");
                tos.append("Portee=").append(getPortee()).append(";");
                tos.append("Restriction=").append(getRestriction());
                tos.append("}");
                return tos.toString();
        }

}
