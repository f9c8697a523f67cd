package lorlerex.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class TextUtils {

    //--------------------------------------------------------------------------
    public static String nonNul(String p_val) {
        // Turns null into "".
        return p_val == null ? "" : p_val;
    }
    
    //--------------------------------------------------------------------------
    public static String nonVide(String p_val, String p_default) {
        // Returns the default for null or "", but not for a blank string.
        return p_val == null || p_val.length() == 0 ? p_default : p_val;
    }
    
    //--------------------------------------------------------------------------
    /**
    * Methode permettant de tronquer un texte.
    * @param p_in un texte.
    * @param p_lengthMax la longueur maximum autorisée.
    * @return le texte tronqué.
    */
    public static String tronqueTexte(String p_in, int p_lengthMax) {
        String sOut = null;
        if (p_in != null && p_in.length() > p_lengthMax) {
            // Keeps only p_lengthMax - 1 characters, for example "abcdef" with 4 gives "abc"; a
            // length of 0 throws.
            sOut = p_in.substring(0, p_lengthMax - 1);
        } else {
            sOut = p_in;
        }
        return sOut;
    }

    //--------------------------------------------------------------------------
    /**
     * Découpe une chaine en utilisant delim comme caractère(s) de séparation
     * @param chaine la chaine à découper
     * @param delim le/les caractères de séparation
     * @return la chaine découpée sous forme d'un tableau
     */
    public static String [] split(String chaine, String delim) {
        // Returns null if either argument is null; each character of delim separates on its own,
        // and empty pieces are dropped, for example "a,,b" gives [a, b].
        String [] tab = null;
        if (chaine==null || delim==null)
            return tab;
        List<String> elements = new ArrayList<String>();
        StringTokenizer tokenizer = new StringTokenizer(chaine, delim);
        while (tokenizer.hasMoreTokens()) {
            elements.add(tokenizer.nextToken());
        }
        tab = new String[elements.size()];
        for (int i=0; i<tab.length; i++)
            tab[i] = elements.get(i);
        return tab;
    } // split

    //--------------------------------------------------------------------------
    /**
     * Permet de substituer les caractères d'une chaine par d'autres caractères
     * <p>Exemple : soit les données suivantes : 
     * <ul>
     *   <li>inStr="bonjour à tous"</li>
     *   <li>fromChars="éôàêïùçâ"</li>
     *   <li>toChars="eoaeiuca"</li>
     * </ul> 
     * le résultat de la fonction est : <code>"bonjour a tous"</code>
     * <code>é</code> et <code>ô</code> sont remplacés par <code>e</code> et <code>o</code>.
     * @param inStr la chaine à convertir
     * @param fromChars les caractères recherchés
     * @param toChars les caractères de remplacement
     * @return la chaine convertie
     */
    public static String translate(String inStr, String fromChars, String toChars) {

        // fromChars and toChars must not be null, and toChars must not be empty when a character
        // matches.
        if (inStr==null || inStr.length()==0)
            return inStr;

        int idx;
        StringBuilder sb = new StringBuilder(inStr.length());
        char[] inChrs = inStr.toCharArray();
        char[] toChrs = toChars.toCharArray();
        int inMax = inChrs.length;
        int toMax = toChars.length()-1;

        for (int i=0; i < inMax; i++) {
            idx = fromChars.indexOf(inChrs[i]);
            if (idx != -1) {
                // A surplus source character maps to the last replacement, for example from "abc"
                // to "xy" sends c to y.
                if (idx > toMax)
                    idx = toMax;
                sb.append(toChrs[idx]);
            }
            else
                sb.append(inChrs[i]);
        }

        return sb.toString();

    }
    
    //--------------------------------------------------------------------------
    public static boolean isEmpty(String str) {
        // True for null, empty or whitespace only.
        return (str==null || str.trim().length()<=0);
    }

    //--------------------------------------------------------------------------
    public static boolean isTrue(String txt) {
        // Only "1" or "oui" count as true; "true" does not.
        return (txt!=null && ("1".equals(txt) || "oui".equalsIgnoreCase(txt)));
    }
    
    //--------------------------------------------------------------------------
    public static boolean isFalse(String val) {
        // Unlike isTrue, "false" is recognized here.
        return (val!=null && ("0".equals(val) || "non".equalsIgnoreCase(val) || "false".equalsIgnoreCase(val)));
    }
}
