package i2.application.cerbere.commun;

import java.io.Serializable;
import java.util.Map;

/**
 * Information sur une personne.
 * 
 */
public interface Personne extends Serializable {
	/**
	 * Key names for getValeur. As interface fields they are implicitly public static final. Each
	 * key string equals its field name, except the civility values below.
	 */
	public static String CIVILITE    = "CIVILITE";
	/**
	 * Entite declares NOM and UNITE with the same strings. A type that inherits both interfaces
	 * must qualify these names, since a bare NOM or UNITE would be ambiguous and would not
	 * compile.
	 */
	public static String NOM         = "NOM";
	public static String PRENOM      = "PRENOM";
	public static String MATRICULE   = "MATRICULE";
	public static String MEL         = "MEL";
	public static String UNITE       = "UNITE";
	public static String TEL         = "TEL";
	public static String TEL_MOBILE  = "TEL_MOBILE";
	public static String FAX         = "FAX";
	public static String ADR_RUE     = "ADR_RUE";
	public static String ADR_CODEPOSTAL = "ADR_CODEPOSTAL";
	public static String ADR_VILLE   = "ADR_VILLE";
	public static String ADR_PAYS_CODE = "ADR_PAYS_CODE";
	public static String ADR_PAYS_NOM  = "ADR_PAYS_NOM";
	public static String ID          = "ID";
	/**
	 * CIVILITE_M and CIVILITE_F do not follow the pattern of the other constants. Their strings
	 * are single letters, not the field name, so they must not be passed to getValeur as keys.
	 */
	public static String CIVILITE_M  = "M";
	public static String CIVILITE_F  = "F";
	/**
	 * Together with UNITE, BUREAU replaces the deprecated LDAP_DN key. A lookup moving off LDAP_DN
	 * needs both keys.
	 */
	public static String BUREAU      = "BUREAU";
	public static String LOGIN       = "LOGIN";
	/** @deprecated Utilisez les constantes UNITE et BUREAU */
	public static String LDAP_DN     = "LDAP_DN";
	/** @deprecated Utilisez la constante UNITE */
	public static String LDAP_OU     = "LDAP_OU";
	/** @deprecated Utilisez la constante UNITE */
	public static String LDAP_O      = "LDAP_O";
											  		
	/**
	 * Retourne la valeur de l'identifiant du demandeur.
	 * @return L'identifiant du demandeur.
	 */
	public String getIdentifiant();
	
	/**
	 * Retourne la valeur de la civilité de l'utilisateur. 
	 * @return La civilité du demandeur.
	 */
	public String getCivilite();
		
	/**
	 * Retourne le nom de l'utilisateur.
	 * @return Le nom de l'utilisateur.
	 */
	public String getNom();

	/**
	 * Retourne le prénom de l'utilisateur.
	 * @return Le prénom de l'utilisateur.
	 */
	public String getPrenom();

	/**
	 * Retourne le numéro matricule de l'utilisateur.
	 * @return Le matricule de l'utilisateur.
	 */
	public String getMatricule();

	/**
	 * Retourne l'adresse e-mail de l'utilisateur.
	 * @return L'adresse e-mail de l'utilisateur.
	 */
	public String getMel();

	/**
	 * Indique si les informations utilisateur sont vérifiées.
	 * @return true si les informations utilisateurs sont vérifiées, false dans le cas contraire.
	 */
	public boolean isVerifie();

	/**
	 * Retourne le téléphone fixe de l'utilisateur.
	 * @return Le téléphone fixe de l'utilisateur.
	 */
	public String getNumTelFixe();

	/**
	 * Retourne le téléphone mobile de l'utilisateur.
	 * @return Le téléphone mobile de l'utilisateur.
	 */
	public String getNumTelMobile();

	/**
	 * Retourne le numéro de fax de l'utilisateur.
	 * @return Le numéro de fax de l'utilisateur.
	 */
	public String getNumFax();

	/**
	 * Retourne le numéro et la rue de l'adresse physique professionelle de l'utilisateur.
	 * @return Le numéro et la rue de l'adresse physique professionelle de l'utilisateur.
	 */
	public String getAdresseRue();

	/**
	 * Retourne le code postal de la commune de l'adresse physique professionelle de l'utilisateur.
	 * @return Le code postal de l'adresse physique professionelle de l'utilisateur.
	 */
	public String getAdresseCodePostal();

	/**
	 * Retourne le nom de la commune de l'adresse physique professionelle de l'utilisateur.
	 * @return Le nom de la ville de l'adresse physique professionelle de l'utilisateur.
	 */
	public String getAdresseVille();

	/**
	 * Retourne le code ISO à 2 lettres (en majuscules) du pays, dans lequel se
	 * trouve physiquement rattachée l'utilisateur.
	 * @return Le code ISO du pays.
	 */
	public String getAdressePaysCode();

	/**
	 * Retourne le nom en français du pays, dans lequel se trouve physiquement
	 * rattachée l'utilisateur.
	 * @return Le nom en français du pays.
	 */
	public String getAdressePaysNom();

	/**
	 * Retourne le code de l'unité de rattachement de l'utilisateur.
	 * @return Le code de l'unité de rattachement.
	 */
	public String getUnite();

	/**
	 * Retourne le code du bureau de localisation de l'utilisateur.
	 * @return Le bureau de localisation de l'utilisateur.
	 */
	public String getBureau();

	/**
	 * Retourne le login de l'utilisateur.
	 * @return Le login de l'utilisateur.
	 */
	public String getLogin();

	/**
	 * Retourne une valeur liée à l'utilisateur en cours.
	 * @param cle Nom de la valeur à rechercher, par exemple l'une des constantes
	 * de l'interface.
	 * @return La valeur de la clé.
	 * @throws CerbereUtilisateurException Si une erreur est survenue
	 * lors de la récupération de l'information.
	 */
	public String getValeur(String cle) throws CerbereUtilisateurException;

	/**
	 * Retourne l'ensemble des attributs de l'utilisateur.
	 * @return Une collection composée des <code>clés</code> et <code>valeurs</code> d'un utilisateur.
	 */
	public Map<String, String> getValeurs();
}
