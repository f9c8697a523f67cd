package lorlerex.filtre.api;

import lorlerex.filtre.FiltreCerbere;
import lorlerex.filtre.ProxyNoyau;
import lorlerex.filtre.URLBuilder;
import lorlerex.util.Constantes;

import i2.application.cerbere.commun.Application;
import i2.application.cerbere.commun.Cerbere;
import i2.application.cerbere.commun.CerbereConnexionException;
import i2.application.cerbere.commun.CerbereException;
import i2.application.cerbere.commun.Entite;
import i2.application.cerbere.commun.Entreprise;
import i2.application.cerbere.commun.Habilitation;
import i2.application.cerbere.commun.Utilisateur;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Filter-side Cerbere object for one request; search methods are gated by the application's API
 * authorisation level.
 */
public class CerbereImpl extends Cerbere {

	private static final long serialVersionUID = 2L;
	private Application application;
	private Utilisateur utilisateur;
	private Entreprise entite;
	private Habilitation habilitation;
	private int apiAuth;
	
	/* La requête n'est pas utilisée : la création s'appuie sur le jeton courant du filtre.
	 */
	public static Cerbere creation(HttpServletRequest request) throws CerbereConnexionException {
		return creation();
	}
	public static Cerbere creation() throws CerbereConnexionException {
		// Only works on a request that went through the Cerbere filter; otherwise there is no
		// current token.
		if (!FiltreCerbere.isCerbereFiltered())
			throw new CerbereConnexionException("API Cerbères indisponibles : requête non filtrée par Cerbère.");
		
		return ProxyNoyau.getInstance().createCerbere(FiltreCerbere.getCurrentToken());
	}

	public Application getApplication() {
		return application;
	}
	public void setApplication(Application app) {
		this.application = app;
	}

	public Habilitation getHabilitation() {
		return habilitation;
	}
	// laissé public même si pas accessible côté API Cerbère.
	public final void setHabilitation(Habilitation habilitation) {
		this.habilitation = habilitation;
	}

	public Utilisateur getUtilisateur() {
		return this.utilisateur;
	}
	// laissé public même si pas accessible côté API Cerbère.
	public final void setUtilisateur(Utilisateur user) {
		// The cast requires a UtilisateurImpl; a null user or another implementation throws here,
		// unlike setEntreprise.
		this.utilisateur = user;
		((UtilisateurImpl)this.utilisateur).setCerbere(this);
	}

	public Entreprise getEntreprise() {
		return this.entite;
	}
	// laissé public même si pas accessible côté API Cerbère.
	public final void setEntreprise(Entreprise entite) {
		this.entite = entite;
		// A null company is accepted and left unlinked.
		if (entite != null)
			((EntiteImpl)this.entite).setCerbere(this);
	}
	
	
	//--------------------------------------------------------------------------
	// API Cerbère non existantes cote filtre
	//--------------------------------------------------------------------------

	/**
	 * Mémorise dans l'objet Cerbère le niveau d'autorisation de l'applicatif (0 : aucun accès aux recherches)
	 */
	public void setAPIAuthorisation(int auth) {
		this.apiAuth = auth;
	}
	
	protected int getAPIAuthorisation() {
		return this.apiAuth;
	}
	
	
	/**
	 * Obtient l'entité recherchée.
	 *
	 * @param nom nom exact de l'entité
	 * @return renvoie un objet Entite correctement alimenté lorsque l'entité existe et accessible, null sinon
	 * @throws CerbereException
	 * L'application n'a pas les droits.
	 */
	@Override
	public Entite findEntite(String nom) throws CerbereException {
		// Checked before any lookup, so an unauthorised application never reaches the proxy.
		if (this.apiAuth == Constantes.API_AUTH_NONE)
			throw new CerbereException("Droits application insuffisants");
		EntiteImpl entite = (EntiteImpl) ProxyNoyau.getInstance().findEntite(nom);
		// The returned entity is linked back to this object so its own searches reuse the same
		// authorisation level.
		if (entite != null)
			entite.setCerbere(this);
		return entite;
		
	}

	/**
	 * Obtient les informations relatives à un utilisateur.
	 * 
	 * @param mel email unique de l'utilisateur
	 * @return utilisateur
	 * @throws CerbereException
	 * L'application n'a pas les droits.
	 */
	@Override
	public Utilisateur findUtilisateurByMel(String mel) throws CerbereException {
		if (this.apiAuth == Constantes.API_AUTH_NONE)
			throw new CerbereException("Droits application insuffisants");
		UtilisateurImpl user = (UtilisateurImpl) ProxyNoyau.getInstance().findUtilisateurByMel(mel);
		// Habilitations are cleared before the user is handed out; an unknown mail gives null.
		if (user != null)
			user.setHabilitations(null);
		return user;
	}

	/**
	 * Recherche une liste d'email utilisateurs.
	 *
	 * @param entite nom de la dernier entité où rechercher l'annuaire
	 * @param recursif si vrai la recherche s’effectue dans les sous entités sinon dans l’entité fournie
	 * @param profil restreint les mel à des utilisateurs possedant le profil
	 * @param restriction restreint les mel à des utilisateurs ayant une autorisation pour le profil avec cette portée
	 * @return liste des adresses mel des utilisateurs trouvés
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public List<String> findUtilisateursMel(String entite, boolean recursif, String profil, String restriction) throws CerbereException {
		if (this.apiAuth == Constantes.API_AUTH_NONE)
			throw new CerbereException("Droits application insuffisants");
		// Only the "MEL" attribute is requested, so each result map is expected to carry that key.
		List<?> atts = ProxyNoyau.getInstance().findUtilisateur(entite, recursif, profil, restriction, "MEL");
		List<String> mels = new ArrayList<>();
		for (int i = 0; i < atts.size(); i++) {
			// A map without "MEL" adds null to the list rather than being skipped.
			mels.add((String) ((Map)atts.get(i)).get("MEL"));
		}
		return mels;
	}
	
	@Override
	public List<Utilisateur> findUtilisateurs(String entite, boolean recursif, String profil, String restriction) throws CerbereException {
		if (this.apiAuth == Constantes.API_AUTH_NONE)
			throw new CerbereException("Droits application insuffisants");
		// The same proxy call as above, but with null attributes it returns full user objects,
		// whose habilitations are then cleared.
		List<Utilisateur> users = ProxyNoyau.getInstance().findUtilisateur(entite, recursif, profil, restriction, null);
		for (Utilisateur user : users) {
			((UtilisateurImpl)user).setHabilitations(null);
		}
		return users;
	}
	
    /**
     * Recherche une liste d'utilisateurs.
     *
     * @param entite nom de la dernier entité où rechercher l'annuaire
     * @param recursif si vrai la recherche s’effectue dans les sous entités sinon dans l’entité fournie
     * @param profil restreint les utilisateurs à ceux possedant le profil
     * @param restriction restreint les utilisateurs à ceux ayant une autorisation pour le profil avec cette portée
     * @param attributs attributs ramenés pour chaque utilisateur
     * @return tableau de utilisateurs (Map : nom d'attribut, valeur d'attribut) ayant les attributs ramenés pour chaque utilisateur
	 * @throws CerbereException 
     */
	@Override
	public List<Map<String, String>> findUtilisateursAttributs(String entite, boolean recursif, String profil, String restriction, String attributs) throws CerbereException{
		if (this.apiAuth == Constantes.API_AUTH_NONE)
			throw new CerbereException("Droits application insuffisants");
		// Unlike the other searches, the raw attribute maps are returned as given by the proxy.
		return ProxyNoyau.getInstance().findUtilisateur(entite, recursif, profil, restriction, attributs);
	}

	
	//--------------------------------------------------------------------------
	// Gestion de la relation Cerbère - Utilisateur
	//--------------------------------------------------------------------------
	
	/**
	 * Demande une re-authentification de l'utilisateur.
	 * 
	 * @param request HttpServletRequest fourni par le conteneur à chaque requête Http
     * @param response HttpServletResponse fourni par le conteneur à chaque requête Http
     * @param urlRetour URL retour (null si sans intérêt)
	 */
	@Override
	public void reAuthentification(HttpServletRequest request, HttpServletResponse response, String urlRetour) throws CerbereConnexionException {
		reAuthentification(request, response, urlRetour, FORMULAIRE);
	}
	
	/**
	 * Demande une re-authentification de l'utilisateur.
	 * 
	 * @param request HttpServletRequest fourni par le conteneur à chaque requête Http
     * @param response HttpServletResponse fourni par le conteneur à chaque requête Http
     * @param urlRetour URL retour (null si sans intérêt)
	 * @param niveauAuthentification niveau d'authentification demandé (non pris en compte)
	 */
	@Override
	public  void reAuthentification(HttpServletRequest request, HttpServletResponse response, String urlRetour, int niveauAuthentification) throws CerbereConnexionException {
		try {
			// Needs an application to be set; a null application throws NullPointerException here.
			String appid = getApplication().getNom();
			// 3 : redirection de re-authentification
			String url = URLBuilder.getAuthURL(request, urlRetour, appid, Constantes.URL_DO_REAUTH);
			response.sendRedirect(url);
		} catch (IOException e) {
			throw new CerbereConnexionException(e);
		}
	}	
	
	/**
	 * Demande une déconnexion de l'utilisateur.
	 * 
	 * @param request HttpServletRequest fourni par le conteneur à chaque requête Http
     * @param response HttpServletResponse fourni par le conteneur à chaque requête Http
	 */
	@Override
	public void logoff(HttpServletRequest request, HttpServletResponse response) throws CerbereConnexionException {
		logoff(request, response, null);
	}
	
	/**
	 * Demande une déconnexion de l'utilisateur. Redirige l'utilisateur vers la page donnée
	 * en paramètre.
	 * 
	 * @param request
	 * @param response
	 * @param urlRetour page à afficher à la déconnexion (null si sans intérêt)
	 */
	@Override
	public void logoff(HttpServletRequest request, HttpServletResponse response, String urlRetour) throws CerbereConnexionException {
		try {
			// 1 : redirection de déconnexion
			String url = URLBuilder.getAuthURL(request, urlRetour, "", Constantes.URL_DO_LOGOFF);
			response.sendRedirect(url);
		} catch (IOException e) {
			throw new CerbereConnexionException(e);
		}
	}

}
