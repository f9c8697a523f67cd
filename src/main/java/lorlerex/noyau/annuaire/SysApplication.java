/*
 * Holds one application's settings: a lowercased name, a free description, a single sign-on flag,
 * a required authentication level and an API authorisation value, along with its application
 * profiles keyed by each profile's own name. A new instance starts with level
 * Constantes.AUTH_FORM, single sign-on on and api at 0, and the setters change these afterwards.
 * toString renders name, flags, level, description and every profile.
 */
package lorlerex.noyau.annuaire;

import lorlerex.util.Constantes;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SysApplication {

    // ------------------------------------------------------
    // ------------------- ATTRIBUTS ------------------------
    // ------------------------------------------------------

    /** nom de l'application unique, signifiant */
    private String nom;

    /** description libre */
    private String description;

    /** authentification unique */
    private boolean sso;

    /** niveau d'authentification requis */
    private int niveau;

    /** authorisation d'utiliser l'application par l'API */
    private int api;

    /** ensemble des profils de l'application */
    private Map<String, SysProfilApp> profils;

    // ------------------------------------------------------
    // ------------------ CONSTRUCTEUR ----------------------
    // ------------------------------------------------------

    public SysApplication(String nom) {
        profils = new HashMap<String, SysProfilApp>();
        // setNom lowercases its argument, so a null name fails here with a NullPointerException,
        // and "Compta" is stored as "compta".
        setNom(nom);
        setNiveau(Constantes.AUTH_FORM);
        setSSO(true);
    }

    // ---------------- ATTRIBUTS D'INFORMATION ---------------

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    // ---------------- ATTRIBUTS D'AUTHENTIFICATION ---------------

    public int getNiveau() {
        return niveau;
    }

    public void setNiveau(int niveau) {
        this.niveau = niveau;
    }

    // ---------------- ATTRIBUTS D'AUTORISATION ---------------

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom.toLowerCase();
    }

    public int getAPIAuthorisation() {
        return api;
    }

    public void setAPIAuthorisation(int api) {
        this.api = api;
    }

    public boolean isSSO() {
        return sso;
    }

    public void setSSO(boolean sso) {
        this.sso = sso;
    }

    // ---------------- PROFILS APPLICATIFS ---------------

    public SysProfilApp getProfil(String nom) {
        // Exact, case-sensitive HashMap lookup on the key addProfil stored, which is whatever the
        // profile's getNom returned; returns null when no profile has that key.
        return profils.get(nom);
    }

    public Map<String, SysProfilApp> getProfils() {
        // Returns the live map, so changes made through it alter this application's profiles
        // directly.
        return profils;
    }

    public void addProfil(SysProfilApp profil) {
        // A second profile whose getNom value equals an existing key replaces the earlier one.
        profils.put(profil.getNom(), profil);
    }

    // ------------------------------------------------------
    // ----------------- METHODES UTILITAIRES ---------------
    // ------------------------------------------------------

    public String toString() {
        StringBuffer tos = new StringBuffer(this.nom).append("[");
        tos.append("sso=").append(this.sso).append(";");
        tos.append("authentification=").append(this.niveau)
                .append(";");
        tos.append("description=").append(this.description).append(";");
        // Profiles are listed in HashMap iteration order, which need not match the order they were
        // added.
        Iterator<String> iter = this.profils.keySet().iterator();
        tos.append("profils{");
        while (iter.hasNext()) {
            tos.append(getProfil(iter.next())).append(";");
        }
        tos.append("}]");
        return tos.toString();
    }
}
