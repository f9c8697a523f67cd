package lorlerex.noyau.annuaire;

import lorlerex.noyau.annuaire.ressources.ServiceRessource;
import lorlerex.util.CryptoUtils;
import lorlerex.util.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Directory user, identified by a lower-cased mail; attached to at most one entity.
 */
public class SysUtilisateur {

    // ------------------------------------------------------
    // ------------------- ATTRIBUTS ------------------------
    // ------------------------------------------------------

    /** civilite (M, Mme, Mlle, ...) */
    private String civilite;

    /** nom */
    private String nom;

    /** prenom */
    private String prenom;

    /** login de l'utilisateur */
    private String login;

    /** mot de passe */
    private String password;

    /** mail */
    private String mel;

    /** rattachement */
    private SysEntite entite;

    /** etat */
    private boolean actif;

    /** telephone */
    private String telFixe;

    /** mobile */
    private String telMobile;

    /** fax */
    private String telFax;

    /** matricule */
    private String matricule;

    /** adresse */
    private String adrRue;

    private String adrVille;

    private String adrCodepostal;

    private String adrPaysCode;

    private String adrPaysNom;

    /** l'enregistrement de l'utilisateur à été vérifié (messagerie manuelle) */
    private boolean verifie;

    /** numèro de bureau */
    private String bureau;

    /** champs personalisés */
    private Map<String, String> extensions;

    // ------------------------------------------------------
    // ------------------ CONSTRUCTEUR ----------------------
    // ------------------------------------------------------

    /**
     * Constructeur par défaut.
     */
    private SysUtilisateur() {
        extensions = new HashMap<String, String>();
        // Country defaults to "FR" with its label looked up immediately, as in SysEntite.
        setAdrPaysCode("FR");
    }

    /**
     * constructeur public avec le mail comme référence
     * 
     * @param mel
     *            adresse du compte mail
     */
    public SysUtilisateur(String mel) {
        this();
        setMel(mel);
        // New users start active.
        setActif(true);
    }

    // ------------------------------------------------------
    // ---------------- ATTRIBUTS PRIMAIRES -----------------
    // ------------------------------------------------------

    /**
     * retourne l'identifiant de l'utilisateur. C'est le MD5 du mel.
     * 
     * @return identifiant unique de l'enregistrement.
     */
    public String getId() {
        // Id is derived from the lower-cased mail, so changing the mail changes the id.
        return CryptoUtils.hashMD5(this.mel);
    }

    // ---------------- ATTRIBUTS D'AUTHENTIFICATION ---------------

    /**
     * retourne le login
     * 
     * @return login de l'utilisateur
     */
    public String getLogin() {
        return login;
    }

    /**
     * positionnement du login
     * 
     * @param login
     */
    public void setLogin(String login) {
        this.login = login;
    }

    /**
     * retourne le mail
     * 
     * @return mail de l'utilisateur
     */
    public String getMel() {
        return mel;
    }

    /**
     * positionnement du mail
     * 
     * @param mel
     */
    public void setMel(String mel) {
        // Lower-cased so mail lookups and the derived id do not depend on case; null throws
        // NullPointerException.
        this.mel = mel.toLowerCase();
    }

    // ---------------- ATTRIBUTS D'INFORMATION ---------------

    /**
     * retourne la civilité (M, Mme, M et Mme, ...)
     * 
     * @return civilité de l'utilisateur
     */
    public String getCivilite() {
        return civilite;
    }

    /**
     * positinonnement du libellé de la civilité
     * 
     * @param civilite
     */
    public void setCivilite(String civilite) {
        this.civilite = civilite;
    }

    /**
     * retourne le nom indivduel de l'utilisateur
     * 
     * @return nom individuel de l'utilisateur (hors service)
     */
    public String getNom() {
        return nom;
    }

    /**
     * positinonnement du nom individuel
     * 
     * @param nom
     */
    public void setNom(String nom) {
        this.nom = nom;
    }

    /**
     * retourne le mot de passe
     * 
     * @return mot de passe en claire ou chiffré
     */
    public String getPassword() {
        return password;
    }

    /**
     * Positionnement du mot de passe. Pas de vérification si chiffré ou non.
     * 
     * @param password
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * retourne le prenom de l'utilisateur
     * 
     * @return prenom de l'utilisateur (hors service)
     */
    public String getPrenom() {
        return prenom;
    }

    /**
     * positionnement du prenom de l'utilisateur
     * 
     * @param prenom
     */
    public void setPrenom(String prenom) {
        this.prenom = prenom;
    }

    // ---------------- ATTRIBUTS DE RATTACHEMENT ---------------

    public String getMatricule() {
        return matricule;
    }

    public void setMatricule(String matricule) {
        this.matricule = matricule;
    }

    public String getAdrCodepostal() {
        return adrCodepostal;
    }

    public void setAdrCodepostal(String adrCodepostal) {
        this.adrCodepostal = adrCodepostal;
    }

    public String getAdrRue() {
        return adrRue;
    }

    public void setAdrRue(String adrRue) {
        this.adrRue = adrRue;
    }

    public String getAdrVille() {
        return adrVille;
    }

    public void setAdrVille(String adrVille) {
        this.adrVille = adrVille;
    }

    public String getAdrPaysCode() {
        return adrPaysCode;
    }

    public String getAdrPaysNom() {
        return adrPaysNom;
    }

    /**
     * Code and label are set together; on IOException the label becomes "(inconnu)".
     */
    public void setAdrPaysCode(String code) {
        this.adrPaysCode = code;
        try {
            this.adrPaysNom = ServiceRessource.getInstance().getPaysLibelle(
                this.adrPaysCode);
        } catch (IOException e) {
            this.adrPaysNom = "(inconnu)";
        }
    }

    public String getTelFixe() {
        return telFixe;
    }

    public void setTelFixe(String telFixe) {
        this.telFixe = telFixe;
    }

    public String getTelMobile() {
        return telMobile;
    }

    public void setTelMobile(String telMobile) {
        this.telMobile = telMobile;
    }

    public String getTelFax() {
        return telFax;
    }

    public void setTelFax(String telFax) {
        this.telFax = telFax;
    }

    // ---------------- AUTRES ATTRIBUTS ---------------

    public boolean isActif() {
        return actif;
    }

    public void setActif(boolean actif) {
        this.actif = actif;
    }

    public boolean isVerifie() {
        return verifie;
    }

    public void setVerifie(boolean verifie) {
        this.verifie = verifie;
    }

    public String getBureau() {
        return bureau;
    }

    public void setBureau(String bureau) {
        this.bureau = bureau;
    }

    public void addExtension(String nom, String valeur) {
        this.extensions.put(nom, valeur);
    }

    public String getExtension(String nom) {
        // Absent or null values come back as "", never null, unlike SysEntite.getExtension.
        return (this.extensions.get(nom) == null ? "" : this.extensions.get(nom));
    }

    public Map<String, String> getExtensions() {
        // Live map; changes by the caller apply to this user.
        return this.extensions;
    }

    public Set<String> getExtensionsKeys() {
        return this.extensions.keySet();
    }

    public boolean isExtensionTrue(String nom) {
        return TextUtils.isTrue(this.extensions.get(nom));
    }

    // -------------- METHODES D'ACCES -------------------

    public SysEntite getEntite() {
        return entite;
    }

    public void setEntite(SysEntite service) {
        this.entite = service;
    }

    /**
     * removeUser finds the user by mail within the entity and clears this link.
     */
    public void detachFromService() {
        if (entite != null) {
            entite.removeUser(this);
        }
    }

    // ------------------------------------------------------
    // ----------------- METHODES UTILITAIRES ---------------
    // ------------------------------------------------------

    public String toString() {
        StringBuffer tos = new StringBuffer(this.mel).append("{");
        tos.append("civilite=").append(this.civilite).append(";");
        tos.append("nom=").append(this.nom).append(";");
        tos.append("prenom=").append(this.prenom).append(";");
        tos.append("login=").append(this.login).append(";");
        tos.append("mel=").append(this.mel).append(";");
        tos.append("matricule=").append(this.matricule).append(";");
        tos.append("tel=").append(this.telFixe).append(";");
        tos.append("mobile=").append(this.telMobile).append(";");
        tos.append("adr_rue=").append(this.adrRue).append(";");
        tos.append("adr_ville=").append(this.adrVille).append(";");
        tos.append("adr_codepostal=").append(this.adrCodepostal).append(";");
        tos.append("pays=").append(this.adrPaysCode).append(";");
        // The stored password value is masked, never written out.
        tos.append("passe=").append(this.password == null ? null : "****").append(";");
        tos.append("actif=").append(this.actif).append(";");
        tos.append("verifie=").append(this.verifie).append(";");
        tos.append("bureau=").append(this.bureau).append(";");
        // Extensions come out in hash order.
        Iterator<String> iter = this.extensions.keySet().iterator();
        String _name;
        tos.append("extensions{");
        while (iter.hasNext()) {
            _name = iter.next();
            tos.append(_name).append("=").append(this.extensions.get(_name))
                .append(";");
        }
        tos.append("}}");
        return tos.toString();
    }

}
