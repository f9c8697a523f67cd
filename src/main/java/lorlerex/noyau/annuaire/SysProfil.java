/*
 * Value object for a profile: a name always stored uppercase plus free-form scope and restriction
 * strings, printed by toString as {nom=...;portee=...;restriction=...}.
 */
package lorlerex.noyau.annuaire;

public class SysProfil {

    // ------------------------------------------------------
    // -------------------- ATTRIBUTS -----------------------
    // ------------------------------------------------------

    /** nom unique */
    private String nom;

    /** portée : service ou globale */
    private String portee;

    /** restriction */
    private String restriction;

    // ------------------------------------------------------
    // ------------------ CONSTRUCTEUR ----------------------
    // ------------------------------------------------------

    /**
     * Constructeur vide.
     */
    public SysProfil() {
        // Leaves all three fields null; the name is set only through setNom or the other
        // constructor.
        super();
    }

    /**
     * constructeur avec nom du profil
     * 
     * @param nom
     *            nom du profil
     */
    public SysProfil(String nom) {
        this();
        // A null name throws a NullPointerException here; setNom uppercases once more, which
        // changes nothing.
        setNom(nom.toUpperCase());
    }

    // ------------------------------------------------------
    // -------------------- ACCESSEURS ----------------------
    // ------------------------------------------------------

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        // Every stored name is uppercase, so "admin" becomes "ADMIN" and two names differing only
        // by case become equal.
        this.nom = nom.toUpperCase();
    }

    public String getRestriction() {
        return restriction;
    }

    public void setRestriction(String restriction) {
        this.restriction = restriction;
    }

    public String getPortee() {
        return portee;
    }

    public void setPortee(String service) {
        // The scope string is stored unchecked and may be null.
        this.portee = service;
    }

    // ------------------------------------------------------
    // ----------------- METHODES UTILITAIRES ---------------
    // ------------------------------------------------------

    public String toString() {
        StringBuffer tos = new StringBuffer("{");
        tos.append("nom=").append(this.nom).append(";");
        tos.append("portee=").append(this.portee).append(";");
        tos.append("restriction=").append(this.restriction).append("}");
        return tos.toString();
    }

}
