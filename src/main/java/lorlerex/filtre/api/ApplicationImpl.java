/*
 * Holds an application's name, authentication level and single-sign-on flag. The full constructor
 * goes through the setters, so it applies the same checks as later updates.
 */
package lorlerex.filtre.api;

import lorlerex.util.Constantes;

import i2.application.cerbere.commun.Application;

import java.io.Serializable;

public class ApplicationImpl implements Application,Serializable{

	private static final long serialVersionUID = 1L;
	private String nom;
	private int authNiveau;
	private boolean sso;
	
	public ApplicationImpl() {}
	
	public ApplicationImpl(String nom,int authNiveau, boolean ssoEnabled) {
		this();
		setNom(nom);
		setAuthNiveau(authNiveau);
		setSSO(ssoEnabled);
	}

	public String getNom() {
		return nom;
	}

	/**
	 * Null or empty names are rejected, and names are stored lower-cased, so "Portail" and
	 * "portail" give the same value.
	 */
	public void setNom(String nom) {
		if (nom == null || nom.length() == 0)
			throw new IllegalArgumentException("Nom d'application absent.");
		this.nom = nom.toLowerCase();
	}

	public int getAuthNiveau() {
		return authNiveau;
	}

	/**
	 * Only AUTH_FORM and AUTH_CERT_1 are accepted; any other value throws before the field is
	 * written, so a failed call keeps the previous level.
	 */
	public void setAuthNiveau(int authNiveau) {
		if (authNiveau != Constantes.AUTH_FORM && authNiveau != Constantes.AUTH_CERT_1)
			throw new IllegalArgumentException("niveau d'authentification incorrect");
		this.authNiveau = authNiveau;
	}

	public boolean isSSO() {
		return sso;
	}

	public void setSSO(boolean sso) {
		this.sso = sso;
	}

	@Override
	public String toString() {
		return String.format("nom=%s; niveau=%s; sso=%b", getNom(),getAuthNiveau(),isSSO());
	}
	
	
}
