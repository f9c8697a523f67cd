/*
 * Encodes UTF-8 text as base64 or lowercase hexadecimal, decodes it back, and hashes it with MD5
 * as lowercase hex. Every method first turns the text into its UTF-8 bytes, so for "é" the work is
 * done on the two bytes C3 A9. hashMD5 and hexaEncode share toHexa for the byte-to-text step. Bad
 * base64 input makes the JDK decoder throw, while bad hexadecimal input gives the empty string.
 */
package lorlerex.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Outils d'encodage (base64, hexadécimal) et de hachage (MD5) de textes UTF-8.
 */
public class CryptoUtils {

    /**
     * Index table for toHexa: a value from 0 to 15 gives its lowercase hex digit.
     */
    private static final char[] HEXA = "0123456789abcdef".toCharArray();

    //--------------------------------------------------------------------------
    public static String hashMD5(String texte) {
        try {
            // The checked NoSuchAlgorithmException is wrapped below in an unchecked exception, so
            // callers need no catch block.
            MessageDigest md = MessageDigest.getInstance("MD5");
            return toHexa(md.digest(texte.getBytes(StandardCharsets.UTF_8)));
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("algorithme MD5 indisponible", e);
        }
    }

    //--------------------------------------------------------------------------
    public static String b64Encode(String texte) {
        // Encodes the UTF-8 bytes, so "é" becomes "w6k=" and not the base64 of a single byte.
        return Base64.getEncoder().encodeToString(texte.getBytes(StandardCharsets.UTF_8));
    }

    //--------------------------------------------------------------------------
    public static String b64Decode(String texte) {
        // Base64.getDecoder throws IllegalArgumentException on input that is not base64; that
        // exception is not caught here.
        return new String(Base64.getDecoder().decode(texte), StandardCharsets.UTF_8);
    }

    //--------------------------------------------------------------------------
    public static String hexaEncode(String texte) {
        return toHexa(texte.getBytes(StandardCharsets.UTF_8));
    }

    //--------------------------------------------------------------------------
    /**
     * Décode un texte hexadécimal ; un texte qui n'en est pas un (longueur impaire, caractère non
     * hexadécimal) donne la chaîne vide, sans exception.
     */
    public static String hexaDecode(String texte) {
        // Each byte needs two digits, so an odd length cannot be decoded; the empty string signals
        // the failure.
        if (texte.length() % 2 != 0) {
            return "";
        }
        byte[] octets = new byte[texte.length() / 2];
        for (int i = 0; i < octets.length; i++) {
            // Character.digit returns -1 for a character that is not a hex digit, and accepts both
            // upper and lower case, so "C3" and "c3" decode alike.
            int fort = Character.digit(texte.charAt(2 * i), 16);
            int faible = Character.digit(texte.charAt(2 * i + 1), 16);
            if (fort < 0 || faible < 0) {
                return "";
            }
            // High digit times 16 plus low digit: "c3" gives 12*16+3 = 195, which the cast stores
            // as the signed byte -61.
            octets[i] = (byte) ((fort << 4) + faible);
        }
        // The bytes are read as UTF-8, so "c3a9" gives back "é".
        return new String(octets, StandardCharsets.UTF_8);
    }

    //--------------------------------------------------------------------------
    private static String toHexa(byte[] octets) {
        // Two digits per byte, so the buffer is sized exactly.
        StringBuilder buf = new StringBuilder(octets.length * 2);
        for (byte b : octets) {
            // A byte is signed, so the shift keeps the sign: -61 >> 4 is -4. The & 0x0F keeps only
            // the high digit (12, 'c'), and b & 0x0F gives the low digit (3), so the byte prints
            // as "c3".
            buf.append(HEXA[(b >> 4) & 0x0F]).append(HEXA[b & 0x0F]);
        }
        return buf.toString();
    }
}
