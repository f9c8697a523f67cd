package lorlerex.noyau;

import lorlerex.filtre.api.ApplicationImpl;
import lorlerex.filtre.api.CerbereImpl;
import lorlerex.filtre.api.EntiteImpl;
import lorlerex.filtre.api.EntrepriseImpl;
import lorlerex.filtre.api.HabilitationImpl;
import lorlerex.filtre.api.PersonneImpl;
import lorlerex.filtre.api.ProfilImpl;
import lorlerex.filtre.api.UtilisateurImpl;
import lorlerex.noyau.annuaire.SysApplication;
import lorlerex.noyau.annuaire.SysEntite;
import lorlerex.noyau.annuaire.SysHabilitations;
import lorlerex.noyau.annuaire.SysProfil;
import lorlerex.noyau.annuaire.SysUtilisateur;
import lorlerex.noyau.token.CerbereToken;
import lorlerex.noyau.token.CerbereTokenException;
import lorlerex.noyau.token.CerbereTokenFactory;
import lorlerex.util.Constantes;
import lorlerex.util.Logger;
import lorlerex.util.MD5PAJ;
import lorlerex.util.TextUtils;

import i2.application.cerbere.commun.Cerbere;
import i2.application.cerbere.commun.CerbereConnexionException;
import i2.application.cerbere.commun.CerbereEntiteException;
import i2.application.cerbere.commun.CerbereException;
import i2.application.cerbere.commun.CerbereUtilisateurException;
import i2.application.cerbere.commun.Entite;
import i2.application.cerbere.commun.Habilitation;
import i2.application.cerbere.commun.Personne;
import i2.application.cerbere.commun.Utilisateur;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Service noyau : contrôle d'accès, gestion des jetons et consultation de l'annuaire.
 */
public class ServiceNoyau {

    private static Logger logger = Logger.getLogger(ServiceNoyau.class);

    /**
     * L'instance du service.
     */
    private static ServiceNoyau _instance = null;

    /**
     * Initialisation du service noyau.
     *
     * @param xmlfile Le nom du fichier XML.
     * @throws IOException L'erreur.
     */
    public static synchronized void init(String xmlfile) throws IOException {
        // A null or empty file name is rejected before any file is opened.
        if (xmlfile == null || xmlfile.length() == 0) {
            throw new IllegalArgumentException("nom de fichier XML absent");
        }
        InputStream data = new BufferedInputStream(new FileInputStream(xmlfile));
        // The whole configuration is read by init before the stream is closed on the next line.
        ServiceNoyau.init(data);
        data.close();
    }

    /**
     * Initialisation du service noyau Cérbère.
     *
     * @param cfg Le flux d'entrée (XML).
     * @throws IOException L'erreur.
     */
    public static synchronized void init(InputStream cfg) throws IOException {
        // The instance is replaced only once the directory has loaded. If ServiceAnnuaire.init
        // throws, _instance keeps its previous value, which is null on first start.
        ServiceAnnuaire.init(cfg); // initialisation de l'annuaire
        // création de l'instance
        ServiceNoyau._instance = new ServiceNoyau();
    }

    /**
     * Récupération de l'instance du service.
     *
     * @return L'instance du service.
     */
    public static ServiceNoyau getInstance() {
        if (ServiceNoyau._instance == null) {
            throw new IllegalStateException("Service noyau non initialisé");
        }
        return ServiceNoyau._instance;
    }

    /**
     * Vérifie le bienfondé d'une demande d'accès à une application Cérbère : existence et activité de
     * l'utilisateur, mot de passe (clair ou haché avec le challenge) et présence de profils pour l'application.
     *
     * @param appid     L'identifiant long de l'application.
     * @param login     Le login de l'utilisateur cherchant à se connecter.
     * @param password  Le mot de passe de l'utilisateur (ou son hachage), <code>null</code> pour ne vérifier que
     *                  les profils.
     * @param challenge Le challenge utilisé pour hacher le mot de passe.
     * @return 1 si l'accès est accordé, -1 utilisateur inconnu, -2 compte inactif, -3 aucun profil, -4 mauvais mot
     * de passe.
     */
    public int isAuthorized(String appid, String login, String password, String challenge) {
        ServiceAnnuaire sa = ServiceAnnuaire.getInstance();
        // The directory is keyed by mail, so the login is first mapped to a mail. An unknown login
        // stops here with LOGIN_UNKNOWN.
        String mail = sa.findMailByLogin(login);
        if (mail == null) {
            if (logger.isDevEnabled()) {
                logger.dev("mail non trouvé pour login [" + login + "]");
            }
            return Constantes.LOGIN_UNKNOWN; // utilisateur non trouvé
        }
        SysUtilisateur user = sa.findUtilisateurByMail(mail);
        if (user == null) {
            logger.dev("utilisateur non trouvé pour mail [" + mail + "]");
            return Constantes.LOGIN_UNKNOWN; // utilisateur non trouvé
        }
        if (!user.isActif()) {
            logger.dev("utilisateur inactif [" + mail + "]");
            return Constantes.LOGIN_DISABLED; // compte inactif
        }
        List<SysProfil> habs = sa.findHabilitations(mail, appid);
        // A null list and an empty list both mean the user has no profile for this application.
        boolean profilsOK = (habs != null && habs.size() > 0);

        int status = Constantes.LOGIN_NO;
        // With no password the call only checks profiles. checkToken relies on this to revalidate
        // a user who already authenticated.
        if (password == null) {
            if (profilsOK) {
                status = Constantes.LOGIN_OK; // connexion sans mot de passe, juste pour vérification des profils
            }
            else {
                status = Constantes.LOGIN_FORBIDDEN; // aucun profil
            }
        }
        else {
            boolean pwdOK = false;
            if (challenge == null) { // vérification mot de passe clair
                pwdOK = memesOctets(user.getPassword(), password);
            }
            else { // vérification mot de passe haché avec le challenge
                // The hashed form is the hex MD5 of the lower-cased login, the stored password and
                // the challenge, joined by "*". For login "Alice" the input reads "alice*" +
                // stored password + "*" + challenge, so the client must lower-case the login the
                // same way.
                String mych = MD5PAJ.hex_md5(login.toLowerCase() + "*" + user.getPassword() + "*" + challenge);
                pwdOK = memesOctets(mych, password);
            }
            // The password is judged before profiles: a wrong password gives LOGIN_BADPWD even
            // when the user has no profile for the application.
            if (!pwdOK) {
                status = Constantes.LOGIN_BADPWD;
            }
            else if (!profilsOK) {
                status = Constantes.LOGIN_FORBIDDEN;
            }
            else {
                status = Constantes.LOGIN_OK;
            }
        }
        return status;
    } // isAuthorized

    /** Comparaison en temps constant de deux chaînes. */
    private static boolean memesOctets(String attendu, String fourni) {
        // MessageDigest.isEqual looks at every byte rather than stopping at the first difference,
        // so the time taken does not depend on where the two strings differ. Strings of different
        // lengths compare as false.
        return MessageDigest.isEqual(attendu.getBytes(StandardCharsets.UTF_8), fourni.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Création d'un jeton Cérbère pour un utilisateur et une application.
     *
     * @param appid L'identifiant de l'application cherchant à connecter un utilisateur.
     * @param login Le login de l'utilisateur cherchant à se connecter.
     * @param auth  Le niveau d'authentification de la connexion.
     * @return Le jeton sous forme de chaîne.
     */
    public String createToken(String appid, String login, int auth) {
        if (logger.isDevEnabled()) {
            logger.dev("création jeton [" + login + "/" + appid + "/" + auth + "]");
        }
        // The token carries the user's mail, the calling application, the authentication level and
        // the creation time in milliseconds. No check of the login is made here: an unknown login
        // leaves the mail null, so callers are expected to have passed isAuthorized first.
        CerbereToken token = CerbereTokenFactory.newCerbereToken();

        // Récupération du MEL.
        token.setUsermail(ServiceAnnuaire.getInstance().findMailByLogin(login));
        token.setAppname(appid);
        token.setAuthLevel(auth);
        token.setAuthDate(new Date().getTime());

        return token.createToken();
    }

    /**
     * Vérifie une chaîne token et renvoie <code>true</code> si elle est correcte (le niveau d'authentification est
     * suffisant, le token correspond à un utilisateur actif valide et pour l'application donnée).
     *
     * @param appid    Le nom de l'application.
     * @param rawtoken La chaîne du jeton.
     * @return <code>true</code> si le jeton est valide pour l'application.
     */
    public boolean checkToken(String appid, String rawtoken) {
        // A token that cannot be read makes the check return false; it never propagates
        // CerbereTokenException to the caller.
        try {
            ServiceAnnuaire pa = ServiceAnnuaire.getInstance();
            CerbereToken token = CerbereTokenFactory.newCerbereToken(rawtoken);
            SysUtilisateur user = pa.findUtilisateurByMail(token.getUsermail());
            SysApplication app = pa.findApplication(appid);
            if (user == null || app == null) {
                return false; // utilisateur retiré de l'annuaire ou application inconnue
            }

            // peut exister et inactif
            int authOK = isAuthorized(appid, user.getLogin(), null, null);

            // vérification du niveau d'authentification (fourni dans token >= exigé par application)
            boolean levelOK = token.getAuthLevel() >= app.getNiveau();

            // session partagée ?
            boolean ssoOK = app.isSSO() || appid.equalsIgnoreCase(token.getAppname());

            // All three must hold. The user must be active and have at least one profile for
            // appid. The level in the token must be at least the one the application requires
            // (token level 2 against a required 3 fails). The token must have been issued for this
            // very application (case ignored) unless the application is SSO.
            return authOK == Constantes.LOGIN_OK && levelOK && ssoOK;
        }
        catch (CerbereTokenException e) {
            return false;
        }
    }

    /**
     * Spécifie la clé de chiffrement des jetons d'authentification.
     *
     * @param key La clé de chiffrement.
     */
    public static synchronized void setKey(String key) {
        CerbereTokenFactory.setKey(key);
    }

    /**
     * Récupération de l'objet Cerbère API à partir d'un jeton brut.
     *
     * @param appid    L'identifiant long de l'application.
     * @param rawToken Le jeton brut obtenu lors de la connexion.
     * @return L'objet Cerbère API.
     * @throws CerbereConnexionException L'erreur.
     */
    public Cerbere createCerbere(String appid, String rawToken) throws CerbereConnexionException {
        try {
            CerbereToken token = CerbereTokenFactory.newCerbereToken(rawToken);
            // Any exception, whether from reading the token or from building the objects, reaches
            // the caller as a CerbereConnexionException.
            return createCerbere(appid, token.getUsermail(), token.getAppname(), token.getAuthLevel());
        }
        catch (Exception e) {
            throw new CerbereConnexionException(e);
        }
    }

    /**
     * Récupération de l'objet Cerbère API.
     *
     * @param appid     L'identifiant long de l'application.
     * @param usermail  Le mel de l'utilisateur.
     * @param userapp   L'application de "provenance".
     * @param userlevel Le niveau d'authentification.
     * @return L'objet Cerbère API.
     * @throws CerbereConnexionException L'erreur.
     */
    public Cerbere createCerbere(final String appid, final String usermail, final String userapp, final int userlevel)
            throws CerbereConnexionException {
        if (logger.isDevEnabled()) {
            logger.dev("création Cerbère API [" + usermail + "/" + appid + "]");
        }
        final ServiceAnnuaire sa = ServiceAnnuaire.getInstance();
        final SysApplication sysapp = sa.findApplication(appid);
        final SysUtilisateur sysuser = sa.findUtilisateurByMail(usermail);
        final SysEntite sysentite = sysuser.getEntite();

        final ApplicationImpl appc = buildApplicationAPI(sysapp);
        EntrepriseImpl entitec = null;
        SysEntite service = sysentite.getService();
        // Every user must be attached to a service; otherwise no Cerbere object is built.
        if (service == null) {
            throw new CerbereConnexionException(
                    String.format("Personne sans service de rattachement : %s - %s", usermail, sysentite.getFullName()));
        }
        // The company part is filled only when the service has a SIREN. Otherwise the Cerbere
        // object carries a null company.
        if (service.getSIREN() != null) {
            entitec = buildEntrepriseAPI(service);
        }
        // The SSO flag is true when the user came from a different application than appid (case
        // ignored).
        final UtilisateurImpl userc = buildUtilisateurAPI(sysuser, appid, userlevel, !userapp.equalsIgnoreCase(appid));
        final HabilitationImpl habc = buildHabilitationAPI(sysuser, appid);

        final CerbereImpl cimpl = new CerbereImpl();
        cimpl.setApplication(appc);
        cimpl.setUtilisateur(userc);
        cimpl.setEntreprise(entitec);
        cimpl.setHabilitation(habc);
        cimpl.setAPIAuthorisation(sysapp.getAPIAuthorisation());
        return cimpl;
    }

    /** Recherche d'une entité simple. */
    private SysEntite findSysEntite(String fullname) {
        if (fullname == null || fullname.length() == 0) {
            throw new IllegalArgumentException("entite de recherche nulle");
        }
        ServiceAnnuaire sa = ServiceAnnuaire.getInstance();
        return sa.findEntite(fullname); // peut être nul
    }

    /**
     * Recherche d'une entité simple.
     *
     * @return L'entite ou <code>null</code> si elle n'existe pas.
     */
    public Entite findEntite(String fullname) {
        SysEntite sysentite = findSysEntite(fullname);
        return (sysentite == null) ? null : buildEntiteAPI(sysentite);
    }

    /**
     * Recherche des sous entités d'une entité.
     *
     * @param entite Le nom complet de l'entité.
     * @return La liste des sous entités.
     * @throws CerbereException L'erreur.
     */
    public List<Entite> findSousEntites(String entite) throws CerbereException {
        SysEntite parent = findSysEntite(entite);
        if (parent == null) {
            throw new CerbereEntiteException("Entite inconnue (" + entite + ")");
        }

        // Only direct children are returned, in the iteration order of the set.
        Set<SysEntite> enfants = parent.getChilds();
        List<Entite> descendants = new ArrayList<Entite>();

        for (Iterator<SysEntite> iter = enfants.iterator(); iter.hasNext(); ) {
            descendants.add(buildEntiteAPI(iter.next()));
        }
        return descendants;
    }

    /**
     * Recherche des personnes d'une entité.
     *
     * @param entite   L'entité.
     * @param recursif Recherche récursive ou non.
     * @return La liste des personnes.
     * @throws CerbereException L'erreur.
     */
    public List<Personne> findPersonnes(String entite, boolean recursif) throws CerbereException {
        SysEntite parent = findSysEntite(entite);
        if (parent == null) {
            throw new CerbereEntiteException("Entite inconnue (" + entite + ")");
        }

        List<Personne> personnes = new ArrayList<Personne>();
        for (Iterator<SysUtilisateur> iter = parent.getUsers(recursif).iterator(); iter.hasNext(); ) {
            SysUtilisateur user = iter.next();
            // utilisateur marqué caché ?
            if (user.isExtensionTrue("cache")) {
                continue;
            }

            PersonneImpl personne = new PersonneImpl();
            personne.setIdentifiant(user.getId());
            Map<String, String> valeurs = new HashMap<String, String>();
            valeurs.put("CIVILITE", user.getCivilite());
            valeurs.put("NOM", user.getNom());
            valeurs.put("PRENOM", user.getPrenom());
            valeurs.put("MATRICULE", user.getMatricule());
            valeurs.put("MEL", user.getMel());
            valeurs.put("TEL", user.getTelFixe());
            valeurs.put("TEL_MOBILE", user.getTelMobile());
            valeurs.put("FAX", user.getTelFax());
            valeurs.put("ADR_RUE", user.getAdrRue());
            valeurs.put("ADR_VILLE", user.getAdrVille());
            valeurs.put("ADR_CODEPOSTAL", user.getAdrCodepostal());
            valeurs.put("ADR_PAYS_CODE", user.getAdrPaysCode());
            valeurs.put("ADR_PAYS_NOM", user.getAdrPaysNom());
            valeurs.put(PersonneImpl.VERIFIE, (user.isVerifie()) ? "1" : "0");

            valeurs.put("BUREAU", user.getBureau());
            valeurs.put("LOGIN", user.getLogin());
            // The LDAP keys (UNITE, LDAP_OU, LDAP_O, LDAP_DN) are added to the personal fields.
            // The DN here starts with the person's cn.
            final Map<String, String> ldap = buildLDAPParts(user.getEntite(), user.getPrenom(), user.getNom());
            valeurs.putAll(ldap);

            personne.setValeurs(valeurs);
            personnes.add(personne);
        }

        return personnes;
    }

    /** Expression régulière d'une restriction de champ. */
    private Pattern fmtRestriction = Pattern.compile("/(.+)/(i)?");

    /**
     * Recherche d'une personne à partir de son mel.
     *
     * @param appid L'application d'appel.
     * @param mail  Le mel de la personne.
     * @return Le résultat, ou <code>null</code> si la personne est inconnue, cachée ou sans profil.
     */
    public Utilisateur findUtilisateurByMel(String appid, String mail) {
        UtilisateurImpl user = null;
        ServiceAnnuaire sa = ServiceAnnuaire.getInstance();
        SysUtilisateur sysuser = sa.findUtilisateurByMail(mail);
        // Unknown users, hidden users and users without a profile for appid all give a null
        // result.
        if (sysuser != null && !sysuser.isExtensionTrue("cache")) {
            List<SysProfil> habs = sa.findHabilitations(mail, appid);
            boolean profilsOK = (habs != null && habs.size() > 0);
            if (profilsOK) {
                // The level is AUTH_INCONNU because no authentication took place for this lookup.
                user = buildUtilisateurAPI(sysuser, appid, Constantes.AUTH_INCONNU, true);
                Habilitation hab = buildHabilitationAPI(sysuser, appid);
                user.setHabilitations(hab);
            }
        }
        return user;
    }

    /**
     * Recherche d'utilisateurs habilités à une application, filtrés par entité et/ou profil.
     *
     * @param appid       L'identifiant de l'application.
     * @param entites     L'entité de la recherche (portée).
     * @param recursif    Activation de la recherche récursive dans les entités (true | false).
     * @param profils     Le profil concerné. Le filtre par profil est facultatif, si bien que le paramètre peut
     *                    contenir une chaîne vide.
     * @param restriction Restriction de recherche selon les droits attachés à un profil. Elle ne doit être utilisée que
     *                    si le paramètre profils est renseigné. La forme <code>/regexp/</code> ou
     *                    <code>/regexp/i</code> active une recherche par expression régulière.
     * @param attributs   Liste d'attributs à retourner, séparés par des virgules. S'il est nul ou vide, la méthode
     *                    retourne des objets Utilisateur, sinon des tables attribut / valeur.
     * @return La liste des résultats.
     * @throws CerbereException L'erreur.
     */
    public List<Object> findUtilisateurAttributes(String appid, String entites, boolean recursif, String profils,
                                                  String restriction, String attributs) throws CerbereException {
        if (logger.isDebugEnabled()) {
            logger.debug(
                    "recherche appid=" + appid + "; entites=" + entites + "; recursif=" + recursif + "; profils="
                            + profils + "; restriction=" + restriction + "; attributs=" + attributs);
        }

        List<Object> users = new ArrayList<Object>();
        // At least one of entity or profile must be given, so a search never returns every user of
        // the application.
        if ((entites == null || entites.trim().length() == 0) && (profils == null || profils.trim().length() == 0)) {
            throw new CerbereUtilisateurException("critères insuffisants : entite ou profil requis");
        }
        // A restriction is only meaningful against a profile, so it is refused without one.
        if ((profils == null || profils.trim().length() == 0) && (restriction != null && restriction.trim().length() != 0)) {
            throw new CerbereUtilisateurException(
                    "critères insuffisants : profil requis si restriction fournie");
        }

        // Every name is framed by commas (",CIVILITE,NOM,...,UNITE,") so the lookup on ",NAME,"
        // matches whole names only: "NOM" is found, "NO" is not.
        StringBuilder _atts = new StringBuilder(",");
        _atts.append("CIVILITE").append(",");
        _atts.append("NOM").append(",");
        _atts.append("PRENOM").append(",");
        _atts.append("MATRICULE").append(",");
        _atts.append("MEL").append(",");
        _atts.append("TEL").append(",");
        _atts.append("TEL_MOBILE").append(",");
        _atts.append("FAX").append(",");
        _atts.append("ADR_RUE").append(",");
        _atts.append("ADR_CODEPOSTAL").append(",");
        _atts.append("ADR_VILLE").append(",");
        _atts.append("ADR_PAYS_CODE").append(",");
        _atts.append("ID").append(",");
        _atts.append("BUREAU").append(",");
        _atts.append("LOGIN").append(",");
        _atts.append("UNITE").append(",");

        Pattern regRestriction = null;
        if (restriction != null && restriction.trim().length() != 0) {
            Matcher rMatch = fmtRestriction.matcher(restriction);
            if (rMatch.matches()) {
                if ("i".equals(rMatch.group(2))) {
                    regRestriction = Pattern.compile(rMatch.group(1), Pattern.CASE_INSENSITIVE);
                    logger.debug("recherche par regexp sans casse distinctive: {" + regRestriction.toString() + "}");
                }
                else {
                    regRestriction = Pattern.compile(rMatch.group(1));
                    logger.debug("recherche par regexp avec casse distinctive: {" + regRestriction.toString() + "}");
                }
            }
            else {
                logger.debug("recherche simple");
            }
        }

        ServiceAnnuaire sa = ServiceAnnuaire.getInstance();
        SysHabilitations syshabs = sa.findHabilitations(appid);
        if (syshabs != null) {
            String[] mels = syshabs.getUtilisateurs();
            if (mels != null) {
                for (int i = 0; i < mels.length; i++) {
                    SysUtilisateur sysusr = sa.findUtilisateurByMail(mels[i]);
                    String uEntite = sysusr.getEntite().getFullName().toLowerCase();
                    String uUnite = sysusr.getEntite().getUnitName().toLowerCase();
                    List<SysProfil> uProfils = syshabs.getProfils(mels[i]);

                    // Users whose "cache" extension is true never appear in search results.
                    if (sysusr.isExtensionTrue("cache")) {
                        // utilisateur caché, exclu des recherches
                        continue;
                    }

                    // No entity criterion means every entity passes.
                    boolean testEntite = (entites == null || entites.trim().length() == 0);
                    if (!testEntite) {
                        String[] entitesT = {entites};
                        for (int j = 0; j < entitesT.length && !testEntite; j++) {
                            String lentite = entitesT[j].trim().toLowerCase();
                            // sans '/' initial, la comparaison porte sur l'unité plutôt que sur l'entité
                            String test = uEntite;
                            // A criterion starting with "/" is compared with the full entity name.
                            // Otherwise it is compared with the unit name. Both sides are
                            // lower-cased.
                            if (!lentite.startsWith("/")) {
                                test = uUnite;
                            }

                            // In recursive mode the criterion only has to be a prefix of the name;
                            // otherwise the names must be equal.
                            if (recursif) {
                                if (test.startsWith(lentite)) {
                                    testEntite = true;
                                }
                            }
                            else {
                                if (test.equals(lentite)) {
                                    testEntite = true;
                                }
                            }
                        }
                    }

                    boolean testProfil = (profils == null || profils.trim().length() == 0);
                    if (!testProfil) {
                        String[] profilsT = {profils};
                        for (int j = 0; j < profilsT.length && !testProfil; j++) {
                            for (int k = 0; k < uProfils.size() && !testProfil; k++) {
                                SysProfil sysp = uProfils.get(k);
                                if (sysp.getNom().equalsIgnoreCase(profilsT[j].trim())) {
                                    // Without a restriction, holding the named profile (case
                                    // ignored) is enough.
                                    if (restriction == null || restriction.trim().length() == 0 || profilsT.length > 1) {
                                        testProfil = true; // l'utilisateur dispose du profil
                                        logger.dev("restriction de recherche vide ou ignorée");
                                    }
                                    else { // il faut interpréter la restriction du requérant
                                        logger.dev("restriction: " + sysp.getRestriction());

                                        // comparaison au niveau de la restriction du droit de l'utilisateur...
                                        if (regRestriction == null) { // recherche stricte
                                            // The exact comparison ignores case. A profile with no
                                            // restriction never matches a non-empty one.
                                            testProfil = restriction.equalsIgnoreCase(sysp.getRestriction());
                                        }
                                        else { // recherche par expression régulière
                                            // The regexp must match the whole restriction of the
                                            // profile, not just a part of it. A profile with a
                                            // null restriction is excluded.
                                            testProfil = (sysp.getRestriction() != null &&
                                                    regRestriction.matcher(sysp.getRestriction()).matches());
                                            logger.dev("restriction vide ou ignorée");
                                        }
                                        logger.dev("restriction [" + sysp.getRestriction() + "]" + "\u00a0valide: " +
                                                testProfil);
                                    }
                                }
                            }
                        }
                    }

                    if (testEntite && testProfil) {
                        // Search results carry no known authentication level and are flagged SSO.
                        UtilisateurImpl user = buildUtilisateurAPI(sysusr, appid, Constantes.AUTH_INCONNU, true);
                        // Without an attribute list the result is an Utilisateur with its
                        // habilitations. With one, it is a map holding only the requested keys.
                        if (attributs == null || attributs.length() == 0) {
                            Habilitation hab = buildHabilitationAPI(sysusr, appid);
                            user.setHabilitations(hab);
                            users.add(user);
                        }
                        else {
                            Map<String, String> map = new HashMap<String, String>();
                            String[] atts = attributs.split(",");
                            for (int j = 0; j < atts.length; j++) {
                                // Names are trimmed before the check. An unknown name raises an
                                // exception only once some user matches the criteria; an empty
                                // result never reports it.
                                if (_atts.indexOf("," + atts[j].trim() + ",") == -1) {
                                    throw new CerbereUtilisateurException("attribut inconnu : " + atts[j]);
                                }
                                map.put(atts[j].trim(), user.getValeur(atts[j].trim()));
                            }
                            users.add(map);
                        }
                    }
                }
            }
        }
        return users;
    }

    /** Recopie d'un objet Application. */
    private ApplicationImpl buildApplicationAPI(SysApplication sysapp) {
        ApplicationImpl appc = new ApplicationImpl();
        appc.setNom(sysapp.getNom());
        appc.setAuthNiveau(sysapp.getNiveau());
        appc.setSSO(sysapp.isSSO());
        return appc;
    }

    /** Recopie d'un objet Entite. */
    private EntiteImpl buildEntiteAPI(SysEntite sysentite) {
        EntiteImpl entitec = new EntiteImpl();

        Map<String, String> valeurs = new HashMap<String, String>();
        StringBuilder fullname = new StringBuilder(sysentite.getFullName());
        entitec.setFullname(fullname.toString());
        if (fullname.toString().startsWith("/fr")) {
            logger.dev("suppression du préfixe /fr");
            fullname.delete(0, "/fr".length());
        }
        // NOM is the local name of the entity. The LDAP parts come from its unit name without a
        // cn.
        valeurs.put("NOM", sysentite.getLocalName());
        valeurs.putAll(buildLDAPParts(sysentite));
        entitec.setValeurs(valeurs);

        return entitec;
    }

    /** Recopie d'un objet Entreprise. */
    private EntrepriseImpl buildEntrepriseAPI(SysEntite sysentite) {
        EntrepriseImpl entreprisec = new EntrepriseImpl(buildEntiteAPI(sysentite));

        Map<String, String> valeurs = entreprisec.getValeurs();
        // NOM from the entity copy is replaced by "SIREN " followed by the number. The local name
        // moves to RAISON_SOCIALE.
        valeurs.put("NOM", "SIREN " + sysentite.getSIREN());
        valeurs.put("RAISON_SOCIALE", sysentite.getLocalName());
        valeurs.put("SIREN", sysentite.getSIREN());

        valeurs.put("ADR_RUE", sysentite.getAdrRue());
        valeurs.put("ADR_CODEPOSTAL", sysentite.getAdrCodepostal());
        valeurs.put("ADR_VILLE", sysentite.getAdrVille());
        valeurs.put("ADR_PAYS_CODE", sysentite.getAdrPaysCode());
        valeurs.put("ADR_PAYS_NOM", sysentite.getAdrPaysNom());

        valeurs.putAll(buildLDAPParts(sysentite));

        entreprisec.setValeurs(valeurs);

        return entreprisec;
    }

    /** Recopie d'un objet Habilitation. */
    private HabilitationImpl buildHabilitationAPI(SysUtilisateur user, String appid) {
        ServiceAnnuaire sa = ServiceAnnuaire.getInstance();
        HabilitationImpl habc = new HabilitationImpl();
        List<SysProfil> droits = sa.findHabilitations(user.getMel(), appid);
        if (droits != null) {
            for (int i = 0; i < droits.size(); i++) {
                SysProfil _droit = droits.get(i);
                ProfilImpl profcerbere = new ProfilImpl();
                profcerbere.setNom(_droit.getNom());
                // A profile without its own scope takes the local name of the user's service. With
                // no service either, the scope stays unset.
                if (!TextUtils.isEmpty(_droit.getPortee())) {
                    profcerbere.setPortee(_droit.getPortee());
                }
                else if (user.getEntite().getService() != null) {
                    profcerbere.setPortee(user.getEntite().getService().getLocalName());
                }
                profcerbere.setRestriction(_droit.getRestriction());
                habc.addProfil(profcerbere);
            }
        }
        return habc;
    }

    /** Recopie d'un objet Utilisateur. */
    private UtilisateurImpl buildUtilisateurAPI(SysUtilisateur sysusr, String appid, int authNiveau, boolean isSSO) {
        UtilisateurImpl user = new UtilisateurImpl();

        user.setIdentifiant(sysusr.getId());
        user.setAuthNiveau(authNiveau);
        user.setSSO(isSSO);

        Map<String, String> valeurs = new HashMap<String, String>();

        valeurs.put("CIVILITE", sysusr.getCivilite());
        valeurs.put("NOM", sysusr.getNom());
        valeurs.put("PRENOM", sysusr.getPrenom());
        valeurs.put("MEL", sysusr.getMel());
        valeurs.put("MATRICULE", sysusr.getMatricule());
        valeurs.put("TEL", sysusr.getTelFixe());
        valeurs.put("TEL_MOBILE", sysusr.getTelMobile());
        valeurs.put("FAX", sysusr.getTelFax());

        valeurs.put("ADR_RUE", sysusr.getAdrRue());
        valeurs.put("ADR_VILLE", sysusr.getAdrVille());
        valeurs.put("ADR_CODEPOSTAL", sysusr.getAdrCodepostal());
        valeurs.put("ADR_PAYS_CODE", sysusr.getAdrPaysCode());
        valeurs.put("ADR_PAYS_NOM", sysusr.getAdrPaysNom());

        valeurs.put("BUREAU", sysusr.getBureau());
        valeurs.put("LOGIN", sysusr.getLogin());
        valeurs.put(PersonneImpl.VERIFIE, (sysusr.isVerifie()) ? "1" : "0");

        final Map<String, String> ldap = buildLDAPParts(sysusr.getEntite(), sysusr.getPrenom(), sysusr.getNom());
        valeurs.putAll(ldap);

        valeurs.put("UNITE", sysusr.getEntite().getUnitName());
        valeurs.put("LDAP_OU", valeurs.get("UNITE"));
        // ORGANISATION is the first segment of the unit name and ENTITE the whole unit name. For
        // unit "a/b/c" that gives "a" and "a/b/c".
        valeurs.put("ORGANISATION", ldap.get("LDAP_O"));
        valeurs.put("ENTITE", ldap.get("LDAP_OU"));

        user.setValeurs(valeurs);

        return user;
    }

    private Map<String, String> buildLDAPParts(SysEntite entite, String firstname, String lastname) {
        Map<String, String> parts = new HashMap<String, String>();

        if (entite == null) {
            throw new IllegalArgumentException("entité absente");
        }

        parts.put("UNITE", entite.getUnitName()); // valeur brute de l'unité
        parts.put("LDAP_OU", parts.get("UNITE"));

        // Worked example: unit "a/b/c" with first name "Jean" and last name "Dupont" gives LDAP_O
        // "a" and LDAP_DN "cn=Jean Dupont,ou=c,ou=b,ou=a".
        String[] unitParts = entite.getUnitName().split("/");
        parts.put("LDAP_O", unitParts[0]);

        StringBuilder dn = new StringBuilder();
        // The cn part is written only when a last name is given. Entities pass null and get a DN
        // made of ou parts only.
        if (lastname != null) {
            dn.append("cn=").append(firstname).append(" ").append(lastname).append(",");
        }
        // ordre inversé : de la dernière partie de l'unité jusqu'à la première (organisation)
        for (int i = 0; i < unitParts.length; i++) {
            dn.append("ou=").append(unitParts[unitParts.length - i - 1]).append(",");
        }
        // Removes the trailing comma. split always returns at least one element, so the builder is
        // never empty here.
        parts.put("LDAP_DN", dn.deleteCharAt(dn.length() - 1).toString());

        return parts;
    }

    private Map<String, String> buildLDAPParts(SysEntite entite) {
        // Entity form: no person, so the DN holds only the ou parts.
        return buildLDAPParts(entite, null, null);
    }

    /**
     * Renvoie le niveau d'authentification requis d'une application enregistrée.
     *
     * @param appid L'identifiant long de l'application.
     * @return Le niveau requis, ou -1 si l'application est inconnue.
     */
    public int getAppNiveau(String appid) {
        // AUTH_INCONNU is the value returned for an unknown application.
        int level = Constantes.AUTH_INCONNU;
        ServiceAnnuaire sa = ServiceAnnuaire.getInstance();
        SysApplication app = sa.findApplication(appid);
        if (app != null) {
            level = app.getNiveau();
        }
        return level;
    }

    /**
     * Renvoie l'autorisation API d'une application enregistrée.
     *
     * @param appid L'identifiant long de l'application.
     * @return L'autorisation API de l'application. Une exception est levée si l'application est inconnue.
     */
    public int getAPIAuthorisation(String appid) {
        ServiceAnnuaire sa = ServiceAnnuaire.getInstance();
        SysApplication sysapp = sa.findApplication(appid);
        // Unlike getAppNiveau, an unknown application raises an exception instead of returning a
        // default.
        if (sysapp == null) {
            throw new IllegalArgumentException("identifiant d'application incorrect : " + appid);
        }

        return sysapp.getAPIAuthorisation();
    }

}
