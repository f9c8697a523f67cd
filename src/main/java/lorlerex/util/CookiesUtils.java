/*
 * Reads request cookies by name and writes cookies to the response with a chosen path, Secure and
 * HttpOnly flags and lifetime. Session cookies and deletion are both built on setCookie, differing
 * only in the max-age passed.
 */
package lorlerex.util;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CookiesUtils {

    //--------------------------------------------------------------------------
    public static String getCookieValue(HttpServletRequest req, String nom) {
        String valeur = null;
        Cookie cookies[] = req.getCookies();
        if (cookies != null) {
            for (int i=0; i<cookies.length; i++) {
                Cookie ck = cookies[i];
                // Names are matched case-insensitively and the first match wins; null is returned
                // when the request has no cookies or none matches.
                if (ck.getName().equalsIgnoreCase(nom)) {
                    valeur = ck.getValue();
                    break;
                }
            }
        }
        return valeur;
    }
    
    //--------------------------------------------------------------------------
    public static void setCookieSession(HttpServletResponse res, String nom, String valeur, String path, boolean securise, boolean httponly) {
        // A max-age of -1 makes the browser keep the cookie only for the current browser session.
        setCookie(res, nom, valeur, path, securise, httponly, -1);
    }
    
    //--------------------------------------------------------------------------
    public static void setCookie(HttpServletResponse res, String nom, String valeur, String path, boolean securise, boolean httponly, int duree) {
        // A null value is written as an empty string.
        Cookie ck = new Cookie(nom, valeur==null ? "" : valeur);
        ck.setSecure(securise);
        ck.setMaxAge(duree);
        // The path is set, trimmed, only when it is non-blank; otherwise the container's default
        // path applies.
        if (!TextUtils.isEmpty(path)) {
            ck.setPath(path.trim());
        }
        // le cookie HttpOnly est supporté à partir de la version 3.0 de l'API des servlets
        try {
            if (httponly) {
                ck.setHttpOnly(true);
            }
        }
        catch(NoSuchMethodError err) {
            // rien à faire
        }
        res.addCookie(ck);
    }
    
    //--------------------------------------------------------------------------
    public static void deleteCookie(HttpServletResponse res, String nom, String path) {
        // Max-age 0 asks the browser to drop the cookie; the path must match the one used when the
        // cookie was set, or a different cookie is targeted.
        setCookie(res, nom, "", path, false, false, 0);
    }
}
