package lorlerex.auth;

import lorlerex.filtre.api.CertStore;
import lorlerex.noyau.ServiceAnnuaire;
import lorlerex.noyau.ServiceNoyau;
import lorlerex.util.Constantes;
import lorlerex.util.Logger;

import java.security.KeyStoreException;

/**
 * Service d'accès aux données Noyau.
 */
public class ProxyNoyau {
	
	private String appid;
	private static ProxyNoyau _instance;
	
	private static Logger logger = Logger.getLogger(ProxyNoyau.class);
	
	

	
	protected ProxyNoyau(String appid) {
		this.appid = appid;
	}
	
	public static synchronized void init(String appid) {
		// Each call replaces the previous instance; HttpAuthentificateur.init calls it on every
		// initialisation.
		_instance = new ProxyNoyau(appid);
	}
	
	public static ProxyNoyau getInstance() {
		if(_instance == null) {
			logger.error("service noyau non initialisé");
			throw new IllegalStateException("service noyau non initialisé");
		}
		return _instance;
	}
	
	/**
	 * Acces authorisé si le compte est actif.
	 * @param login identifiant à valider
	 * @return retour brut reçu de la plateforme
	 */
	public int isAuthorized(String login) {
		// Passes a null password and a null challenge; this is used to test whether the anonymous
		// account is allowed.
		return isAuthorized(login, null);
	}

	/**
	 * Acces authorisé si le compte est actif et le mot de passe cohérent.
	 * @param login identifiant à valider
	 * @param password mot de passe à valider
	 * @return retour brut reçu de la plateforme
	 */
	public int isAuthorized(String login, String password) {
		return isAuthorized(login, password, null);
	}
	
	/**
	 * Acces authorisé si le compte est actif et le mot de passe cohérent.
	 * @param login identifiant à valider
	 * @param password mot de passe à valider
	 * @param challenge challenge de protection vers une attaque en rafale
	 * @return retour brut reçu de la plateforme
	 */
	public int isAuthorized(String login, String password, String challenge) {
		// The result is compared by callers against the Constantes.LOGIN_* codes.
		return ServiceNoyau.getInstance().isAuthorized(appid, login, password, challenge);
	}

	/**
	 * Création d'un Secure Token pour usage inter-application.
	 * @param login identifiant pour lequel générer le jeton.
	 * @return secure token
	 */
	public String createToken(String login) {
		// Form level is the default. It is raised to AUTH_CERT_1 only when a certificate exists
		// for the login's mail, and keystore errors keep the form level.
		int niveauAuth = Constantes.AUTH_FORM;
		
		try {
			if(CertStore.getInstance().getX509(ServiceAnnuaire.getInstance().findMailByLogin(login)) != null) {
				logger.debug("Authentification par certificat : " + login);
				niveauAuth = Constantes.AUTH_CERT_1; 
			}
		} catch (KeyStoreException e) {
			logger.error("Erreur de lecture du keystore : " + e.getMessage());
		}
		
		return ServiceNoyau.getInstance().createToken(appid, login, niveauAuth);
	}	

}
