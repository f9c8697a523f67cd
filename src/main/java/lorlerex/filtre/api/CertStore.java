/*
 * Keeps one process-wide index from e-mail address to certificate alias, built from a keystore.
 * Loading a keystore, either as an object or from a path and password, replaces the stored
 * keystore and rebuilds the index. getX509 then looks up the mail case-insensitively in the index
 * and fetches the certificate under the alias it finds. Both loaders are static and synchronized
 * on the class, while the rebuild synchronizes on the single instance.
 */
package lorlerex.filtre.api;

import lorlerex.util.FileUtils;
import lorlerex.util.KsUtil;
import lorlerex.util.Logger;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class CertStore {
	private static CertStore _instance = new CertStore();
    private KeyStore ks;
    /**
     * Keys are lower-cased mail addresses and values are keystore aliases; parseX509 empties and
     * refills it on each keystore change.
     */
    private Map<String,String> mailCrt = new HashMap<String,String>();
    
	private static Logger logger = Logger.getLogger(CertStore.class);

	private CertStore(){
	}
	
	public static CertStore getInstance(){
		return _instance;
	}
	
    /**
     * Returns null when the mail has no indexed certificate. That includes the time before any
     * keystore is set, since the empty index then never reaches ks.
     */
    public X509Certificate getX509(String mail) throws KeyStoreException {
    	if (mail == null)
    		throw new IllegalArgumentException("mail null");
    	X509Certificate x509 = null;
    	String alias = mailCrt.get(mail.toLowerCase());
    	if (alias != null) {
    		x509 = (X509Certificate)ks.getCertificate(alias);
    	}
    	return x509;
    }

    public static synchronized void setKeyStore(KeyStore ks) throws KeyStoreException {
    	if (ks == null)
    		throw new IllegalArgumentException("Keystore null");
    	CertStore store = getInstance();
        store.ks = ks;
    	store.parseX509();
    }
    
    public static synchronized void setKeyStore(String ksPath,String ksPass) throws KeyStoreException{
    	if (ksPath == null)
    		throw new IllegalArgumentException("Keystore non spécifié");
    	if (ksPass == null)
    		throw new IllegalArgumentException("Passe keystore non spécifié");
    	InputStream ksStr = null;
    	try {
    		ksStr = FileUtils.getStream(ksPath);
    		// A missing keystore file is only logged, which leaves any previously loaded keystore
    		// and index in place.
    		if (ksStr == null)
        		logger.info("keystore des certificats de test non trouvé (ignoré) : "+ksPath);
	       	else {
		        KeyStore crtKS = KeyStore.getInstance("JKS");
		        crtKS.load(ksStr, ksPass.toCharArray());
		        setKeyStore(crtKS);
	    		logger.info("keystore des certificats de test : "+ksPath);
	       	}
    	} catch (Exception e) {
    		throw new KeyStoreException(e);
    	} finally {
    		if (ksStr != null) {
    			try {
    				ksStr.close();
    				ksStr = null;
    			} catch (Exception e){}
    		}
    	}
    }
    
    /**
     * Only trusted-certificate entries are indexed. Key entries, non-X509 certificates,
     * certificates without a mail and certificates that fail to parse are skipped. If two
     * certificates carry the same mail, the alias enumerated last overwrites the earlier one.
     */
    private synchronized void parseX509() throws KeyStoreException {
    	mailCrt.clear();
    	Enumeration<String> aliases = ks.aliases();
        while ( aliases.hasMoreElements() ) {
            String alias = aliases.nextElement();
            if ( ks.isCertificateEntry(alias) ) {
                try {
                    if (!(ks.getCertificate(alias) instanceof X509Certificate)) {
                		logger.info("certifificat non X509 (ignoré) : "+alias);
                        continue;
                    }
				    X509Certificate x509 = (X509Certificate)ks.getCertificate(alias);
				    String mail = KsUtil.findMailInX509(x509);
				    if (mail == null) {
                		logger.info("certiticat sans mail (ignoré) : "+alias);
				    	continue;
				    }
				    mailCrt.put(mail.toLowerCase(),alias);
            		logger.info("certificat reconnu : "+alias+" : "+mail);
                } catch (CertificateParsingException e) {
            		logger.info("certificat non reconnu (ignoré) : "+alias);
                }
            }
        }    	
    }
	
}
