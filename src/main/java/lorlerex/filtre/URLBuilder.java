package lorlerex.filtre;

import lorlerex.util.Constantes;
import lorlerex.util.TextUtils;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

/**
 * Construction des URL du service d'authentification (connexion, déconnexion, re-authentification).
 */
public class URLBuilder {

    /**
     * URL de la requête courante portant les paramètres lus par le service d'authentification.
     * 
     * @param request requête courante
     * @param urlRetour URL de retour, la requête courante entière si elle est absente
     * @param appid identifiant de l'application
     * @param action action demandée (0 : connexion, 1 : déconnexion, 3 : re-authentification)
     * @return l'URL du service d'authentification
     * @throws IOException encodage impossible
     */
    public static String getAuthURL(HttpServletRequest request, String urlRetour, String appid, int action)
            throws IOException {
        // With no return URL, the full current URL becomes the return URL, query string included.
        if (TextUtils.isEmpty(urlRetour)) {
            StringBuffer retour = request.getRequestURL();
            if (request.getQueryString() != null) {
                retour.append("?").append(request.getQueryString());
            }
            urlRetour = retour.toString();
        }
        // getRequestURI has no query string, so "?" is the first separator. The service is reached
        // at the current page's own path.
        StringBuilder url = new StringBuilder(request.getRequestURI());
        url.append("?").append(Constantes.CERBERE_PARAM).append("=1");
        url.append("&").append(Constantes.URL_PARAM_ACTION).append("=").append(action);
        // Both values are URL-encoded in UTF-8 so a return URL's own ? and & stay inside one
        // parameter. For example, "/page?x=1" becomes "%2Fpage%3Fx%3D1".
        url.append("&").append(Constantes.URL_PARAM_APP_ID).append("=").append(URLEncoder.encode(TextUtils.nonNul(appid), "UTF-8"));
        url.append("&").append(Constantes.URL_PARAM_BACK_URL).append("=").append(URLEncoder.encode(urlRetour, "UTF-8"));
        return url.toString();
    }
}
