package lorlerex.noyau;

import lorlerex.noyau.annuaire.SysApplication;
import lorlerex.noyau.annuaire.SysEntite;
import lorlerex.noyau.annuaire.SysHabilitations;
import lorlerex.noyau.annuaire.SysProfil;
import lorlerex.noyau.annuaire.SysUtilisateur;
import lorlerex.noyau.annuaire.xml.XMLParser;
import lorlerex.util.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Interface d'accès au service d'annuaire Cerbère (répertoire de données dont une copie simplifiée est détenue en mémoire).
 * La classe peut s'initialiser depuis plusieurs sources (fichier ou flux en entrée). L'initialisation d'une nouvelle
 * source écrase et remplace toutes les données déjà présentes.
 * 
 * 
 */
public class ServiceAnnuaire {

  // Instance unique de cette classe
  private static volatile ServiceAnnuaire _instance;

  // Entité racine de l'annuaire
  private SysEntite rootEntity;
  // Map de tous les utilisateurs
  private Map<String, SysUtilisateur> utilisateurs;
  // Map de toutes les habilitations
  private Map<String, SysHabilitations> habilitations;
  // Map de correspondance login / mail
  private Map<String, String> loginToMail;
  // Map de toutes les applications
  private Map<String, SysApplication> applications;
  // Map de tous les services
  private Map<String, SysEntite> services;

  /**
   * Static logger shared by all instances.
   */
  private static Logger logger = Logger.getLogger(ServiceAnnuaire.class);

  protected ServiceAnnuaire() {
  }

  /**
   * Initialisation du service depuis un fichier XML (chemin du fichier ou ressource du classpath)
   * 
   * @param xmlfile
   * @throws IOException
   */
  public static synchronized void init(String xmlfile) throws IOException {
    if (xmlfile == null || xmlfile.length() == 0) {
      throw new IllegalArgumentException("nom de fichier XML absent");
    }

    // 1. Création d'un Input stream vers le fichier
    InputStream cfgIS = null;
    File xmlf = new File(xmlfile);
    // Accès via nom absolu
    if (xmlf.isFile() && xmlf.exists()) {
      cfgIS = new BufferedInputStream(new FileInputStream(xmlf));
    } else {
      // Accès via le classpath
      cfgIS = ServiceAnnuaire.class.getResourceAsStream("/" + xmlfile);
    }
    if (cfgIS == null) {
      throw new FileNotFoundException("fichier annuaire introuvable [" + xmlfile + "]");
    }

    // 2. Mise en place de l'annuaire
    init(cfgIS);

    // 3. Fermeture du flux
    cfgIS.close();
  }

  /**
   * Initialisation du service depuis un flux binaire au format XML
   * 
   * @param xmldata
   *          données XML au format Cerbère
   * @throws IOException
   *           Exception en cas d'erreur de lecture
   */
  public static synchronized void init(InputStream xmldata) throws IOException {
    // 1. Traitement de l'entrée XML
    XMLParser xmlparser = new XMLParser();
    xmlparser.parse(xmldata);

    // 2. Chargement des données dans le service

    // Création de l'instance, publiée une fois remplie
    ServiceAnnuaire annuaire = new ServiceAnnuaire();
    // Entité racine
    annuaire.rootEntity = xmlparser.getXMLHandler().getRootEntity();
    // Utilisateurs
    annuaire.utilisateurs = xmlparser.getXMLHandler().getUtilisateurs();
    // Applications
    annuaire.applications = xmlparser.getXMLHandler().getApplications();
    // Habilitations
    annuaire.habilitations = xmlparser.getXMLHandler().getHabilitations();
    // Correspondance login / mail
    annuaire.loginToMail = xmlparser.getXMLHandler().getLogins();
    // Services
    annuaire.services = xmlparser.getXMLHandler().getServices();
    _instance = annuaire;

  }

  /**
   * @return instance du service
   */
  public static ServiceAnnuaire getInstance() {
    if (_instance == null) {
      logger.error("service annuaire non initialisé");
      throw new IllegalStateException("service annuaire non initialisé");
    }
    return _instance;
  }

  /**
   * @return the rootEntity
   */
  public SysEntite getRootEntity() {
    return this.rootEntity;
  }

  /**
   * @return the utilisateurs
   */
  public Map<String, SysUtilisateur> getUtilisateurs() {
    return this.utilisateurs;
  }

  /**
   * Retrouve un utilisateur par son email
   * 
   * @param mail
   * @return l'utilisateur
   */
  public SysUtilisateur findUtilisateurByMail(String mail) {
    return this.utilisateurs.get(mail.toLowerCase());
  }

  /**
   * Retrouve l'email d'un utilisateur par son login.
   * 
   * @param login
   * @return l'email de l'utilisateur
   */
  public String findMailByLogin(String login) {
    if (login == null) {
      return null;
    }
    String mail = this.loginToMail.get(login.toLowerCase());
    if (logger.isDevEnabled()) {
      logger.dev("recherche mail par login : " + login + "->" + mail);
    }
    return mail;
  }

  /**
   * Retrouve une application par son ID
   * 
   * @param appid
   * @return l'application
   */
  public SysApplication findApplication(String appid) {
    return this.applications.get(appid.toLowerCase());
  }

  /**
   * Retrouve des habilitations utilisateurs sur une application
   * 
   * @param mail
   * @param appname
   * @return la liste des habilitations utilisateur pour l'application définie
   */
  public List<SysProfil> findHabilitations(String mail, String appname) {
    List<SysProfil> droits = null;
    // Récupération des habilitations
    SysHabilitations habs = this.habilitations.get(appname.toLowerCase());
    if (habs != null) {
      droits = habs.getProfils(mail.toLowerCase());
      if (logger.isDevEnabled()) {
        if (droits != null) {
          logger.dev(droits.size() + "profils trouvés pour [" + mail + "] sur" + appname);
        } else {
          logger.dev("pas de profils trouvés pour [" + mail + "] sur" + appname); //$NON-NLS-1$
        }
      }
    } else {
      if (logger.isDevEnabled()) {
        logger.dev("pas de profils trouvés pour [" + mail + "] sur" + appname);
      }
    }

    return droits;
  }

  /**
   * Récupère toutes les habilitations définies sur une application
   * 
   * @param appname
   * @return les habilitations
   */
  public SysHabilitations findHabilitations(String appname) {
    return this.habilitations.get(appname.toLowerCase());
  }

  /**
   * Recherche une entité par son nom.<br/>
   * Si le nom commence par "/", la recherche est ancrée sur la racine de l'annuaire.<br/>
   * Sinon, le premier élément désigne un service ; la suite éventuelle (après le premier "/") est recherchée à partir
   * de ce service.
   * 
   * @param fullname
   *          (ex. /UNITE/DSI/BU)
   * @return l'entité
   */
  public SysEntite findEntite(String fullname) {
    SysEntite entity = null;

    if (fullname.startsWith("/")) {
      entity = this.rootEntity.findChildByName(fullname);
    } else {
      int stop = fullname.indexOf("/");
      if (stop == -1) {
        entity = this.services.get(fullname.toLowerCase());
      } else {
        SysEntite unite = this.services.get(fullname.substring(0, stop).toLowerCase());
        if (unite != null) {
          entity = unite.findChildByName(fullname.substring(stop + 1));
        }
      }
    }
    return entity;
  }

}
