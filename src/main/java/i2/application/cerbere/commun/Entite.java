package i2.application.cerbere.commun;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Information sur une unité (ou entité).
 * 
 */
public interface Entite extends Serializable {
	/**
	 * Key names for getValeur. As interface fields they are implicitly public static final, so
	 * they cannot be reassigned.
	 */
	public static String NOM     = "NOM";
	/**
	 * UNITE replaces the deprecated LDAP_OU and LDAP_O keys. Those two stay declared, so existing
	 * lookups that use them still compile.
	 */
	public static String UNITE   = "UNITE";
	/** @deprecated Utilisez la constante UNITE */
	public static String LDAP_OU = "LDAP_OU";
	/** @deprecated Utilisez la constante UNITE */
	public static String LDAP_O  = "LDAP_O";

	/**
	 * Retourne l'abbréviation du nom de l'unité.
	 * @return Sigle de l'unité.
	 */
	public String getNom();
	
	/**
	 * Retourne le nom complet de l'unité.
	 * @return Le nom complet de l'unité.
	 */
	public String getUnite();
	
	/**
	 * Retourne une valeur liée à l'entité en cours.
	 * @param cle Nom de la valeur à rechercher, par exemple l'une des constantes
	 * de l'interface (<code>NOM</code>, <code>UNITE</code>, <code>LDAP_OU</code> et <code>LDAP_O</code>).
	 * @return La valeur de la clé.
	 * @throws CerbereEntiteException Si une erreur est survenue.
	 */
	public String getValeur(String cle) throws CerbereEntiteException;
	
	/**
	 * Retourne l'ensemble des attributs de l'entité.
	 * @return Une collection composée des clés et valeurs de l'entité.
	 */
	public Map<String, String> getValeurs();	

	/**
	 * Retourne les sous entités en fonction de l'unité en cours.
	 * @return Une collection d'instance d'Entite représentant les sous entités.
	 * @throws CerbereException Si une erreur est survenue.
	 */
	public List<Entite> findSousEntites() throws CerbereException;

	/**
	 * Retourne la liste des personnes de l'unité en cours.
	 * @param rechercheSousEntites Indique si l'on doit aussi rechercher dans les sous-entitée.
	 * @return Une collection d'instances de Personne.
	 * @throws CerbereException Si une erreur est survenue.
	 */
	public List<Personne> findPersonnes(boolean rechercheSousEntites) throws CerbereException;
}
