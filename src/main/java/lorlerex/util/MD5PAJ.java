package lorlerex.util;

/**
 * Hachage MD5 du texte, tel que le calcule le script md5.js de la page de connexion.
 */
public class MD5PAJ {

    //--------------------------------------------------------------------------
    public static String hex_md5(String texte) {
        // Must stay identical to md5.js output. Md5ScriptTest compares the two.
        return CryptoUtils.hashMD5(texte);
    }
}
