package i2.application.cerbere.commun;

import java.io.Serializable;
import java.security.cert.X509Certificate;

/**
 * Informations sur un utilisateur.
 * 
 */
public interface Utilisateur extends Serializable, Personne {

	/**
	 * Retourne le niveau d'authentification de l'Utilisateur.
	 * @return 0 si l'utilisateur s'est authentifié par formulaire, 1, 2 et 3 si l'utilisateur
	 * s'est authentifié avec un certificat de respectivement niveau 1, 2 et 3.
	 */
	public int getAuthNiveau();

	/**
	 * Retourne les informations sur les profils utilisateurs relatives à l'application.
	 * @return Une instance de la classe Habilitation.
	 */
	public Habilitation getHabilitation();

	/**
	 * Retourne le certificat X509 de l'utilisateur.
	 * @return Le certificat X509 de l'utilisateur.
	 * @throws CerbereUtilisateurException Si le certificat ne peut pas être obtenu.
	 */
	public X509Certificate getCertificat() throws CerbereUtilisateurException;
}
