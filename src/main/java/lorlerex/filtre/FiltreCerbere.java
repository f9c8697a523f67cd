/*
 * Protects every HTTP request with a token read from a cookie. init reads the filter parameters,
 * sets up the challenge login, and loads the configuration from a file path, from WEB-INF or from
 * the classpath into ProxyNoyau. It then starts ProxyAuthentification, compiles the open-URL
 * patterns, builds the optional token cache and loads the test certificate keystore; initialized
 * is set only after every step succeeds. doFilter lets open URLs through and hands challenge
 * requests to the authentication service. It redirects requests without a valid token to the login
 * URL, and otherwise runs the chain with the token exposed through per-thread values.
 */
package lorlerex.filtre;

import lorlerex.auth.ChallengeLogin;
import lorlerex.filtre.api.CertStore;
import lorlerex.util.Constantes;
import lorlerex.util.CookiesUtils;
import lorlerex.util.Logger;
import lorlerex.util.TextUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Filtre Lorlerex, avec authentification HttpAuthentificateur<br>
 * <p>
 * <i>Paramètres de configuration :</i><br>
 * <ul>
 * <li>applicationId :  identifiant Lorlerex</li>
 * <li>conf :  fichier de configuration</li>
 * <li>log.niveau :  niveau de log</li>
 * <li>log.fichier :  fichier de log</li>
 * <li>urls-ouvertes : =media ou RE (preceder de re:). expression réguliere</li>
 * <li>cle : clé de chiffrement des jetons</li>
 * <li>jsession-create : création de la session web jsession</li>
 * <li>cache.taille : taille de mémoire de travail MRU en nombre d'objets</li>
 * <li>cache.duree : durée de vie (en s) d'un enregistrement dans le MRU</li>
 * <li>challenge.type : type de challenge</li>
 * <li>challenge.duree : durée de vie (en s) d'un challenge entre appel</li>
 * <li>challenge.purge : frequence(en s) de purge des challenges non utilisés</li>
 * <li>cache-directives : ajout des entetes anti cache</li>
 * <li>bouchon.cert.ks : KeyStore pour le certificat AC du bouchon de test</li>
 * <li>bouchon.cert.ks.passe : mot de passe de la KeyStore d'AC bouchon de test</li>
 * </ul>
 * 
 * 
 */
public class FiltreCerbere implements Filter {
    
	/**
	 * Token of the request now running in the chain on this thread. It is set just before
	 * chain.doFilter and removed in finally, so a pooled thread never carries an earlier request's
	 * token into the next one.
	 */
	private static ThreadLocal<String> tlCurrentTokenValue = new ThreadLocal<String> ();
	/**
	 * TRUE only while a request whose token was accepted runs through the chain; when unset,
	 * isCerbereFiltered reports false.
	 */
	private static ThreadLocal<Boolean> tlCerbereFiltered = new ThreadLocal<Boolean> ();
	
    /**
     * Required: init throws if it is null or blank. It is passed to ProxyNoyau,
     * ProxyAuthentification and the login URL builder.
     */
    private String appid;
    /**
     * May be null; it is only forwarded to URLBuilder when the login redirect URL is built.
     */
    private String appEntry;
    protected FilterConfig filterConfig;
    /**
     * Guards doFilter: false until the last step of init and again after destroy, so requests fail
     * with UnavailableException rather than running on a partial setup.
     */
    private boolean initialized;
    
    /**
     * Non-null only when useMru is true; a cache.taille of "0" leaves both off.
     */
    private MRUMemoryStore mru;
    private boolean useMru = false;

    private Logger logger;
    // URL non securisees
    private static String MEDIA = "*.gif; *.jpg; *.jpeg; *.png; *.css; *.js";
    /**
     * Substituted for the #MEDIA_RE placeholder in regex mode; it matches whole paths ending in
     * .gif, .jpg, .jpeg, .png, .css or .js.
     */
    private static String MEDIA_RE = ".*\\.(?:(?:gif)|(?:jpe?g)|(?:png)|(?:css)|(?:js))";
    // URL non securisees, sous forme d'expressions régulières
    private Pattern[] openReURLS;

    /**
     * Set from cache-directives; read by nocache on every accepted request.
     */
    private boolean cacheProtect = false;
    private boolean jcreate = false;
    /**
     * Secure defaults to off and HttpOnly to on; init overwrites both from session.secure and
     * session.httponly.
     */
    private boolean tokenSecured = false;
    private boolean tokenHttpOnly = true;
    
    /**
     * Returns null when called outside a request that this filter accepted, for example on another
     * thread or for an open URL.
     */
    public static String getCurrentToken () {
    	return tlCurrentTokenValue.get () ;
    }
    
    public static boolean isCerbereFiltered () {
    	return Boolean.TRUE.equals (tlCerbereFiltered.get ()) ;
    }

    /**
     * Order matters: the Logger is set up before any logging, and ProxyNoyau must be built before
     * getAppNiveau is asked. Any failure throws ServletException and leaves initialized false.
     */
    public void init(FilterConfig config) throws ServletException {

        initialized = false;
        filterConfig = config;

        try {
            Class.forName("java.lang.StringBuilder");
        } catch (Throwable e) {
            throw new ServletException("JVM version 1.5 minimum requis");
        }

        // parametrage du filtre
        appid = config.getInitParameter("applicationId");
        appEntry = config.getInitParameter("applicationEntree");
        String cfgParam = config.getInitParameter("conf");
        String logLevel = config.getInitParameter("log.niveau");
        String logFile = config.getInitParameter("log.fichier");
        String openURL = config.getInitParameter("urls-ouvertes");
        String hashKey = config.getInitParameter("cle");
        String mruSize = config.getInitParameter("cache.taille");
        String mruTimeout = config.getInitParameter("cache.duree");
        String chType = config.getInitParameter("challenge.type");
        String chTimeout = config.getInitParameter("challenge.duree");
        String chFlushTimeout = config.getInitParameter("challenge.purge");
        String certKSFile = config.getInitParameter("bouchon.cert.ks");
        String certKSPwd = config.getInitParameter("bouchon.cert.ks.passe");
        
        // log
        try {
            // Every later error path logs through logger, so this must succeed first or init
            // aborts.
            Logger.init(logLevel, logFile);
            logger = Logger.getLogger(getClass());
            logger.config("traces actives");
        } catch (Exception e) {
            throw new ServletException("traces inactives :" + e.getMessage());
        }

        // identifiant application
        if (appid == null || appid.trim().length() == 0) {
            throw new ServletException(
                    "identifiant d'application manquant dans la configuration du filtre (applicationid)");
        }

        // The type defaults to 1 when challenge.type is empty. The timeout and purge values change
        // only when given, and otherwise the logged getters show what ChallengeLogin already
        // holds. Any non-numeric value aborts init.
        ChallengeLogin clogin = ChallengeLogin.getInstance();
        try
        {
            clogin.setType(Integer.parseInt(TextUtils.nonVide(chType, "1")));
            logger.config("challenge type : " + clogin.getType());
            
            if (chTimeout != null) clogin.setTimeout(Integer.parseInt(chTimeout));
            logger.config("challenge durée (s) : " + clogin.getTimeout());
            
            if (chFlushTimeout != null) clogin.setFlushTimeout(Integer.parseInt(chFlushTimeout));
            logger.config("challenge fréquence de purge (s) : " + clogin.getFlushTimeout());
        }
        catch (NumberFormatException e) {
            String msg = "paramètre de challenge incorrect : " + e.getMessage();
            logger.error(msg);
            throw new ServletException(msg, e);
        }
        
        // session web
        if (TextUtils.isTrue(config.getInitParameter("jsession-create")))
            jcreate = true;

        // fichier de configuration
        cfgParam = TextUtils.nonVide(cfgParam, Constantes.CFG_FILE);
        logger.config("fichier de configuration cherché : " + cfgParam);

        boolean found = false;
        InputStream cfgIS = null;
        
        // Lookup order: first the value as a plain file path, then the same name under WEB-INF of
        // the web application's real path. getRealPath can return null, in which case the WEB-INF
        // attempt is skipped.
        File cfgFile = new File(cfgParam);
        found=cfgFile.isFile(); 
        if(!found) {
        	String cpath = config.getServletContext().getRealPath("/");
        	if(cpath!=null) {
        		cfgFile = new File(cpath+File.separator+"WEB-INF"+File.separator+cfgParam);
        		found=cfgFile.isFile();
        		logger.dev("fichier de configuration trouvé sous WEB-INF");
        	}
        }
        
        if(found) {
        	try {
        	 cfgIS = new BufferedInputStream(new FileInputStream(cfgFile));
        	}catch(IOException e) {
        		logger.error("Accès fichier conf impossible"+ e.getMessage());
        		throw  new ServletException(e.getMessage(),e);
        	}
        }else {//par defaut chercher dans le classpath
        	// The leading slash makes the name absolute from the classpath root. A missing
        	// resource gives null, which is rejected just below.
        	cfgIS = getClass().getResourceAsStream("/" + cfgParam);
        }
        
        if (cfgIS == null) {
            String msgerr = "fichier de configuration introuvable [" + cfgParam + "]";
            logger.error(msgerr);
            throw new ServletException(msgerr);
        }

        try {
            // ProxyNoyau.init reads the stream and publishes the singleton that getInstance and
            // checkToken use afterwards.
            ProxyNoyau.init(appid, cfgIS);
            cfgIS.close();
            logger.config("service noyau et annuaire créés");
        } catch (IOException e) {
            logger.error("service noyau et annuaire non créés : " + e.getMessage());
            throw new ServletException(e);
        }

        // attributs de sécurité de l'application (seul le niveau FORM, 0, est géré)
        if (ProxyNoyau.getInstance().getAppNiveau() != Constantes.AUTH_FORM) {
            String msgerr = "application non trouvée ou niveau d'accès requis incorrect (seul FORM est géré)";
            logger.error(msgerr);
            throw new ServletException(msgerr);
        }
        // The token key is set only when cle is non-empty; otherwise the token factory keeps the
        // key it already had.
        if (hashKey != null && hashKey.length() != 0) {
            ProxyNoyau.setKey(hashKey);
            logger.config("fabrique de jetons initialisée");
        }

        // acces serveur d'authentification
        try {
            ProxyAuthentification.init(appid);
            logger.config("service d'authentification initialisé");
        } catch (IOException e) {
            logger.error(e.getMessage());
            throw new ServletException(e);
        }

        // url non protege
        logger.config("recherche d'URL non protégées");

        // With no urls-ouvertes, the default is the case-insensitive media regex. For example,
        // "/img/Logo.PNG" is then served without a token.
        if (openURL == null) {
            openURL = "re:i:#MEDIA_RE";
        }
        // Returns null when no valid pattern is found; doFilter then skips the open-URL check
        // entirely.
        openReURLS=configReURL(openURL);

        // directives anti-caching
        if (TextUtils.isTrue(config.getInitParameter("cache-directives"))) {
            logger.config("renforcement de la protection anti-cache");
            cacheProtect = true;
        } else {
            logger.config("aucune protection spécifique anti-cache");
        }

        // Sécurisation référence de session
        this.tokenSecured = TextUtils.isTrue(config.getInitParameter("session.secure"));
        logger.config("Paramètre [Attribut Secure sur session Cerbere] : "+tokenSecured);

        // HttpOnly is dropped only by an explicit false value, while Secure needs an explicit
        // true.
        this.tokenHttpOnly = ! TextUtils.isFalse(config.getInitParameter("session.httponly"));
        logger.config("Paramètre [Attribut HttpOnly sur session Cerbere] : "+tokenHttpOnly);

        // MRU cache jeton
        mruSize = TextUtils.nonVide(mruSize, "50");
        mruTimeout = TextUtils.nonVide(mruTimeout, "300");
        // With the defaults of 50 entries and 300 s, this builds MRUMemoryStore(50, 300000),
        // because the store expects milliseconds. A non-numeric size or duration aborts init.
        if (!mruSize.equals("0")) {
            try {
                int size = Integer.parseInt(mruSize);
                int timeout = Integer.parseInt(mruTimeout);

                mru = new MRUMemoryStore(size, timeout * 1000);
                useMru = true;
                logger.config("cache jetons (MRU) initialisé");
            } catch (NumberFormatException e) {
                String msgerr = "cache jetons (MRU) non initialisé : " + e.getMessage();
                logger.error(msgerr);
                throw new ServletException(msgerr);
            }
        }
        
        //KeyStore des Certificats du bouchon de test
        if(TextUtils.isEmpty(certKSFile))
        	certKSFile = "/cerbere-bouchon-certificats.jks";
        
        // Empty keystore parameters fall back to a built-in classpath path and password; a failed
        // load aborts init.
        if(TextUtils.isEmpty(certKSPwd))
        	certKSPwd = "cerbere";
        
        try {
        	CertStore.setKeyStore(certKSFile, certKSPwd);
        }catch(Exception e) {
        	throw new ServletException("keystore des certificats de test non chargé : " +e.getMessage());
        }

        // Reached only when every earlier step succeeded, which unlocks doFilter.
        initialized = true;
        logger.config("filtre initialisé");
    
    }

    /**
     * Clears initialized so later requests fail fast. Errors from Logger.close go to the servlet
     * context log instead of logger.
     */
    public void destroy() {

        initialized = false;
        logger.config("arrêt filtre Cerbère");
        
        try {
            Logger.close();
        }catch (Exception e) {
            filterConfig.getServletContext().log("erreur d'arrêt du filtre" + e.getMessage());
        }
    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
            throws IOException, ServletException {

        // Rejects requests that arrive before a successful init or after destroy.
        if (!initialized) {
            String msgerr = "fitre non initialisé";
            logger.error(msgerr);
            throw new UnavailableException(msgerr);
        }

        HttpServletRequest request = null;
        HttpServletResponse response = null;
        // A non-HTTP request fails the cast and is refused.
        try {
            request = (HttpServletRequest) req;
            response = (HttpServletResponse) res;
        } catch (ClassCastException e) {
            String msgerr = "Seul le protocole HTTP est supporté par ce filtre";
            logger.error(msgerr);
            throw new ServletException(msgerr);
        }

        // jeton
        String rawToken = CookiesUtils.getCookieValue(request, Constantes.TOKEN_NAME);
        // Strips every character matched by Constantes.XSS_NOT_ALPHANUM. The cleaned value is the
        // one used for the cache lookup, checkToken and the thread-local.
        if (rawToken != null) {
        	// retrait (force) si tentative de XSS
            rawToken = Constantes.XSS_NOT_ALPHANUM.matcher(rawToken).replaceAll("");
        }

        // The URL is the path the container serves, relative to the context path and without path
        // parameters, so open-URL patterns are written without the context path.
        String url = request.getServletPath() + TextUtils.nonNul(request.getPathInfo());
       
        // URL non securisees
        
        if(this.openReURLS != null) {
        	// The first pattern that matches the whole URL wins. Open URLs skip the challenge and
        	// the token check, and get neither REQ_OK_ATTR nor the thread-locals. Example: servlet
        	// path "/css" plus path info "/site.css" gives "/css/site.css", which matches the
        	// default pattern.
        	for(int i=0; i< this.openReURLS.length; i++) {
        		if (openReURLS[i].matcher(url).matches()) {
                    logger.debug("URL non sécurisée, laisser passer [" + url + "]");
                    chain.doFilter(req, res);
                    return;
                }
        	}
        }
        
        // mécanisme de challenge
        if (request.getParameter(Constantes.CERBERE_PARAM) != null) {
        	// Challenge requests are handled whatever the token, and the chain is not called. The
        	// Secure cookie flag is used when it is configured or when the request itself arrived
        	// over HTTPS.
        	boolean secured = tokenSecured || request.isSecure();
            ProxyAuthentification.service(request, response, secured, tokenHttpOnly);
            return;
        }

        // No cookie means no token check at all: the client is redirected straight to the login
        // URL.
        if (rawToken == null) {
            logger.debug("pas de jeton Cerbère, authentification");
            response.sendRedirect(URLBuilder.getAuthURL(request, appEntry, appid, Constantes.URL_DO_LOGIN));
            return;
        }

        // filtre
        if (useMru && mru.get(rawToken) != null) {
            logger.debug("jeton Cerbère dans MRU, laisser passer");

            // The cache headers are decided here, before the chain runs, so only headers already
            // on the response count as caching ones.
            nocache(response);
            req.setAttribute(Constantes.REQ_OK_ATTR, true);
            try
            {
            	// The finally block below clears both per-thread values even if the chain throws.
            	tlCurrentTokenValue.set (rawToken) ;
            	tlCerbereFiltered.set (Boolean.TRUE);
            	chain.doFilter(req, res);
            }
            finally
            {
            	tlCurrentTokenValue.remove();
            	tlCerbereFiltered.remove () ;
            }

            return;
        } else if (ProxyNoyau.getInstance().checkToken(rawToken)) {
            // Only tokens that checkToken accepted go into the cache, keyed by the cleaned token.
            if (useMru) mru.store(rawToken, rawToken);

            logger.debug("jeton Cerbère validé, laisser passer");
            
            nocache(response);
            // With jsession-create, a web session is created only when none exists yet.
            if (jcreate && request.getSession(false) == null) {
                request.getSession(true);
                logger.debug("session web créée");
            }
            
            req.setAttribute(Constantes.REQ_OK_ATTR, true);
            try
            {
            	tlCurrentTokenValue.set (rawToken) ;
            	tlCerbereFiltered.set (Boolean.TRUE);
            	chain.doFilter(req, res);
            }
            finally
            {
            	tlCurrentTokenValue.remove();
            	tlCerbereFiltered.remove () ;
            }
        } else {
            // A rejected token is not removed from the cookie; the client is simply sent to the
            // login URL again.
            logger.debug("jeton Cerbère invalide, authentification");
            response.sendRedirect(URLBuilder.getAuthURL(request, appEntry, appid, Constantes.URL_DO_LOGIN));
        }
    }

    /**
     * Adds the no-cache headers only when cacheProtect is on and no caching header is already set.
     * Expires 0 is the epoch date, so the page is already expired.
     */
    private void nocache(HttpServletResponse response) {

        if (cacheProtect && !isCacheable(response)) {
            response.setHeader("Cache-Control", "no-cache,private");
            response.setHeader("Pragma", "no-cache");
            response.setDateHeader("Expires", 0);
        }
    }

    /**
     * True as soon as any one of the four caching headers is already on the response.
     */
    private boolean isCacheable(HttpServletResponse response) {

        return (response.containsHeader("Expires")
                || response.containsHeader("Last-Modified")
                || response.containsHeader("Pragma") 
                || response.containsHeader("Cache-Control"));
    }
    
    /**
     * "re:i:" is tested before "re:" because the second is a prefix of the first. quoteReplacement
     * is needed because MEDIA_RE holds backslashes that replaceFirst would otherwise read as
     * escapes. Only the first placeholder is expanded. Entries are split on ';', trimmed, and
     * skipped when empty; an invalid regex is logged and ignored. Because doFilter uses matches(),
     * each pattern must cover the whole URL.
     */
    private 	Pattern[] configReURL(String listURL) {
    	boolean isRE = false; 
    	boolean isCaseInsensitive = false;
    	Pattern[] reURLS = null;
    	List<Pattern> regexps = new ArrayList<Pattern>();
    	
    	// URL non securisees
        if (listURL == null) {
            logger.config("aucune url particulière détectée");
            return null;
        }
        
        listURL = listURL.trim();
        if (listURL.startsWith("re:i:")) {
            listURL = listURL.substring(5).replaceFirst("#MEDIA_RE", Matcher.quoteReplacement(MEDIA_RE));
            isRE = true;
            isCaseInsensitive = true;
        } else if (listURL.startsWith("re:")) {
            listURL = listURL.substring(3).replaceFirst("#MEDIA_RE", Matcher.quoteReplacement(MEDIA_RE));
            isRE = true;
        } else {
            listURL = listURL.replaceFirst("#MEDIA", MEDIA);
        }

        if (isCaseInsensitive) {
            logger.config("URLs particulières insensible à la casse");
        }

        String[] urls = listURL.split(";");
        for (int i = 0; i < urls.length; i++) {
            try {
                String _url = urls[i].trim();
                if (_url.length() != 0) {
                    if (isRE) {
                        if (isCaseInsensitive) {
                            regexps.add(Pattern.compile(_url, Pattern.CASE_INSENSITIVE));
                        } else {
                            regexps.add(Pattern.compile(_url));
                        }
                        
                    } else {
                        // In plain mode, dots are escaped and each '*' becomes ".*". For example,
                        // "*.gif" becomes ".*\.gif", which matches "/a/b.gif" with case
                        // sensitivity.
                        _url = _url.replaceAll("\\.", "\\\\.").replaceAll("\\*", ".*");
                        regexps.add(Pattern.compile(_url));
                    }
                    logger.config("ajout URLs particulière [" + _url + "]");
                }
            } catch (PatternSyntaxException e) {
                String msgerr = "expression régulière incorrecte (=>ignorée) [" + urls[i].trim() + "]";
                logger.error(msgerr);
            }
        }
        
        // An empty result returns null rather than an empty array.
        if(regexps.size() != 0){
        	reURLS= new Pattern[regexps.size()];
        	for(int i=0;i<regexps.size();i++)
        		reURLS[i]= regexps.get(i);
        	logger.config("liste des URL particulières construite");
        }else
        	logger.config("aucune url particulière détectée");
        
        return reURLS;
    }
}
