package lorlerex.auth;

import lorlerex.util.Constantes;
import lorlerex.util.CookiesUtils;
import lorlerex.util.FileUtils;
import lorlerex.util.Logger;
import lorlerex.util.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Matcher;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Service d'authentification par mot de passe.
 */
public class HttpAuthentificateur {

	private static final String FILES_DIR = "/lorlerex/auth/ressources/html";
	private String anonymeTxt = "disabled";
	private String htmlAuth;
	private String htmlLogoff;
	private static HttpAuthentificateur _instance;
	private static boolean initialized = false;
	private static Logger logger = Logger.getLogger(HttpAuthentificateur.class);
	
	private HttpAuthentificateur() {
	}
	
	public static HttpAuthentificateur getInstance() {
		if(_instance == null) {
			logger.error("service noyau non initialisé");
			throw new IllegalStateException("service noyau non initialisé");
		}
		return _instance;
	}
	
	public static synchronized void init(String appID) throws IOException {
		// The instance is assigned first so getInstance works during setup. initialized is set
		// only at the end, so service refuses requests until both templates are loaded.
		_instance = new HttpAuthentificateur();
		
		// 1 - initialisation des templates et regles
		HttpAuthentificateur me = getInstance();
		InputStream istr;
		
		// Anonymous access is decided once here. #ANONYME# becomes "" when allowed and stays
		// "disabled" otherwise.
		ProxyNoyau.init(appID);
		ProxyNoyau pn = ProxyNoyau.getInstance();
		if(pn.isAuthorized(Constantes.ANONYMOUS_UID) == Constantes.LOGIN_OK) {
			me.anonymeTxt = "";
			logger.config("Accès anonyme autorisé sur l'application");
		}
		
		// modele HTML d'authentification
		try {
			istr = FileUtils.getStream(FILES_DIR + "/login.html");
			if(istr == null) {
				String msgerr = "Formulaire d'authentification cerbère indisponible";
				logger.error(msgerr);
				throw new IOException(msgerr);
			}
			me.htmlAuth = FileUtils.toString(istr);
			istr.close();
			// parametrisation
			me.htmlAuth = me.htmlAuth.replaceAll("#ANONYME#", me.anonymeTxt);
			me.htmlAuth = me.htmlAuth.replaceAll("#APPID#", appID);
			logger.config("Formulaire d'authentification initialisé");
		} catch (IOException e) {
			logger.error(e.getMessage());
			throw new IOException(e.getMessage());
		}
		
		// modele HTML de déauthentification
		try {
			istr = FileUtils.getStream(FILES_DIR + "/logout.html");
			if(istr == null) {
				String msgerr = "Formulaire de désauthentification cerbère indisponible";
				logger.error(msgerr);
				throw new IOException(msgerr);
			}
			me.htmlLogoff = FileUtils.toString(istr);
			istr.close();
			logger.config("Formulaire de désauthentification initialisé");
		} catch (IOException e) {
			logger.error(e.getMessage());
			throw new IOException(e.getMessage());
		}
		
		initialized = true;
	}
	
	
	/**
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @param secure envoi d'un cookie Secure (sous reserve d'acces HTTPS)
	 * @param httpOnly envoi d'un cookie HttpOnly si la version du serveur servlet le permet. Cela previent notamment le cross scripting 
	 * @throws IOException erreur de flux
	 */
	public void service(HttpServletRequest request, HttpServletResponse response, boolean secure, boolean httpOnly) throws IOException {
		if(!initialized) {
			logger.error("service d'authentification non initialisé");
			throw new IllegalStateException("service d'authentification non initialisé");
		}
		// The value "1" serves the login or logoff page. Any other value is treated as a resource
		// path.
		if(request.getParameter(Constantes.CERBERE_PARAM) != null) {
			if("1".equals(request.getParameter(Constantes.CERBERE_PARAM))) {
				serviceHTML(request, response, secure, httpOnly);
			}
			else {
				serviceRessource(request, response);
			}
		}
		else {
			throw new IllegalStateException("URL incorrecte: " + request.getRequestURI());
		}
	}

	
	/**
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @param secure envoi d'un cookie Secure (sous reserve d'acces HTTPS)
	 * @param httpOnly envoi d'un cookie HttpOnly si la version du serveurs servlet le permet (prevention du cross scripting) 
	 * @throws IOException erreur d'I/O
	 */
	private void serviceHTML(HttpServletRequest request, HttpServletResponse response, boolean secure, boolean httpOnly) throws IOException {
		String tokenPath = TextUtils.nonVide(request.getContextPath(), "/");
		
		// Gestion des cookies et redirection
		int action = Constantes.URL_DO_LOGIN;
		try {
			// A missing or non-numeric action throws NumberFormatException and leaves the default,
			// login.
			action = Integer.parseInt(request.getParameter(Constantes.URL_PARAM_ACTION));
			if(logger.isDevEnabled()) {
				logger.dev("action sur service authentification: " + action);
			}
		} catch (NumberFormatException e) {}
		
		if(action == Constantes.URL_DO_LOGOFF) { // deconnexion - template alternatif
			// The cookie is deleted before the body is written, since headers cannot change once
			// the response is committed.
			CookiesUtils.deleteCookie(response, Constantes.TOKEN_NAME, tokenPath);
			response.setContentType("text/html");
			PrintWriter writer = response.getWriter();
			String out = null;
			
			// URL de retour
			String backURL = request.getParameter(Constantes.URL_PARAM_BACK_URL);

			// composition page deconnexion
			if(backURL != null && (backURL.startsWith("http://") || backURL.startsWith("https://"))) {
				backURL = Constantes.XSS_NOT_DEFAUT.matcher(backURL).replaceAll("");
				out = htmlLogoff.replaceAll("#302DELAY#", Integer.valueOf(5).toString()).replaceAll("#302URL#", Matcher.quoteReplacement(backURL));
			}
			else {
				// pas d'URL de retour exploitable
				out = htmlLogoff.replaceAll("#302DELAY#", Integer.valueOf(3600).toString()).replaceAll("#302URL#", "");
			}
			
			writer.print(out);
			writer.flush();
			return;
		}

		// Analyse des informations utilisateurs...
		int statut = Constantes.LOGIN_NO;
		String usrId = TextUtils.nonNul(request.getParameter("uid"));
		usrId = Constantes.XSS_NOT_MAIL.matcher(usrId).replaceAll("");
		String usrPwd = TextUtils.nonNul(request.getParameter("pwd"));
		String usrPwd2 = TextUtils.nonNul(request.getParameter("pwd2"));
		usrPwd2 = Constantes.XSS_NOT_ALPHANUM.matcher(usrPwd2).replaceAll("");
		String usrCh = TextUtils.nonNul(request.getParameter("ch"));
		usrCh = Constantes.XSS_NOT_DEFAUT.matcher(usrCh).replaceAll(""); // verif pas de XSS mais le challenge sera verifie par l'application
		String usrCh_e = TextUtils.nonNul(request.getParameter("ch_e"));
		usrCh_e = Constantes.XSS_NOT_ALPHANUM.matcher(usrCh_e).replaceAll("");
		String backURL = Constantes.XSS_NOT_DEFAUT.matcher(TextUtils.nonNul(request.getParameter(Constantes.URL_PARAM_BACK_URL))).replaceAll("");
		
		String usrAnonyme = TextUtils.nonNul(request.getParameter("anonyme"));
		usrAnonyme = Constantes.XSS_NOT_ALPHANUM.matcher(usrAnonyme).replaceAll("");
		
		// Analyse demande d'authentification
		if(usrId != null && usrId.length() != 0 || usrAnonyme.length() != 0) {
			boolean chOK = false;
			
			// interception acces anonyme
			if(usrAnonyme.length() != 0) {
				logger.debug("[anonyme] : entrée");
				// Anonymous access skips the challenge and sends neither password nor challenge.
				usrId = Constantes.ANONYMOUS_UID;
				usrPwd = null;
				usrCh = null;
				chOK = true;
			}
			
			// challenge emis et position d'un champ englobant: usrCh_e
			else {
				// The challenge is tied to the User-Agent header, the same one passed to
				// getChallenge when the form was rendered.
				chOK = ChallengeLogin.getInstance().validChallenge(usrCh, request.getHeader("User-Agent"));
				if(!chOK) logger.debug("[" + usrId + "] : challenge incorrect");
				// pas de champ englobant : mot de passe clair, le challenge est verifie sans servir au hachage
				if(usrCh_e.length() == 0) usrCh = null;
			}
			
			ProxyNoyau pn = ProxyNoyau.getInstance();
			
			if(chOK) {
				// An empty pwd falls back to the alphanumeric-filtered pwd2. For anonymous access
				// the password is null and stays null.
				if(usrPwd != null && usrPwd.length() == 0) usrPwd = usrPwd2;
				
				statut = pn.isAuthorized(usrId, usrPwd, usrCh);
				if(statut == Constantes.LOGIN_OK) { // compte actif
					logger.info("[" + usrId + "] : accès authorisé");
					// creation Token cote serveur
					String rawToken = ProxyNoyau.getInstance().createToken(usrId);
					
					// -> HTTPS ou préférence secure = true : secure
					boolean _secure = request.isSecure() || secure; 
					
					// HttpOnly param configuré
					logger.debug(String.format("Pose du jeton de session secondaire Cerbere; Secure=%b; HttpOnly=%b", _secure, httpOnly));
					CookiesUtils.setCookieSession(response, Constantes.TOKEN_NAME, rawToken, tokenPath, _secure, httpOnly);
					
					// Only relative or same-host URLs are followed. Anything else goes to the
					// context path.
					if(isLocalURL(backURL, request)) {
						response.sendRedirect(backURL);
					}
					else {
						logger.debug("URL de retour hors du serveur : " + backURL);
						response.sendRedirect(tokenPath);
					}
					return;
				}
				else {
					CookiesUtils.deleteCookie(response, Constantes.TOKEN_NAME, tokenPath); // efface le cookie sur le navigateur
					logger.info("[" + usrId + "] : accès refusé");
				}
			}
		}
		
		// Acces refuse, traite et envoie la page HTML
		if(statut != Constantes.LOGIN_OK) {
			// Nouveau Challenge
			String challenge = ChallengeLogin.getInstance().getChallenge(request.getHeader("User-Agent"));
			
			String out = htmlAuth.replaceAll("#UID#", TextUtils.nonNul(usrId));
			out = out.replaceAll("#URL#", Matcher.quoteReplacement(TextUtils.nonNul(backURL)));
			// The challenge holds only digits, '-' and '=', so it needs no quoting.
			out = out.replaceAll("#CH#", challenge);
			out = out.replaceAll("#ACTION#", Matcher.quoteReplacement(request.getRequestURI()));
			
			String msg = "";
			// LOGIN_NO and unlisted codes leave the message empty.
			switch (statut) {
			case Constantes.LOGIN_INCORRECT:
				msg = "Authentification incorrecte";
				break;
			case Constantes.LOGIN_BADPWD: // bad pwd
				msg = "Authentification incorrecte";
				break;
			case Constantes.LOGIN_FORBIDDEN: // unauthorized
				msg = "Vous n'avez pas accès à l'application";
				break;
			case Constantes.LOGIN_DISABLED: // bad status
				msg = "Votre compte est désactivé";
				break;
			case Constantes.LOGIN_UNKNOWN: // unknown login
				msg = "Authentification incorrecte";
				break;

			default:
				break;
			}
			
			out = out.replaceAll("#MSG#", TextUtils.nonNul(msg));
			
			response.setContentType("text/html");
			PrintWriter writer = response.getWriter();
			writer.print(out);
			writer.flush();
		}
	}
		
	/**
	 * @param url URL de retour
	 * @param request HttpServletRequest
	 * @return vrai si l'URL est relative ou designe le serveur courant
	 */
	private static boolean isLocalURL(String url, HttpServletRequest request) {
		try {
			URI uri = new URI(url);
			String scheme = uri.getScheme();
			if(scheme == null && uri.getRawAuthority() == null) {
				return true;
			}
			if(scheme == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
				return false;
			}
			return uri.getHost() != null && uri.getHost().equalsIgnoreCase(request.getServerName());
		} catch (URISyntaxException e) {
			return false;
		}
	}
		
	/**
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @throws IOException erreur de flux
	 */
	private void serviceRessource(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Never null here: service calls this only when the parameter is present.
		String path = request.getParameter(Constantes.CERBERE_PARAM);
		path = Constantes.XSS_NOT_DEFAUT.matcher(path).replaceAll("");
		if(path == null || path.length() == 0) {
			logger.debug("chemin de ressource absent");
			response.sendError(404);
			return;
		}
		// Rejecting ".." keeps the lookup inside FILES_DIR.
		if(path.indexOf("..") != -1) {
			logger.debug("nom d'image invalide");
			response.sendError(404);
			return;
		}
		
		// determine le type de fichier
		if(path.toLowerCase().endsWith(".html")) {
			response.setContentType("text/html");
		}
		else if(path.toLowerCase().endsWith(".gif")) {
			response.setContentType("image/gif");
		}
		else if(path.toLowerCase().endsWith(".jpeg") || path.toLowerCase().endsWith(".jpg")) {
			response.setContentType("image/jpeg");
		}
		else if(path.toLowerCase().endsWith(".png")) {
			response.setContentType("image/png");
		}
		else if(path.toLowerCase().endsWith(".js")) {
			response.setContentType("text/javascript");
		}
		else if(path.toLowerCase().endsWith(".css")) {
			response.setContentType("text/css");
		}
		else {
			// Unlisted extensions are sent as text/plain.
			response.setContentType("text/plain");
		}
		
		// envoi des donnees
		ServletOutputStream out = response.getOutputStream();
		try {
			FileUtils.sendData(FILES_DIR + "/" + path, out);
		} catch (FileNotFoundException e) {
			logger.error("ressource inconnue: " + path);
			// A missing file gives 404. Other I/O errors give 500 and are rethrown to the caller.
			response.sendError(404);
			return;
		} catch (IOException e) {
			logger.error("erreur envoi ressource" + e.getMessage());
			response.sendError(500);
			throw e;
		}
		
		out.close();
	}

}
