package i2.application.cerbere.commun;

import java.io.Serializable;

/**
 * Informations sur un profil d'habilitation 
 * 
 */
public interface Profil extends Serializable {

	/**
	 * @return Le nom du profil.
	 */
	public String getNom();

	/**
	 * @return La portée du profil.
	 */
	public String getPortee();

	/**
	 * @return La restriction du profil.
	 */
	public String getRestriction();

}
