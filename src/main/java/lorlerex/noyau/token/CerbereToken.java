/*
 * Builds and checks signed authentication tokens that carry a user mail, an application name, an
 * authentication level and an authentication date. createToken joins the four fields with the
 * separator and appends an HMAC-SHA256 signature of them, computed with the instance key by
 * createHash, and passes the whole string to CryptoUtils.hexaEncode. The two-argument constructor
 * reverses this: it decodes with CryptoUtils.hexaDecode, splits, parses and range-checks each
 * field, then recomputes the signature from the parsed fields and compares it with the one
 * received. Both directions depend on the same key, so a token is only accepted when it was signed
 * with the key now set.
 */
package lorlerex.noyau.token;

import lorlerex.util.Constantes;
import lorlerex.util.CryptoUtils;
import lorlerex.util.Logger;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CerbereToken implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Used both to join the fields and, as the regex "\\^" in the constructor, to split them; the
     * backslash is needed because a bare ^ is a regex anchor.
     */
    private static final String SEPARATOR = "^";

    private String usermail;
    
    private String appname;

    private int authLevel;

    private long authDate;

    /**
     * Secret used as the HMAC key; it is never written into the token string itself.
     */
    private String key;

    private static Logger logger = Logger.getLogger(CerbereToken.class);

    //--------------------------------------------------------------------------
    protected CerbereToken() {
        // constructeur par défaut
    }

    //--------------------------------------------------------------------------
    protected CerbereToken(String token, String key) throws CerbereTokenException {
        if (logger.isDevEnabled())
            logger.dev("debut validation jeton");
        String jeton = null;
        // A null or blank token is rejected before any decoding is attempted.
        if (token == null || token.trim().length() == 0) {
            logger.debug("jeton absent");
            throw new CerbereTokenException("jeton absent");
        }
        jeton = CryptoUtils.hexaDecode(token);
        // Exactly five parts are required; a usermail or appname that itself contains ^ yields
        // more parts and the token is rejected here.
        String t[] = jeton.split("\\^");
        if (t.length!=5) {
            logger.debug("jeton invalide (incomplet)");
            throw new CerbereTokenException("jeton invalide (incomplet)");
        }
        setUsermail(t[0]);
        setAppname(t[1]);
        try {
            setAuthLevel(Integer.parseInt(t[2]));
        }
        catch(NumberFormatException nfe) {
            logger.debug("jeton invalide (syntaxe incorrecte)");
            throw new CerbereTokenException("jeton invalide (syntaxe incorrecte)");
        }
        // Only the four levels 0 to 3 from Constantes are accepted, so AUTH_INCONNU (-1) or, for
        // example, 7 fails even though it parses.
        if (authLevel!=Constantes.AUTH_FORM && authLevel!=Constantes.AUTH_CERT_1 
                && authLevel!=Constantes.AUTH_CERT_2 && authLevel!=Constantes.AUTH_CERT_3) {
            logger.debug("jeton invalide (niveau d'authentication inconnu)");
            throw new CerbereTokenException("jeton invalide (niveau d'authentication inconnu)");
        }
        try {
            setAuthDate(Long.parseLong(t[3]));
        }
        catch(NumberFormatException nfe) {
            logger.debug("jeton invalide (syntaxe incorrecte)");
            throw new CerbereTokenException("jeton invalide (syntaxe incorrecte)");
        }
        // The key has to be in place before createHash runs, because the expected signature
        // depends on it.
        setKey(key);
        // The signature is recomputed from the parsed fields, so editing any field, e.g. authLevel
        // 1 to 3, changes the HMAC input and the received t[4] no longer matches.
        if (!signatureEquals(t[4], createHash())) {
            logger.debug("jeton invalide (signature erronée)");
            throw new CerbereTokenException("jeton invalide (signature erronée)");
        }
        if (logger.isDevEnabled())
            logger.dev("jeton validé ["+getUsermail()+"/"+getAppname()+"/"+getAuthLevel()+"/"+getAuthDate());
    }

    //--------------------------------------------------------------------------
    private String createHash() {
        // The signed text is the four fields without a trailing separator, whereas createToken
        // adds one before appending the signature.
        StringBuffer buf = new StringBuffer();
        buf.append(usermail).append(SEPARATOR).append(appname).append(SEPARATOR).append(authLevel).append(SEPARATOR).append(authDate);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The key string is turned into UTF-8 bytes to form the HMAC-SHA256 secret.
            mac.init(new SecretKeySpec(String.valueOf(key).getBytes("UTF-8"), "HmacSHA256"));
            byte[] sig = mac.doFinal(buf.toString().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder(sig.length * 2);
            for (byte b : sig) {
                // The mask turns the signed byte into 0 to 255, e.g. byte -1 becomes 255 and
                // prints as "ff"; 32 bytes give 64 lowercase hex digits.
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        }
        catch (GeneralSecurityException e) {
            // HmacSHA256 and UTF-8 are required on every Java platform, so these checked failures
            // are rethrown unchecked rather than declared.
            throw new IllegalStateException("signature du jeton impossible", e);
        }
        catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("signature du jeton impossible", e);
        }
    }

    //--------------------------------------------------------------------------
    private static boolean signatureEquals(String a, String b) {
        try {
            // MessageDigest.isEqual compares the two byte arrays in full; a failing encoding
            // returns false, which the constructor treats as a bad signature.
            return MessageDigest.isEqual(a.getBytes("UTF-8"), b.getBytes("UTF-8"));
        }
        catch (UnsupportedEncodingException e) {
            return false;
        }
    }

    //--------------------------------------------------------------------------
    public String getAppname() {
        return appname;
    }

    //--------------------------------------------------------------------------
    public void setAppname(String appname) {
        this.appname = appname;
    }
    
    //--------------------------------------------------------------------------
    public long getAuthDate() {
        return authDate;
    }

    //--------------------------------------------------------------------------
    public void setAuthDate(long authdate) {
        authDate=authdate;
    }

    //--------------------------------------------------------------------------
    public int getAuthLevel() {
        return authLevel;
    }

    //--------------------------------------------------------------------------
    public void setAuthLevel(int authlevel) {
        authLevel=authlevel;
    }
    
    //--------------------------------------------------------------------------
    public String getUsermail() {
        return usermail;
    }

    //--------------------------------------------------------------------------
    public void setUsermail(String usermail) {
        this.usermail = usermail;
    }

    //--------------------------------------------------------------------------
    public String getKey() {
        return key;
    }

    //--------------------------------------------------------------------------
    public void setKey(String key) {
        this.key = key;
    }

    //--------------------------------------------------------------------------
    public String createToken() {
        // Layout is usermail^appname^authLevel^authDate^signature; all four fields and the key
        // must be set first, which newCerbereToken() in the factory does for the key.
        StringBuilder buf = new StringBuilder();
        buf.append(usermail).append(SEPARATOR).append(appname).append(SEPARATOR).append(authLevel).append(SEPARATOR).append(authDate).append(SEPARATOR);
        buf.append(createHash());
        return CryptoUtils.hexaEncode(buf.toString());
    }
}
