/*
 * Keeps, for one lowercased application name, the list of SysProfil granted to each user mail.
 * Each method that reads or writes the map is synchronized on the instance, so profiles can be
 * added and read from several threads. The lists stored by setProfils or returned by getProfils
 * are shared references rather than copies, and the lock covers only calls made on this object.
 */
package lorlerex.noyau.annuaire;

import lorlerex.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SysHabilitations {

    // ------------------------------------------------------
    // ------------------- ATTRIBUTS ------------------------
    // ------------------------------------------------------

    private Map<String, List<SysProfil>> habilitations;

    private String application;

    private static Logger logger = Logger.getLogger(SysHabilitations.class);

    // ------------------------------------------------------
    // ------------------ CONSTRUCTEUR ----------------------
    // ------------------------------------------------------


    /**
     * Constructeur avec nom de l'application
     * 
     * @param application
     *            nom de l'application locale.
     */
    public SysHabilitations(String application) {
        // A null application name fails here with a NullPointerException.
        this.application = application.toLowerCase();
        this.habilitations = new HashMap<String, List<SysProfil>>();
    }

    // ------------------------------------------------------
    // ----------------- ATTRIBUTS D'ACCES --------------
    // ------------------------------------------------------

    public String getApplication() {
        return application;
    }

    // ------------------------------------------------------
    // ----------------- GESTION DES PROFILS --------------
    // ------------------------------------------------------

    public synchronized void addProfil(String mel, SysProfil profil) {
        // The guard skips building the log message when dev logging is off.
        if (logger.isDevEnabled())
            logger.dev("ajout profil [" + profil.getNom() + "] pour [" + mel + "]");
        // Mail keys are used exactly as given, with no case folding, so "A@x" and "a@x" are
        // separate entries.
        List<SysProfil> droits = this.habilitations.get(mel);
        // The list is created on a mail's first profile, and adding the same profile twice keeps
        // both entries.
        if (droits == null) {
            droits = new ArrayList<SysProfil>();
            this.habilitations.put(mel, droits);
        }
        droits.add(profil);
    }

    public synchronized void setProfils(String mel, List<SysProfil> profils) {
        // Replaces any existing list for that mail and keeps the caller's list reference itself.
        this.habilitations.put(mel, profils);
    }

    /**
     * Returns the live list or null if the mail is unknown.
     */
    public synchronized List<SysProfil> getProfils(String mel) {
        return this.habilitations.get(mel);
    }

    public synchronized String[] getUtilisateurs() {
        List<String> mels = new ArrayList<String>();
        Iterator<String> iter = this.habilitations.keySet().iterator();
        while (iter.hasNext()) {
            mels.add(iter.next());
        }
        // Returns null rather than an empty array when no mail is registered.
        return (mels.size() != 0 ? mels.toArray(new String[mels.size()])
                : null);
    }

    // ------------------------------------------------------
    // ----------------- METHODES UTILITAIRES ---------------
    // ------------------------------------------------------

    public synchronized String toString() {
        StringBuffer tos = new StringBuffer(this.application).append("{");
        Iterator<String> iter = this.habilitations.keySet().iterator();
        String mel;
        while (iter.hasNext()) {
            mel = iter.next();
            // getProfils re-enters the lock this synchronized method already holds.
            tos.append(mel).append("{").append(getProfils(mel)).append("};");
        }
        return tos.toString();
    }
}
