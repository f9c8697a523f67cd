package lorlerex.filtre.api;

import lorlerex.filtre.ProxyNoyau;
import lorlerex.util.Constantes;

import i2.application.cerbere.commun.CerbereEntiteException;
import i2.application.cerbere.commun.CerbereException;
import i2.application.cerbere.commun.Entite;
import i2.application.cerbere.commun.Personne;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Attribute bag for an entity; keys are upper-cased on write and read so attribute names are
 * case-insensitive.
 */
public class EntiteImpl implements Entite, Serializable {
	private static final long serialVersionUID = 2L;

	/**
	 * setValeurs replaces this map as is, so keys given there are not upper-cased and may not
	 * match getValeur lookups.
	 */
	protected Map<String,String> valeurs = new HashMap<String,String>();
	protected String fullName;
	protected CerbereImpl cimpl;
	
	public EntiteImpl() {
	}

	/**
	 * @see i2.application.cerbere.commun.Entite#getNom()
	 */
	public String getNom() {
		return valeurs.get("NOM");
	}
	
	/**
	 * @see i2.application.cerbere.commun.Entite#getUnite()
	 */
	public String getUnite() {
		return valeurs.get("UNITE");
	}
    /**
     * Renvoie le nom complet.
     * 
     * @return le nom complet de l'entité
     */
	public String getFullName() {
		return fullName;
	}
	public void setFullname(String name) {
		this.fullName = name;
	}
	public void setCerbere(CerbereImpl cimpl) {
		this.cimpl = cimpl;
	}

	/**
	 * @see i2.application.cerbere.commun.Entite#getValeur(java.lang.String)
	 */
	public String getValeur(String nom) throws CerbereEntiteException {
		if (nom == null || nom.length() == 0)
			throw new CerbereEntiteException("Nom de propriété absent.");
		// An absent key throws an exception, but a key present with a null value returns null.
		if (! valeurs.containsKey(nom.toUpperCase()))
			throw new CerbereEntiteException("Propriété inexistante : "+nom);
		return valeurs.get(nom.toUpperCase());
	}

	/**
	 * @see i2.application.cerbere.commun.Entite#getValeurs()
	 */
	public Map<String, String> getValeurs() {
		return valeurs;
	}
	
	/**
	 * Renvoie la valeur d'un attribut s'il est présent.
	 * 
	 * @param nom nom de l'attribut
	 * @param defaut valeur par défaut si absence de l'attribut
	 * 
	 * @return valeur de la propriété, ou la valeur par défaut.
	 */
	protected String getValeur(String nom,String defaut) {
		// Turns a missing attribute into a default value; used by toString so printing never
		// throws.
		try {
			return getValeur(nom);
		} catch(CerbereEntiteException e) {
			return defaut;
		}
	}
	
	/**
	 * Associe une liste d'attributs à l'objet. 
	 * Les attributs sont indexés par leur nom.
	 * 
	 * @param valeurs
	 */
	public void setValeurs(Map<String,String> valeurs) {
		if (valeurs == null)
			throw new IllegalArgumentException("valeurs absentes");
		this.valeurs = valeurs;
	}
	
	/**
	 * Ajoute un attribut à la liste associée à l'objet.
	 * 
	 * @param nom nom de l'attribut
	 * @param valeur valeur de l'attribut
	 */
	public void addValeur(String nom, String valeur) {
		if (nom == null || nom.length() == 0)
			throw new IllegalArgumentException("nom absent");
		valeurs.put(nom.toUpperCase(), valeur);		
	}
	
	public List<Entite> findSousEntites() throws CerbereException {
		// Requires setCerbere to have been called first; an unlinked entity throws
		// NullPointerException here.
		if (cimpl.getAPIAuthorisation() == Constantes.API_AUTH_NONE)
			throw new CerbereException("Droits application insuffisants");
		List<Entite> entites= ProxyNoyau.getInstance().findSousEntites(getFullName());
		Iterator<Entite> iter = entites.iterator();
		while (iter.hasNext()) ((EntiteImpl)iter.next()).setCerbere(cimpl);
		return entites;
	}

	public List<Personne> findPersonnes(boolean recursif) throws CerbereException {
		if (cimpl.getAPIAuthorisation() == Constantes.API_AUTH_NONE)
			throw new CerbereException("Droits application insuffisants");
		return ProxyNoyau.getInstance().findPersonnes(getFullName(),recursif);
	}
	
	public String toString() {
		StringBuilder tos = new StringBuilder("{");
		tos.append("nom=").append(getValeur("NOM", "-?-")).append(";");
		tos.append("unite=").append(getValeur("UNITE", "-?-")).append(";");
		tos.append("}");
		return tos.toString();
	}
	
}
