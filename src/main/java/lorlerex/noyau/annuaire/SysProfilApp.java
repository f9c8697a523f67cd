package lorlerex.noyau.annuaire;

/**
 * Profil déclaré par une application ; le nom est toujours gardé en majuscules.
 */
public class SysProfilApp {

    // ------------------------------------------------------
    // -------------------- ATTRIBUTS -----------------------
    // ------------------------------------------------------

    /** nom unique dans l'application */
    private String nom;

    /** description libre */
    private String description;

    // ------------------------------------------------------
    // ------------------ CONSTRUCTEUR ----------------------
    // ------------------------------------------------------

    /**
     * constructeur avec nom du profil
     * 
     * @param nom
     *            nom du profil
     */
    public SysProfilApp(String nom) {
        // Uppercased once here, so getNom always returns uppercase, as "gestion" becomes
        // "GESTION". A null name throws NullPointerException.
        this.nom = nom.toUpperCase();
    }

    // ------------------------------------------------------
    // -------------------- ACCESSEURS ----------------------
    // ------------------------------------------------------

    public String getNom() {
        return nom;
    }

    /**
     * Only the description can change. The name is fixed at construction.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    // ------------------------------------------------------
    // ----------------- METHODES UTILITAIRES ---------------
    // ------------------------------------------------------

    public String toString() {
        // Gives, for example, {nom=GESTION;description=null}. An unset description prints as
        // "null".
        StringBuffer tos = new StringBuffer("{");
        tos.append("nom=").append(this.nom).append(";");
        tos.append("description=").append(this.description).append("}");
        return tos.toString();
    }

}
