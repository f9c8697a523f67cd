/*
 * Lazily creates one shared instance that loads the country-code table from a resource beside this
 * class, then serves that table, label lookups by code and the directory schema stream.
 */
package lorlerex.noyau.annuaire.ressources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ServiceRessource {
 
    private static ServiceRessource _instance = null;
    
    private Properties listePays = new Properties();

    /**
     * Constructeur privé : voir pattern singleton
     */
    private ServiceRessource()
    throws IOException {
        loadProperties( listePays, "ISO-pays-A2.properties");
    }
    
    /**
     * Synchronized so concurrent first calls load the table once; if loading throws, _instance
     * stays null and the next call retries.
     */
    public static synchronized ServiceRessource getInstance()
    throws IOException {
        if (_instance == null) {
            _instance = new ServiceRessource();
        }
        return _instance;
    }
    
    public Properties getPays() {
        return listePays;
    }
    
    public String getPaysLibelle(String code) {
        // Absent codes yield "(inconnu)" rather than null.
        return listePays.getProperty(code, "(inconnu)");
    }
    
    public InputStream getAnnuaireXSD() {
        // Each call opens a new stream that the caller must close.
        return getClass().getResourceAsStream("referentiel.xsd");
    }
    
    /**
     * chargement de l'objet Properties depuis ressources
     */
    private synchronized void loadProperties( Properties prp, String ressources )
    throws IOException {
        InputStream instr = ServiceRessource.class.getResourceAsStream(ressources);
        if (instr == null) {
            throw new IllegalStateException("ressource introuvable [" + ressources + "]");
        }
        prp.load(instr);
        instr.close();
    }


}
