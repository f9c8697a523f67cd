package i2.application.cerbere.commun;

import java.io.Serializable;

/**
 * Information sur une entreprise.
 * 
 */
public interface Entreprise extends Entite, Serializable {
	
	/**
	 * Retourne la raison sociale de l'entreprise.
	 * @return La raison sociale.
	 */
	public String getRaisonSociale();

	/**
	 * Retourne le SIREN de l'entreprise.
	 * @return Le SIREN.
	 */
	public String getSIREN();
	
	/**
	 * Retourne le numéro et la rue du siège de l'entreprise.
	 * @return Le numéro et la rue du siège de l'entreprise.
	 */
	public String getAdresseRue();

	/**
	 * Retourne le code postal de la commune siège de l'entreprise.
	 * @return Le code postal du siège de l'entreprise.
	 */
	public String getAdresseCodePostal();

	/**
	 * Retourne le nom de la commune siège de l'entreprise.
	 * @return Le nom de la commune du siège de l'entreprise.
	 */
	public String getAdresseVille();

	/**
	 * Retourne le code ISO à 2 lettres (en majuscules) du pays,
	 * dans lequel se trouve rattachée l'entreprise.
	 * @return Le code ISO du pays.
	 */
	public String getAdressePaysCode();

	/**
	 * Retourne le nom en français du pays, dans lequel se trouve
	 * rattachée l'entreprise.
	 * @return Le nom en français du pays.
	 */
	public String getAdressePaysNom();
}
