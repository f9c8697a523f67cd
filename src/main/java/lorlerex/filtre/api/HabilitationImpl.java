/*
 * Holds a user's profiles in a map from upper-cased profile name to the list of profiles with that
 * name. addProfil files each profile under its name. hasProfil fetches that group through
 * getProfilsParNom and then checks portee and restriction, where a null criterion matches
 * anything. Lookups by name return clones, while getTousProfils returns the stored profiles
 * themselves in a new list.
 */
package lorlerex.filtre.api;

import lorlerex.util.TextUtils;

import i2.application.cerbere.commun.Habilitation;
import i2.application.cerbere.commun.Profil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Profiles are grouped by name, upper-cased both by addProfil and by lookup.
 */
public class HabilitationImpl implements Habilitation,Serializable {

	private static final long serialVersionUID = 1L;
	private Map<String,List<Profil>> habilitations = new HashMap<String,List<Profil>>();

	public HabilitationImpl() {}

	/**
	 * The map is used as given; its keys must already be upper case for lookups by name to find
	 * them.
	 */
	public HabilitationImpl(Map<String,List<Profil>> habilitations) {
		this();
		this.habilitations = habilitations;
	}

	/** 
	 * @see i2.application.cerbere.commun.Habilitation#hasProfil(java.lang.String, java.lang.String, java.lang.String)
	 */
	public boolean hasProfil(String role,String portee,String restriction) {
		if (role == null || role.length() == 0)
			throw new IllegalArgumentException("Nom de profil absent.");
		// Example: with a stored profile ("ADMIN", "NATIONAL", null), hasProfil("admin", null,
		// null) is true. hasProfil("admin", "national", "x") is false, because
		// "x".equalsIgnoreCase(null) fails on the stored null restriction.
		boolean ok = false;
		List<Profil> profils = getProfilsParNom(role);
		if(profils != null && profils.size() > 0){
			Profil query = new ProfilImpl(role,portee,restriction);
			for (int i = 0; i < profils.size(); i++) {
				Profil _profil = profils.get(i);
				if (matchQuery(_profil,query)) {				
					ok = true;
					break;
				}
			}
		}
		return ok;
	}

	/*
	 * @see i2.application.cerbere.commun.Habilitation#getNomsProfils()
	 */
	public String[] getNomsProfils() {
		// Names come back upper-cased and in no fixed order, since the map is a HashMap.
		return habilitations.keySet().toArray(new String[0]);
	}

	/*
	 * @see i2.application.cerbere.commun.Habilitation#getTousProfils()
	 */
	public List<Profil> getTousProfils() {
		List<Profil> liste = new ArrayList<Profil>();
		
		Iterator<List<Profil>> itr = habilitations.values().iterator();
		while (itr.hasNext()) {
			List<Profil> profils = itr.next();
			liste.addAll(profils);
		}
		return liste;
	}
	
	/**
	 * @deprecated Utiliser {@link #getTousProfils()}.
	 * 
	 * @see i2.application.cerbere.commun.Habilitation#getAllProfils()
	 */
	@Override
	@Deprecated
	public ArrayList getAllProfils() {
		// The cast holds because getTousProfils always builds an ArrayList.
		return (ArrayList)getTousProfils();
	}

	/*
	 * @see i2.application.cerbere.commun.Habilitation#getProfilsParNom(java.lang.String)
	 */
	public List<Profil> getProfilsParNom(String nom) {
		List<Profil> profils = null;
		
		if (TextUtils.isEmpty(nom))
			throw new IllegalArgumentException("Nom du profil absent.");
		// An unknown name gives null rather than an empty list. Every stored profile must be a
		// ProfilImpl, because each one is cast before being cloned.
		List<Profil> liste = habilitations.get(nom.toUpperCase());
		if (liste != null) {
			profils = new ArrayList<Profil>();
			for(Profil profil : liste)
				profils.add(((ProfilImpl)profil).clone());
		}
		return profils;
	}

	/**
	 * @deprecated Utiliser {@link #getProfilsParNom(String)}.
	 * 
	 * @see i2.application.cerbere.commun.Habilitation#getProfils(java.lang.String)
	 */
	@Override
	@Deprecated
	public ArrayList getProfils(String role) {
		// getProfilsParNom returns either an ArrayList or null, so the cast holds and an unknown
		// role gives null.
		return (ArrayList)getProfilsParNom(role);
	}


	/**
	 * The name is upper-cased before filing, so "Admin" and "ADMIN" share one list. Adding the
	 * same profile twice stores it twice.
	 */
	public void addProfil(Profil profil) {
		String pname = profil.getNom().toUpperCase();
		List<Profil> existant = habilitations.get(pname);
		if (existant == null)
			existant = new ArrayList<Profil>();
		existant.add(profil);
		habilitations.put(pname, existant);
	}
	
	private boolean matchQuery(Profil test, Profil query) {
		return (query.getNom().equalsIgnoreCase(test.getNom())
				&& looselyEquals(test.getPortee(),query.getPortee())
				&& looselyEquals(test.getRestriction(),query.getRestriction()));
	}
	
	/*
	 * Si <code>query</code> est null, retourne true.
	 */
	private boolean looselyEquals(String test, String query) {
		// A null query criterion matches any stored value, including null. A non-null criterion
		// against a null stored value never matches.
		return (query == null) ? true : query.equalsIgnoreCase(test);
	}

	public void removeProfils() {
		habilitations.clear();
	}

	/** 
	 * Liste tous les profils entre accolades, séparés par des points-virgules.
	 */
	public String toString(){
		// Profiles appear grouped by name, in the map's iteration order.
		StringBuffer tos = new StringBuffer("{");
		List<Profil> all = getTousProfils();
		for(int i=0; i<all.size(); i++){
			Profil _profil = all.get(i);
			tos.append(_profil.toString()+ ";");
		}
		tos.append("}");
		return tos.toString();
	}
}
