package i2.application.cerbere.commun;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Information sur les habilitations de l'utilisateur courant pour une application.
 * 
 */
public interface Habilitation extends Serializable {

	/**
	 * Indique si l'utilisateur possède le profil donné.
	 * @param nom Nom du profil.
	 * @param portee Portée du profil.
	 * @param restriction Restriction du profil.
	 * @return true si l'utilisateur possède ce profil, false dans le cas contraire.
	 */
	public boolean hasProfil(String nom, String portee, String restriction);
	
	/**
	 * Retourne l'ensemble des profils habilités de l'utilisateur sur l'application.
	 * @return La liste des profils.
	 */
	public List<Profil> getTousProfils();
	
	/**
	 * Retourne les profils de l'utilisateur portant le nom donné.
	 * @param nom Nom du profil.
	 * @return La liste des profils portant ce nom.
	 */
	public List<Profil> getProfilsParNom(String nom);
	
	/**
	 * Retourne les noms des profils habilités pour l'utilisateur sur l'application.
	 * @return Tableau contenant le nom des profils
	 */
	public String[] getNomsProfils();

	/**
	 * @return List
	 * @deprecated Utilisez la méthode <code>getTousProfils</code>.
	 */
	@Deprecated
	public ArrayList getAllProfils();

	/**
	 * @param profil Non du profil à rechercher.
	 * @return List
	 * @deprecated Utilisez la méthode <code>getProfilsParNom</code>.
	 */
	@Deprecated
	public ArrayList getProfils(String profil);
}
