package lorlerex.filtre;

import lorlerex.noyau.ServiceNoyau;
import lorlerex.util.Logger;

import i2.application.cerbere.commun.Cerbere;
import i2.application.cerbere.commun.CerbereConnexionException;
import i2.application.cerbere.commun.CerbereException;
import i2.application.cerbere.commun.Entite;
import i2.application.cerbere.commun.Personne;
import i2.application.cerbere.commun.Utilisateur;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Accès simplifié au service noyau<br>
 * </p>
 *
 */
public class ProxyNoyau
{
    /**
     * Application id added to every call that depends on the application.
     */
    private String appid;
    private static volatile ProxyNoyau _instance;
    private ServiceNoyau sn;

    private static Logger logger = Logger.getLogger(ProxyNoyau.class);

    protected ProxyNoyau( String appid )
    {
        this.appid = appid;
    }

    /**
     * Each call replaces the shared instance. Until the first call succeeds, getInstance throws.
     */
    public static synchronized void init( String appid, InputStream cfg ) throws IOException
    {
        ServiceNoyau.init(cfg);

        ProxyNoyau proxy = new ProxyNoyau(appid);
        // The instance is published only once its service is set.
        proxy.sn = ServiceNoyau.getInstance();
        _instance = proxy;
    }

    public static ProxyNoyau getInstance()
    {
        if( _instance == null )
        {
            logger.error("service noyau non initialisé");
            throw new IllegalStateException("service noyau non initialisé");
        }
        return _instance;
    }

    /** Affectation clé du chiffreur de jeton*/
    public static synchronized void setKey( String key )
    {
        ServiceNoyau.setKey(key);
    }

    /** Teste de validité jeton d'application*/
    public boolean checkToken( String token )
    {
        // The only token check the filter uses; its result decides whether the token is cached.
        return sn.checkToken(appid, token);
    }

    /** Obtenir domaine Cerbere associe */
    public Cerbere createCerbere( String rawtoken ) throws CerbereConnexionException
    {
        return sn.createCerbere(appid, rawtoken);
    }

    /** Obtenir niveau de sécurité de l'application*/
    public int getAppNiveau()
    {
        return sn.getAppNiveau(appid);
    }

    /** Obtenir autorisation Annuaire Lorlerex*/
    public int getAPIAuthorisation()
    {
        return sn.getAPIAuthorisation(appid);
    }

    /**
     * Recherché d'une entité de l'annuaire<br>
     */
    public Entite findEntite( String nom ) throws CerbereException
    {
        // Unchecked errors from the directory are wrapped in the checked CerbereException, so
        // callers only have one exception to handle. The finders below do the same.
        try
        {
            return sn.findEntite(nom);
        }
        catch( RuntimeException e )
        {
            throw new CerbereException(e.getMessage(), e);
        }
    }

    /**
     * Recherche des sous entités d'une entité.
     */
    public List<Entite> findSousEntites( String entite ) throws CerbereException
    {
        try
        {
            return sn.findSousEntites(entite);
        }
        catch( RuntimeException e )
        {
            throw new CerbereException(e.getMessage(), e);
        }
    }

    /**
     * Recherche de toutes les personnes rattachées à une entité.
     */
    public List<Personne> findPersonnes( String entite, boolean recursif ) throws CerbereException
    {
        try
        {
            return sn.findPersonnes(entite, recursif);
        }
        catch( RuntimeException e )
        {
            throw new CerbereException(e.getMessage(), e);
        }
    }

    /**
     * Recherche un utilisateur avec une adresse mel
     */
    public Utilisateur findUtilisateurByMel( String mel ) throws CerbereException
    {
        try
        {
            return sn.findUtilisateurByMel(appid, mel);
        }
        catch( RuntimeException e )
        {
            throw new CerbereException(e.getMessage(), e);
        }
    }

    /** 
     * recherche des utilisateurs d'une application
     * optionnellement restreint aux entites, à certains profils, à une restriction
     * <p>
     * recursif = true --> sous arborescence de entites
     */
    public List findUtilisateur( String entites, boolean recursif, String profils, String restriction, String attributs )
            throws CerbereException
    {
        // recursif also searches sub-entities; the other arguments are passed straight through to
        // the directory.
        try
        {
            return sn.findUtilisateurAttributes(appid, entites, recursif, profils, restriction, attributs);
        }
        catch( RuntimeException e )
        {
            throw new CerbereException(e.getMessage(), e);
        }
    }
}
