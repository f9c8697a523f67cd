package lorlerex.util;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import javax.security.auth.x500.X500Principal;

/**
 * Outils de lecture de certificats X509
 */
public class KsUtil {

    /**
     * Cherche l'email associé au certificat
     * 
     * @param x509 un objet X509Certificate
     * @return l'email (ou null s'il est absent)
     */
    public static String findMailInX509(X509Certificate x509) throws CertificateParsingException {
        // Returns the first rfc822Name alternative name, or else an EMAILADDRESS attribute of the
        // subject DN, or null.
        Integer EMAIL_ALTNAME = Integer.valueOf(1);
        String EMAIL_OID = "OID.1.2.840.113549.1.9.1";
        String mail = null;
        if (x509 == null) {
            throw new IllegalArgumentException("certificat non spécifié (null)");
        }
        // Recherche de l'email dans la liste des champs AlternativeNames.rfc822Name du certificat
        Collection<List<?>> altNames = x509.getSubjectAlternativeNames();
        if (altNames != null) {
            for (List<?> altName : altNames) {
                // Each entry is [type, value]; type 1 is rfc822Name, whose value is a String.
                Integer code = (Integer) altName.get(0);
                // filtrage des éléments RFC 822 Name (= adresses de messagerie)
                if (EMAIL_ALTNAME.equals(code)) {
                    mail = (String) altName.get(1);
                    break;
                }
            }
        }
        // Si l'email n'a pas été trouvé, cherche dans les champs AttributeTypeAndValue du certificat
        if (mail==null) {
            X500Principal principal = x509.getSubjectX500Principal();
            // Splitting on "," also cuts quoted values that contain commas.
            String [] attrs = principal.getName("RFC1779").split(",");
            for (int i=0; i<attrs.length; i++) {
                if (attrs[i].trim().startsWith(EMAIL_OID)) {
                    // Everything after the first "=" is kept, including any quotes.
                    mail = attrs[i].substring(attrs[i].indexOf("=")+1);
                    break;
                }
            }
        }
        return mail;
    }
    
}
