package i2.application.cerbere.commun;

import lorlerex.filtre.api.CerbereImpl;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Classe utilisée par les applications pour obtenir les informations de l'utilisateur connecté.
 * Cette classe permet de récupérer des informations concernant l'utilisateur connecté mais
 * aussi d'autres utilisateurs par des fonctions type ``recherche''.
 * @see i2.application.cerbere.commun.Utilisateur
 * @see i2.application.cerbere.commun.Entite
 */
public abstract class Cerbere implements Serializable {

	/**
	 * Kept fixed so that serialized forms stay compatible; changing it makes data serialized
	 * earlier unreadable. In the constants below, AUTH_INCONNU (-1) lies outside the 0 to 3 range
	 * returned by getAuthNiveau. CERTIFICAT has the same value 1 as CERTIFICAT_1, so a switch on
	 * the level cannot list both as case labels. A test against CERTIFICAT also matches level 1
	 * only, not levels 2 or 3.
	 */
	private static final long serialVersionUID = 1L;

	/** Niveau d'authentification inconnu. */
	public static final int AUTH_INCONNU = -1;
	/** Authentification par formulaire. */
	public static final int FORMULAIRE = 0;
	/** Authentification par certificat de niveau 1. */
	public static final int CERTIFICAT_1 = 1;
	/** Authentification par certificat de niveau 2. */
	public static final int CERTIFICAT_2 = 2;
	/** Authentification par certificat de niveau 3. */
	public static final int CERTIFICAT_3 = 3;
	/** Authentification par certificat. */
	public static final int CERTIFICAT = 1;

	/**
	 * Méthode de création d'une instance de la classe <code>Cerbere</code>.
	 * La requête n'est pas utilisée ; l'appel est délégué à {@link #creation()}.
	 * @param requete Requête HTTP de l'utilisateur.
	 * @return Une instance de la classe <code>Cerbere</code>.
	 * @throws CerbereConnexionException Si une erreur est survenue lors de l'instanciation de Cerbere.
	 */
	public static Cerbere creation(HttpServletRequest requete) throws CerbereConnexionException {
		// The request is never read, so the result does not depend on it and a null request is
		// accepted. Both overloads go through the same single creation path.
		return creation();
	}

	/**
	 * Méthode de création d'une instance de la classe <code>Cerbere</code>.
	 * @return Une instance de la classe <code>Cerbere</code>.
	 * @throws CerbereConnexionException Si une erreur est survenue lors de l'instanciation de Cerbere.
	 */	
	public static Cerbere creation() throws CerbereConnexionException {
		// Creation is delegated to CerbereImpl. Whatever it returns, or the
		// CerbereConnexionException it throws, is passed to the caller unchanged; no check or
		// wrapping is done here.
		return CerbereImpl.creation();
	}

	/**
	 * Retourne l'object <code>Application</code> représentant l'application de l'utilisateur courant
	 * dans le contexte sécurisé par le filtre CERBERE.
	 * @return un objet Application contenant les informations sur le contexte.
	 */
	public abstract Application getApplication();

	/**
	 * Retourne l'object <code>Habilitation</code> représentant les profils habilité de l'utilisateur courant
	 * pour l'application dans le contexte sécurisé par le filtre CERBERE.
	 * @return une instance de la classe <code>Habilitation</code>.
	 */
	public abstract Habilitation getHabilitation();

	/**
	 * Retourne l'utilisateur connecté.
	 * @return Une instance de la classe <code>Utilisateur</code>.
	 */
	public abstract Utilisateur getUtilisateur();

	/**
	 * Retourne l'entreprise de l'utilisateur connecté.
	 * @return Une instance de la classe <code>Entreprise</code>.
	 */
	public abstract Entreprise getEntreprise();

	/**
	 * Relance l'authentification de l'utilisateur.
	 * @param requete Requête HTTP de l'utilisateur.
	 * @param reponse Réponse HTTP de l'utilisateur.
	 * @param urlRedirection Adresse de redirection.
	 * @throws CerbereConnexionException Si une erreur est survenue.
	 */
	public abstract void reAuthentification(HttpServletRequest requete, HttpServletResponse reponse, String urlRedirection) throws CerbereConnexionException;

	/**
	 * Relance l'authentification de l'utilisateur avec un niveau d'authentification donné.
	 * @param requete Requête HTTP de l'utilisateur.
	 * @param reponse Réponse HTTP de l'utilisateur.
	 * @param urlRedirection Adresse de redirection.
	 * @param authNiveau Niveau d'authentification demandé.
	 * @throws CerbereConnexionException Si une erreur est survenue.
	 */	
	public abstract void reAuthentification(HttpServletRequest requete, HttpServletResponse reponse, String urlRedirection, int authNiveau) throws CerbereConnexionException;

	/**
	 * Déloggue l'utilisateur courant de l'application.
	 * @param requete Requête HTTP de l'utilisateur.
	 * @param reponse Réponse HTTP de l'utilisateur.
	 * @throws CerbereConnexionException Si une erreur est survenue durant le déloggage de l'utilisateur.
	 */
	public abstract void logoff(HttpServletRequest requete, HttpServletResponse reponse) throws CerbereConnexionException;

	/**
	 * Déloggue l'utilisateur courant de l'application.
	 * @param requete Requête HTTP de l'utilisateur.
	 * @param reponse Réponse HTTP de l'utilisateur.
	 * @param adresseRetour Adresse de retour.
	 * @throws CerbereConnexionException Si une erreur est survenue durant le déloggage de l'utilisateur.
	 */
	public abstract void logoff(HttpServletRequest requete, HttpServletResponse reponse, String adresseRetour) throws CerbereConnexionException;

	/**
	 * Retourne une instance de la classe <code>Entite</code>.
	 * Cette méthode est utilisée par le module pour retrouver une entité grâce au nom
	 * de celle-ci.
	 * @param nomEntite Nom de l'entité à retrouver.
	 * @return une instance de la classe <code>Entite</code>.
	 * @throws CerbereException Si une erreur est survenue.
	 */
	public abstract Entite findEntite(String nomEntite) throws CerbereException;

	/**
	 * Retourne une instance de la classe <code>Utilisateur</code>.
	 * Cette méthode est utilisée par le module pour retrouver un utilisateur grâce a
	 * une recherche sur son e-mail.
	 * @param email Adresse du mail de l'utilisateur.
	 * @return une instance de la classe <code>Utilisateur</code>.
	 * @throws CerbereException Si une erreur est survenue.
	 */
	public abstract Utilisateur findUtilisateurByMel(String email) throws CerbereException;

	/**
	   * Recherche d'utilisateur(s) par un couple Unite/Bureau.
	   *
	   * @param unite <code>String</code> : unité des utilisateurs recherchés
	   * @param includeDeactivated if <tt>true</tt> include deactivated users
	   * @param bureau <code>String</code> : bureau des utilisateurs recherchés
	   * @param searchString chaîne de recherche
	   * @return Une liste d'utilisateurs.
	   * @throws CerbereException Si une erreur est survenue.
	   */
	public abstract List<Utilisateur> findUtilisateurs(String unite, boolean includeDeactivated, String bureau, String searchString) throws CerbereException;

	  /**
	   * Takes the same four criteria as findUtilisateurs, in the same order, but returns a list of
	   * strings instead of Utilisateur objects. The unite and bureau arguments sit on either side
	   * of includeDeactivated, so swapping them still compiles without error. The same order holds
	   * in findUtilisateursAttributs.
	   */
	  public abstract List<String> findUtilisateursMel(String unite, boolean includeDeactivated, String bureau, String searchString) throws CerbereException;

	 /**
	   * Recherche des champs en plus de findUtilisateurs pour un couple Unite/Bureau.
	   *
	   * @param unite <code>String</code> : unité des utilisateurs recherchés
	   * @param includeDeactivated if <tt>true</tt> include deactivated users
	   * @param bureau <code>String</code> : bureau des utilisateurs recherchés
   	   * @param searchString chaîne de recherche
	   * @param champ champ à retourner
	   * @return Une liste d'utilisateurs et d'attributs.
	   * @throws CerbereException Si une erreur est survenue.
	   */
	  public abstract List<Map<String, String>> findUtilisateursAttributs(String unite, boolean includeDeactivated, String bureau, String searchString, String champ) throws CerbereException;
}
