package lorlerex.util;

import java.util.regex.Pattern;

/**
 * Cette classe contient toutes les constantes du support Cerbère.
 */
public interface Constantes {

    /** Niveau d'authentification inconnu
     */
    public static final int AUTH_INCONNU = -1;
    /**
     * Accepted token authentication levels; CerbereToken rejects any other value.
     */
    public static final int AUTH_FORM = 0;
    public static final int AUTH_CERT_1 = 1;
    public static final int AUTH_CERT_2 = 2;
    public static final int AUTH_CERT_3 = 3;
    
    /** nom du cookie */
    public final static String TOKEN_NAME = "LORLEREX_SESSIONID";

    /** nom de l'attribut de la requête
     * Sert à indiquer que le filtrage a déjà été réalisé
     */
    public final static String REQ_OK_ATTR = "lorlerex.filtre.OK";

    /** nom du fichier de configuration de Cerbere  dans le chemin des classes */
    public final static String CFG_FILE = "cerbere-filtre-bouchon.xml";

    /** Paramètre pour les redirections d'URL */
    public final static String CERBERE_PARAM = "__cerbere__";

    public static final String ANONYMOUS_UID = "anonyme";
    
    /**
     * The anonymous password is the empty string.
     */
    public static final String ANONYMOUS_PWD = "";
    
    public static final String ANONYMOUS_MAIL = "anonyme@domaine.example";

    // constantes de l'URL Cerbere -----------------------------------------------
    public final static String URL_PARAM_APP_ID = "appId";
    public final static String URL_PARAM_APP_NAME = "appName";
    public final static String URL_PARAM_BACK_URL = "backURL";
    public final static String URL_PARAM_AUTH_TYPE = "authLevel";
    public final static String URL_PARAM_ACTION = "do";
    
    // actions possibles
    public final static int URL_DO_LOGIN = 0;
    public final static int URL_DO_LOGOFF = 1;
    /**
     * The value 2 is not used by any action.
     */
    public final static int URL_DO_REAUTH = 3;
    
    // constantes de communication Cerbere --------------------------------------
    public final static int LOGIN_OK = 1;
    public final static int LOGIN_UNKNOWN = -1;
    public final static int LOGIN_DISABLED = -2;
    public final static int LOGIN_FORBIDDEN = -3;
    public final static int LOGIN_BADPWD = -4;
    public final static int LOGIN_INCORRECT = -5;
    /**
     * Integer.MIN_VALUE, kept apart from every other login result code.
     */
    public final static int LOGIN_NO = Integer.MIN_VALUE;
    
    public final static String ENTITE_NAME_SEPARATOR = "/";
    
    // type d'API
    public static final int API_AUTH_NONE = 0;
    public static final int API_AUTH_LOCAL = 1;
    public static final int API_AUTH_ALL = 2;
    
    // patrons de filtrage pour validation des paramètres entrants
    public final static Pattern XSS_NOT_ALPHANUM = Pattern.compile("[^a-zA-Z0-9]");
    /**
     * Matches any character outside the allowed set, so a find() means the input holds a forbidden
     * character.
     */
    public final static Pattern XSS_NOT_MAIL = Pattern.compile("[^a-zA-Z0-9@_\\.\\-\\'"+"@éèêëàâïç+]"); // [^a-zA-Z0-9@_\.\-\'@éèêëàâïç+]
    /**
     * The space and "%" are allowed here, but not in the mail pattern.
     */
    public final static Pattern XSS_NOT_DEFAUT = Pattern.compile("[^a-zA-Z0-9\\.\\-+*?!:;$#"+"@éèêëàâûùîïçô\\'_,&/=% ]"); // [^a-zA-Z0-9\.\-+*?!:;$#@éèêëàâûùîïçô\'_,&/=% ]
    
}
