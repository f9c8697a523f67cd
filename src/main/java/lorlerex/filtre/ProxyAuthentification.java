/*
 * Static bridge to HttpAuthentificateur: init is called once with the application id, then service
 * runs the singleton for each challenge request, passing on the cookie's Secure and HttpOnly
 * flags.
 */
package lorlerex.filtre;

import lorlerex.auth.HttpAuthentificateur;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Accès package d'authetification
 * 
 */
public class ProxyAuthentification
{
    protected static void init( String appid ) throws IOException
    {
        HttpAuthentificateur.init(appid);
    }

    protected static void service( HttpServletRequest request, HttpServletResponse response, boolean secure, boolean httpOnly )
           throws IOException
    {
        HttpAuthentificateur.getInstance().service(request, response, secure, httpOnly);
    }
}
