package i2.application.cerbere.commun;

import java.io.Serializable;

/**
 * Interface définissant une application.
 * Un objet de ce type est construit par le filtre d'application Cerbere
 * et injecté dans la session.
 * 
 */
public interface Application extends Serializable {

	/**
	 * Retourne le nom logique de l'application telle que déclarée dans le fichier
	 * de configuration web.xml du filtre CERBERE.
	 * @return Nom logique de l'application.
	 */
	public String getNom();

	/**
	 * Retourne le niveau du certificat requis défini pour l'application dans
	 * le fichier de configuration web.xml du filtre CERBERE.
	 * @return Niveau d'authentification de l'application (0 à 3).
	 */
	public int getAuthNiveau();

	/**
	 * Indique si l'application utilise ou non l'authentification via le module SSO.
	 * @return true si l'application utilise le SSO, false dans le cas contraire.
	 */
	public boolean isSSO();
}
