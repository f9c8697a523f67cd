package lorlerex.noyau.annuaire.xml;

import lorlerex.noyau.annuaire.SysApplication;
import lorlerex.noyau.annuaire.SysEntite;
import lorlerex.noyau.annuaire.SysHabilitations;
import lorlerex.noyau.annuaire.SysProfil;
import lorlerex.noyau.annuaire.SysProfilApp;
import lorlerex.noyau.annuaire.SysUtilisateur;
import lorlerex.noyau.annuaire.ressources.ServiceRessource;
import lorlerex.util.Constantes;
import lorlerex.util.Logger;
import lorlerex.util.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds the entity tree, applications, habilitations and users in one pass; it
 * depends on element order (utilisateur before habilitation, habilitations around profil) and
 * keeps state across the whole document, so one instance serves one parse.
 */
public class XMLDirectoryHandler extends DefaultHandler {
    
    // pile des entités en cours de lecture
    private Stack<SysEntite> stack;
    // racine dont on remplira l'arborescence
    private SysEntite rootEntity;
    // liste des application
    private Map<String, SysApplication> applications;
    // liste des habilitations
    private Map<String, SysHabilitations> habilitations;
    // liste des utilisateurs
    // 1 entrée = 1 user
    private Map<String, SysUtilisateur> users;
    // mapping identifiant / adresse mel
    // 1 entrée = couple (identifiant, mel)
    private Map<String, String> logins;
    // liste des service
    private Map<String, SysEntite> services;
    
    // objets de travail
    private SysUtilisateur currentUsr;
    /**
     * Working objects are only valid between the start and end of their element; end handlers
     * dereference them without null checks.
     */
    private SysApplication currentApp;
    private SysProfilApp currentProfApp;
    private SysProfil currentProf;
    private String currentHab;
    private SysHabilitations currentHabs;
    
    // indicateurs de positionnement dans le document XML
    private boolean inEntityTag = false;
    private boolean inUserTag = false;
    private boolean inApplicationTag = false;
    private boolean inProfilTag = false;
    private boolean inProfilAppTag = false;
    // taille de la pile sous les éléments entite (racine et ses prédécesseurs)
    private int profondeurRacine;
    
    // validations
    private final String MAIL_REGEXP = "([\\w-'\\.]+)@([\\w-'\\.]+)([a-zA-Z0-9])";
    /**
     * Compiled once per handler; the addresses it checks are already trimmed and lower-cased.
     */
    private final Pattern mailPattern;
    
    // codes pays ISO (alpha-2)
    private Properties listePays;
    
    // gère le contenu capté
    private StringBuffer buf = new StringBuffer();
    
    // variable temporaire
    private String tmpAttr;
    
    private static Logger logger = Logger.getLogger(XMLDirectoryHandler.class);

    
    public XMLDirectoryHandler()
    throws IOException {
        super();
        
        // initialisation des listes vides
        this.users = new HashMap<String, SysUtilisateur>();
        this.applications = new HashMap<String, SysApplication>();
        this.habilitations = new HashMap<String, SysHabilitations>();
        this.logins = new HashMap<String, String>();
        this.services = new HashMap<String, SysEntite>();

        // mise en place du pattern de contrôle
        // de l'adresse e-mail
        mailPattern = Pattern.compile(MAIL_REGEXP);
        
        // recherche d'une ressource
        ServiceRessource sr = ServiceRessource.getInstance();
        listePays = sr.getPays();
    }
    
    /**
     * Ne doit être exécuté qu'après le parsage du document XML,
     * sinon la valeur retournée est null
     */
    public SysEntite getRootEntity() {
        return this.rootEntity;
    }
    
    public Map<String, SysUtilisateur> getUtilisateurs() {
        return this.users;
    }
    
    public Map<String, SysApplication> getApplications() {
        return this.applications;
    }
    
    public Map<String, SysHabilitations> getHabilitations() {
        return this.habilitations;
    }
    
    public Map<String, String> getLogins() {
        return this.logins;
    }
    
    public Map<String, SysEntite> getServices() {
        return this.services;
    }

    @Override
	public void startElement(final String nsURI, final String lname,
                             final String qname, final Attributes atts)
    throws SAXException {
        
        if (logger.isDevEnabled()) {
            logger.dev("entrée dans noeud <" + qname + ">");
        }
        
        // Text is collected per element; clearing on every start means a parent element's text
        // before a child is discarded.
        if (buf.length() != 0) {
            buf.delete(0, buf.length());
        }
        
        // l'élément adresse a été créé par le parent entité
        if ("adresse".equals(qname)
        && !inUserTag
        && inEntityTag) {
            // vérifie qu'il s'agit d'une entreprise
            SysEntite entity = stack.peek();
            if (entity.getSIREN() == null) {
                throw new SAXException(
                        String.format("L'entité %s ne peut avoir d'adresse postale",
                                      entity.getFullName())
                );
            }
        }

        // repérage d'une application
        if ("application".equals(qname)) {
            tmpAttr = atts.getValue("applicationId");
            if (tmpAttr == null || tmpAttr.trim().length() == 0) {
                throw new SAXException("nom d'application indéfini");
            }
            // unicité d'application
            tmpAttr = tmpAttr.trim().toLowerCase();
            if (applications.get(tmpAttr) != null) {
                throw new SAXException("application déjà définie [" + tmpAttr + "]");
            }
            // création de l'objet
            currentApp = new SysApplication(tmpAttr);
            // on note le niveau d'autorisation (API)
            tmpAttr = atts.getValue("api");
            // A missing or non-numeric api attribute (parseInt(null) also throws
            // NumberFormatException) falls back to level 2.
            try {
                currentApp.setAPIAuthorisation(Integer.parseInt(tmpAttr));
            } catch (NumberFormatException e) {
                // niveau par défaut
                currentApp.setAPIAuthorisation(Constantes.API_AUTH_ALL);
            }
            // indique dans quel noeud se trouve le parseur
            // indépendant du niveau
            inApplicationTag = true;
        }
        
        // repérage d'une entité
        if ("entite".equals(qname)) {
            // le nom doit être présent
            String tmpAttr = atts.getValue("nom");
            if (tmpAttr == null || tmpAttr.length() == 0) {
                throw new SAXException("nom d'entite indéfini");
            }
            // suppression espaces de fin et début de chaîne
            tmpAttr = tmpAttr.trim();
            // on ne doit avoir qu'un seul élément sans séparateur de sous-classe
            if (tmpAttr.indexOf("/") != -1) {
                throw new SAXException("nom d'entite incorrect");
            }

            // crée une nouvelle entité
            SysEntite entite = new SysEntite(tmpAttr);

            // ajoute l'objet au parent et le pousse en pile
            stack.peek().addChild(entite);
            stack.push(entite);
            
            // s'agit-il d'une entité de type service (une structure hiérarchique par exemple)
            entite.setService(TextUtils.isTrue(atts.getValue("estUnService")));
            logger.debug(String.format("Entite de type service : %s ? %b", 
                                       entite.getLocalName(), 
                                       entite.isService()));
            
            // SIREN éventuel de l'entité
            tmpAttr = atts.getValue("SIREN");
            if (tmpAttr != null) {
                if (checkSIREN(tmpAttr) == false) {
                    throw new SAXException(String.format("SIREN invalide : %s", tmpAttr));
                }
                logger.dev("Ajout d'un SIREN : " + tmpAttr);
                entite.setSIREN(tmpAttr);
            }
            
            // une entreprise (SIREN) doit être un service
            if (entite.getSIREN() != null && entite.isService() == false) {
                throw new SAXException(
                        String.format("Une entreprise (SIREN) doit être déclarée comme service : %s",
                         entite.getSIREN())
                );
            }   
            
            // en aucun cas deux services distincts ne doivent être enchassés
            if (entite.isService()) {
                // The stack includes the new entity, so a count above one means a service ancestor
                // already exists; e.g. root, A(service), B(service) counts 2 and fails.
                int nServices = 0;
                for (Iterator<SysEntite> iter = stack.iterator(); iter.hasNext(); ) {
                    SysEntite _entite = iter.next();
                    if (_entite.isService()) {
                        nServices += 1;
                        if (nServices > 1) {
                            // deux services sont enchâssés
                            String errMsg = "Deux services ne peuvent être imbriqués : " + _entite.getFullName();
                            throw new SAXException(errMsg);
                        }
                    }
                }
            }
            
            // les services sont listés à part
            addService(entite);
            
            // pointeur
            inEntityTag = true;
        }
        
        if ("entites".equals(qname)) {
            // Resets the tree on each entites element; a "racine" of "a//b/" yields a then b,
            // skipping empty segments, and entities are then attached under b.
            stack = new Stack<SysEntite>();
            rootEntity = new SysEntite("");
            stack.push(rootEntity);
            // un éventuel élément prédécesseur
            // de l'ensemble
            tmpAttr = atts.getValue("racine");
            if (tmpAttr != null && tmpAttr.length() != 0) {
                // sectionne l'arborescence sur /
                logger.dev("ajout racine [" + tmpAttr + "]");
                String[] racines = tmpAttr.split("/");
                for (int i = 0; i < racines.length; i++) {
                    if (racines[i].trim().length() != 0) {
                        SysEntite entite = new SysEntite(racines[i].trim());
                        stack.peek().addChild(entite);
                        stack.push(entite);
                    }
                }
            }
            profondeurRacine = stack.size();
        }

        // nom de l'extension, la valeur est lue en fin d'élément
        if ("extension".equals(qname)) {
            tmpAttr = atts.getValue("nom");
        }
        
        if ("habilitation".equals(qname)) {
            // identifiant de l'utilisateur
            tmpAttr = atts.getValue("mel");
            if (tmpAttr == null || tmpAttr.length() == 0) {
                throw new SAXException("mel indéfini dans habilitation");
            }
            // harmonise l'adresse mail
            // en minuscule
            tmpAttr = tmpAttr.trim().toLowerCase();
            // recherche l'utilisateur (doit être présent)
            if (users.get(tmpAttr) == null) {
                throw new SAXException("utilisateur non trouvé [" + tmpAttr + "]");
            }
            // et ne doit pas
            // être défini dans l'habilitation
            if (currentHabs.getProfils(tmpAttr) != null) {
                throw new SAXException("habilitations déjà définies pour utilisateur [" + tmpAttr + "]");
            }
            // retient l'utilisateur courant
            currentHab = tmpAttr;
        }
        
        // repérage d'une habilitation
        if ("habilitations".equals(qname)) {
            /// le nom doit être présent
            tmpAttr = atts.getValue("applicationId");
            if (tmpAttr == null || tmpAttr.length() == 0) {
                throw new SAXException("application indéfinie dans habilitations");
            }
            tmpAttr = tmpAttr.trim().toLowerCase();
            // application de définiton doit exister
            if (applications.get(tmpAttr) == null) {
                throw new SAXException("application non trouvée [" + tmpAttr + "]");
            }
            // et une seule définition est possible
            if (habilitations.get(tmpAttr) != null) {
                throw new SAXException("Habilitations déjà définies pour application [" + tmpAttr + "]");
            }
            // crée une nouvelle habilitation
            SysHabilitations habs = new SysHabilitations(tmpAttr);
            // ajoute la liste des habilitations
            habilitations.put(tmpAttr, habs);
            // et note qu'on travaille sur cet objet
            currentHabs = habs;
        }
        
        // lors d'un ajout d'habilitation
        if ("profil".equals(qname)) {
            // s'assure que les paramètres sont définis
            tmpAttr = atts.getValue("nom");
            if (tmpAttr == null || tmpAttr.length() == 0) {
                throw new SAXException("nom profil indéfini");
            }
            // crée le nouveau profil
            currentProf = new SysProfil(tmpAttr);
            // pointeur
            inProfilTag = true;
        }
        
        // repère le profil de l'application
        if ("profil-app".equals(qname)) {
            // nom du profil
            tmpAttr = atts.getValue("nom");
            if (tmpAttr == null || tmpAttr.length() == 0) {
                throw new SAXException("nom profil d'application indéfini");
            }
            // uniformise le nom du profil
            tmpAttr = tmpAttr.toUpperCase();
            // ne doit pas être défini dans l'application
            if (currentApp.getProfil(tmpAttr) != null) {
                throw new SAXException("profil d'application déjà défini "
                                       + currentApp.getNom()
                                       + "/"
                                       + tmpAttr
                );
            }
            // crée un nouveau profil
            currentProfApp = new SysProfilApp(tmpAttr);
            // pointeur
            inProfilAppTag = true;
        }
        
        // se trouve au début du noeud utilisateur
        if ("utilisateur".equals(qname)) {
            // adresse e-mail obligatoire
            String mel = atts.getValue("mel");
            if (mel == null || mel.length() == 0) {
                throw new SAXException("adresse mel absente");
            }
            // The user map key is the trimmed, lower-cased mail checked against the regex.
            mel = mel.trim().toLowerCase();
            // s'assure que l'adresse est légale
            if (checkMail(mel) == false) {
                throw new SAXException("adresse mel incorrecte [" + mel + "]");
            }
            // crée un nouvel utilisateur
            currentUsr = new SysUtilisateur(mel);
            // état actif selon l'attribut
            currentUsr.setActif(TextUtils.isTrue(atts.getValue("estActif")));
            // état vérifié selon l'attribut
            currentUsr.setVerifie(TextUtils.isTrue(atts.getValue("estVerifie")));
            // pointeur d'entrée dans un utilisateur
            inUserTag = true;
        }
        
    }
    
    /**
     * enregistrement d'un service de premier niveau
     * (nom d'unité sans slash)
     */
    private void addService(SysEntite entite) {
        String fullunit = entite.getUnitName();
        // ajoute à la liste si on traite un élément de premier niveau
        if (fullunit.indexOf("/") == -1) {
            // Only units without "/" are top-level services; keys are lower-cased, and a later
            // service of the same name replaces the earlier one.
            services.put(fullunit.toLowerCase(), entite);
        }
    }

    @Override
	public void endElement(String nsURI, String lname, String qname)
    throws SAXException {
        
        if (logger.isDevEnabled()) {
            logger.dev("sortie du noeud </" + qname + ">");
        }
        
        /* -> application */
        
        if ("application".equals(qname)) {
            // ajout à la liste des applications
            applications.put(currentApp.getNom(), currentApp);
            // destruction
            currentApp = null;
            // sortie de la zone application
            inApplicationTag = false;
        }
        if ("authentification".equals(qname)
        && inApplicationTag) {
            // Only FORM and CERT pass the first test, so the CERT1 and CERT2 branches can never be
            // taken; FORM gives 0, CERT gives 1.
            String auth = buf.toString().toUpperCase();
            if (!auth.equalsIgnoreCase("FORM")
            && !auth.equalsIgnoreCase("CERT")) {
                throw new SAXException("Niveau d'authentification incorrect, FORM ou CERT requis");
            }
            if ("FORM".equals(auth)) {
                currentApp.setNiveau(Constantes.AUTH_FORM);
            }
            if ("CERT".equals(auth) || "CERT1".equals(auth)) {
                currentApp.setNiveau(Constantes.AUTH_CERT_1);
            }
            if ("CERT2".equals(auth)) {
                currentApp.setNiveau(Constantes.AUTH_CERT_2);
            }
            if ("CERT2".equals(auth)) {
                currentApp.setNiveau(Constantes.AUTH_CERT_3);
            }
        }
        
        if ("codepostal".equals(qname)) {
            if (inUserTag) {
                currentUsr.setAdrCodepostal(buf.toString());
            } else if (inEntityTag) {
                // une entité peut avoir un code postal
                // mais la rue donne l'indication
                stack.peek().setAdrCodepostal(buf.toString());
            }
        }

        // description commune à l'application
        // la description d'un profil d'application est
        // enregistrée dans l'autre condition
        if ("description".equals(qname)) {
            tmpAttr = buf.toString().trim();
            // ne prend pas une description vide
            if (tmpAttr.length() != 0) {
                // description d'une application (si pas de profiles)
                if (!inProfilAppTag && inApplicationTag) {
                    currentApp.setDescription(buf.toString());
                }
                // ainsi que de profil d'application
                if (inProfilAppTag) {
                    currentProfApp.setDescription(buf.toString());
                }
            }
        }
        /* <- application */
        
        if ("entite".equals(qname)) {
            // remonte dans l'arbre
            stack.pop();
            // indique si on est encore dans une entité parente
            inEntityTag = stack.size() > profondeurRacine;
        }
        
        if ("extension".equals(qname)) {
            if (inUserTag) {
                // applique en fonction du context :
                // entité ou utilisateur ? ou ni l'un ni l'autre ?
                currentUsr.addExtension(tmpAttr, buf.toString().trim());
            }
            if (inEntityTag && !inUserTag) {
                // applique en fonction du context :
                // entité ou utilisateur ? ou ni l'un ni l'autre ?
                stack.peek().addExtension(tmpAttr, buf.toString().trim());
            }
        }
        
        if ("habilitation".equals(qname)) {
            currentHab = null;
        }
        
        // enregistre les habilitations d'une application
        if ("habilitations".equals(qname)) {
            habilitations.put(currentHabs.getApplication(), currentHabs);
            // libére un peu de mémoire
            currentHabs = null;
        }
        
        // détaillés sans indicateurs
        if ("civilite".equals(qname) && inUserTag) {
            currentUsr.setCivilite(buf.toString());
        }
        if ("identifiant".equals(qname) && inUserTag) {
            currentUsr.setLogin(buf.toString().trim().toLowerCase());
        }
        if ("mobile".equals(qname) && inUserTag) {
            currentUsr.setTelMobile(buf.toString());
        }
        if ("fax".equals(qname) && inUserTag) {
            currentUsr.setTelFax(buf.toString());
        }
        if ("matricule".equals(qname) && inUserTag) {
            currentUsr.setMatricule(buf.toString().trim());
        }
        if ("bureau".equals(qname) && inUserTag) {
            currentUsr.setBureau(buf.toString().trim());
        }
        
        if ("nom".equals(qname) && inUserTag) {
            currentUsr.setNom(buf.toString().trim());
        }
        
        if ("passe".equals(qname) && inUserTag) {
            currentUsr.setPassword(buf.toString().trim());
        }
        
        if ("portee".equals(qname)) {
            tmpAttr = buf.toString().trim();
            if (inProfilTag && tmpAttr.length() != 0) {
                currentProf.setPortee(tmpAttr);
            }
        }
        
        if ("prenom".equals(qname) && inUserTag) {
            currentUsr.setPrenom(buf.toString().trim());
        }
        
        // un profil d'habilitation est enregistré
        // l'applicationid est garanti correct
        if ("profil".equals(qname)) {
            // enregistre le profil
            currentHabs.addProfil(currentHab, currentProf);
            // détruit l'objet de travail
            currentProf = null;
            // quitte la zone profil
            inProfilTag = false;
        }
        
        // un profil d'application est enregistré dans l'application
        if ("profil-app".equals(qname)) {
            currentApp.addProfil(currentProfApp);
            // détruit l'objet
            currentProfApp = null;
            // quitte la zone d'ajout de profil
            inProfilAppTag = false;
        }
        // profil
        if ("restriction".equals(qname)) {
            tmpAttr = buf.toString().trim();
            if (inProfilTag && tmpAttr.length() != 0) {
                currentProf.setRestriction(tmpAttr);
            }
        }
        
        // détaillés avec indicateurs
        if ("rue".equals(qname)) {
            if (inUserTag) {
                currentUsr.setAdrRue(buf.toString());
            } else if (inEntityTag) {
                // une entité peut avoir une adresse
                // mais la rue donne l'indication
                stack.peek().setAdrRue(buf.toString());
            }
        }
        if ("estSSO".equals(qname) && inApplicationTag) {
            if (TextUtils.isTrue(buf.toString().toLowerCase())) {
                currentApp.setSSO(true);
            } else {
                currentApp.setSSO(false);
            }
        }

        if ("pays".equals(qname)) {
            // vérifie que le pays est un code défini par la norme ISO-3166
            // examine la validité du pays
            String pays = buf.toString();
            if (pays == null || pays.length() == 0) {
                throw new SAXException("code pays indéfini");
            }
            // s'assure que le code est en majuscule
            pays = pays.trim().toUpperCase();
            // qu'il existe dans le dictionnaire
            if (checkPaysCode(pays) == false) {
                throw new SAXException(String.format("Code pays inconnu : %s", pays));
            }
            if (inUserTag) {
                currentUsr.setAdrPaysCode(pays);
            } else if (inEntityTag) {
                // sous-entendu et ne faisant pas partie d'utilisateur
                // une entité peut avoir un pays d'implantation
                // mais la rue donne l'indication
                stack.peek().setAdrPaysCode(pays);
            }
        }
        
        if ("tel".equals(qname) && inUserTag) {
            currentUsr.setTelFixe(buf.toString());
        }
            
        // aboutissement de la lecture d'un utilisateur
        if ("utilisateur".equals(qname)) {
            // enregistrement de l'utilisateur dans la liste
            // la liste users dé-doublonne les utilisateurs
            users.put(currentUsr.getMel(), currentUsr);
            // la liste des identifiants dé-doublonne les identifiants
            // directement liée à l'adresse mail
            if (logins.get(currentUsr.getLogin()) != null) {
                throw new SAXException("doublon d'identifiant [" + currentUsr.getLogin() + "]");
            }
            logins.put(currentUsr.getLogin(), currentUsr.getMel());
            // l'utilisateur est aussi ajouté à l'entité
            // en haut de pile
            stack.peek().addUser(currentUsr);
            // détruit l'objet
            inUserTag = false;
            currentUsr = null;
        }

        if ("ville".equals(qname)) {
            if (inUserTag) {
                currentUsr.setAdrVille(buf.toString());
            } else if (inEntityTag) {
                // une entité peut avoir une ville
                // mais la rue donne l'indication
                stack.peek().setAdrVille(buf.toString());
            }
        }
        
        // Cleared at each end, so text after a child's end and before the parent's end is what the
        // parent sees.
        if (buf.length() != 0) {
            buf.delete(0, buf.length());
        }
    }
    
    @Override
    public void characters(final char[] ch, final int start, final int length)
    throws SAXException {
        // SAX may split one text node across several calls; appending rebuilds it.
        buf.append(new String(ch, start, length));
    }
    
    public void error(final SAXParseException e)
    throws SAXParseException {
        logger.dev("fichier XML invalide"
                   + ", ligne=" + e.getLineNumber()
                   + ", message=" + e.getMessage()
        );
        // Rethrowing makes validation errors fatal instead of the default of ignoring them.
        throw e;
    }

    public void endDocument() {
    }

    /**
     * Luhn check on 9 digits: digits at odd indexes are doubled and reduced by 9 above 9; e.g.
     * "732829320" sums to 40 and is valid. Any other character is rejected.
     */
    private boolean checkSIREN(String siren) {
    	
    	boolean estValide = false;
    	
    	if (siren.matches("[0-9]{9}")) {
        	int somme = 0;
            for (int i = 0; i < siren.length(); i++) {
            	char caractere = siren.charAt(i);
                int chiffre = Character.digit(caractere, 10);
                if ((i % 2) == 1) {
                    chiffre *= 2;
                    if (chiffre > 9) {
                        chiffre -= 9;
                    }
                }
                somme += chiffre;
            }
            if (somme % 10 == 0) {
            	estValide = true;
            }
    	}
    	
    	return estValide;
    }
    
    private boolean checkMail(String mail) {
        return mailPattern.matcher(mail).matches();
    }
    
    private boolean checkPaysCode(String code) {
        // Exact key match, so the caller must upper-case first.
        return listePays.containsKey(code);
    }
    
}
