package lorlerex.filtre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import i2.application.cerbere.commun.Cerbere;
import i2.application.cerbere.commun.CerbereException;
import lorlerex.util.MD5PAJ;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.After;
import org.junit.Test;

/**
 * Le filtre tel que le conteneur le fait tourner, devant une petite application de test.
 */
public class FiltreCerbereTest {

    /**
     * Every request sends this same User-Agent, so all requests of one test come from one browser.
     */
    private static final String NAVIGATEUR = "navigateur-test";

    /**
     * Redirects are never followed, so tests can read the 302 status and its Location header.
     */
    private final HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();
    private Server serveur;
    private String base;

    /** L'application protégée : ce qu'elle obtient de l'API. */
    public static class Application extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.setContentType("text/plain;charset=UTF-8");
            try {
                Cerbere cerbere = Cerbere.creation(req);
                // Logoff is given the current URL as its return URL; reauth is given null.
                if ("logoff".equals(req.getParameter("action"))) {
                    cerbere.logoff(req, resp, req.getRequestURL().toString());
                    return;
                }
                if ("reauth".equals(req.getParameter("action"))) {
                    cerbere.reAuthentification(req, resp, null);
                    return;
                }
                PrintWriter out = resp.getWriter();
                out.println(cerbere.getUtilisateur().getMel());
                out.println(cerbere.getHabilitation());
                out.println("inconnu=" + cerbere.findUtilisateurByMel("inconnu@direction.example"));
                out.println(cerbere.findUtilisateursMel("DIRECTION", true, "GESTION", null));
            } catch (CerbereException e) {
                resp.getWriter().println(e.getMessage());
            }
        }
    }

    /**
     * No port is set on the connector, so the port the system binds is read with getLocalPort
     * after start.
     */
    private void demarrer(String application, String typeChallenge) throws Exception {
        serveur = new Server();
        ServerConnector connecteur = new ServerConnector(serveur);
        connecteur.setHost("127.0.0.1");
        serveur.addConnector(connecteur);
        ServletContextHandler contexte = new ServletContextHandler();
        contexte.setContextPath("/");
        // The filter runs only on REQUEST dispatches, and the servlet is mapped to every path
        // behind it.
        FilterHolder filtre = contexte.addFilter(i2.application.cerbere.filtre.FiltreCerbere.class, "/*",
                EnumSet.of(DispatcherType.REQUEST));
        filtre.setInitParameter("applicationId", application);
        filtre.setInitParameter("conf", "exemple/webapp/WEB-INF/cerbere-filtre-bouchon.xml");
        // Without challenge.type the filter keeps its own default, which is used by the tests that
        // pass null.
        if (typeChallenge != null) {
            filtre.setInitParameter("challenge.type", typeChallenge);
        }
        contexte.addServlet(Application.class, "/*");
        serveur.setHandler(contexte);
        serveur.start();
        base = "http://127.0.0.1:" + connecteur.getLocalPort();
    }

    @After
    public void arreter() throws Exception {
        serveur.stop();
    }

    private HttpResponse<String> get(String url, String jeton) throws Exception {
        // Location headers are absolute and are sent as is; relative paths get the server base in
        // front.
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(url.startsWith("http") ? url : base + url))
                .header("User-Agent", NAVIGATEUR);
        if (jeton != null) {
            // The session token goes in the same cookie the filter sets on login.
            req.header("Cookie", "LORLEREX_SESSIONID=" + jeton);
        }
        return client.send(req.build(), HttpResponse.BodyHandlers.ofString());
    }

    private HttpResponse<String> post(String formulaire) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(base + "/page"))
                .header("User-Agent", NAVIGATEUR)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(formulaire)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Fails the test, showing the whole text, when the pattern is not found; otherwise returns its
     * first group.
     */
    private static String extraire(String regexp, String texte) {
        Matcher m = Pattern.compile(regexp).matcher(texte);
        assertTrue(texte, m.find());
        return m.group(1);
    }

    /** Le formulaire tel que le remplit le script de la page : mot de passe haché avec le challenge. */
    private String formulaire(String uid, String passe) throws Exception {
        // A fresh login page is fetched for each form, so each form carries a new challenge.
        String page = get("/page?__cerbere__=1&do=0&appId=demo", null).body();
        String ch = extraire("name=\"ch\" value=\"([^\"]+)\"", page);
        // The clear password field stays empty; pwd2 is MD5 of "lowercased
        // uid*password*challenge", so "AMartin" hashes as "amartin*Soleil-42*" followed by the
        // challenge.
        return "__cerbere__=1&uid=" + uid + "&pwd=&ch_e=1&ch=" + URLEncoder.encode(ch, "UTF-8")
                + "&pwd2=" + MD5PAJ.hex_md5(uid.toLowerCase() + "*" + passe + "*" + ch)
                + "&backURL=" + URLEncoder.encode(base + "/page", "UTF-8");
    }

    /**
     * Reads the hex token from Set-Cookie, failing the test when there is none.
     */
    private static String jeton(HttpResponse<String> reponse) {
        return extraire("LORLEREX_SESSIONID=([0-9a-f]+);", reponse.headers().firstValue("Set-Cookie").orElse(""));
    }

    /**
     * A good login answers 302 back to the backURL given in the form, and sets the cookie.
     */
    private String connexion(String uid, String passe) throws Exception {
        HttpResponse<String> reponse = post(formulaire(uid, passe));
        assertEquals(302, reponse.statusCode());
        assertEquals(base + "/page", reponse.headers().firstValue("Location").get());
        return jeton(reponse);
    }

    @Test
    public void redirigeVersLaConnexionEtRefuseLesMauvaisComptes() throws Exception {
        demarrer("demo", null);
        // An unauthenticated request is redirected to the login URL, with the full original URL,
        // query included, as backURL.
        HttpResponse<String> reponse = get("/page?x=1", null);
        assertEquals(302, reponse.statusCode());
        String connexion = reponse.headers().firstValue("Location").get();
        assertEquals(base + "/page?__cerbere__=1&do=0&appId=demo&backURL=" + URLEncoder.encode(base + "/page?x=1", "UTF-8"), connexion);
        String page = get(connexion, null).body();
        assertTrue(page, page.contains("name=\"ch\"") && page.contains("value=\"Accès anonyme\" >"));
        // An unknown session token is treated as no session and gives the same redirect.
        assertEquals(connexion, get("/page?x=1", "azertyuiop").headers().firstValue("Location").get());

        // A wrong password and an unknown user get the same message.
        assertTrue(post(formulaire("amartin", "faux")).body().contains("Authentification incorrecte"));
        assertTrue(post(formulaire("personne", "faux")).body().contains("Authentification incorrecte"));
        assertTrue(post(formulaire("bpetit", "Nuage-17")).body().contains("Votre compte est désactivé"));
        assertTrue(post(formulaire("croux", "Pluie-23")).body().contains("Vous n'avez pas accès à l'application"));

        // mot de passe en clair (page sans script) : le challenge de la page reste exigé
        assertEquals(200, post("__cerbere__=1&uid=amartin&pwd=Soleil-42").statusCode());
        String ch = extraire("name=\"ch\" value=\"([^\"]+)\"", get(connexion, null).body());
        assertEquals(302, post("__cerbere__=1&uid=amartin&pwd=Soleil-42&ch=" + URLEncoder.encode(ch, "UTF-8")).statusCode());
        // The "$" in the path appears unchanged in the form action.
        page = get("/prix$5?__cerbere__=1&do=0", null).body();
        assertTrue(page, page.contains("action=\"/prix$5\""));
    }

    @Test
    public void connecteUneSeuleFoisParChallengeEtEnAnonyme() throws Exception {
        demarrer("demo", null);
        // The uid is sent in mixed case; the hash uses its lower-case form.
        String formulaire = formulaire("AMartin", "Soleil-42");
        HttpResponse<String> reponse = post(formulaire);
        assertEquals(302, reponse.statusCode());
        String page = get("/page", jeton(reponse)).body();
        assertTrue(page, page.startsWith("alice.martin@direction.example"));
        assertTrue(page, page.contains("{Nom=GESTION;Portee=DIRECTION;Restriction=dossiers-nord}"));
        assertTrue(page, page.contains("inconnu=null") && page.contains("denis.moreau@direction.example"));

        // The same form sent again reuses an already used challenge, so the page comes back
        // without a session cookie.
        reponse = post(formulaire);
        assertEquals(200, reponse.statusCode());
        assertFalse(reponse.headers().firstValue("Set-Cookie").orElse("").matches("LORLEREX_SESSIONID=[0-9a-f]+;.*"));

        // Anonymous access needs no credentials and redirects to the relative backURL.
        reponse = post("__cerbere__=1&anonyme=Acces&backURL=%2Fpage");
        assertEquals(302, reponse.statusCode());
        assertTrue(get("/page", jeton(reponse)).body().startsWith("anonyme@domaine.example"));
    }

    @Test
    public void connecteAvecLeChallengeHorodate() throws Exception {
        // Challenge type 2 is the timestamped kind.
        demarrer("demo", "2");
        assertTrue(get("/page", connexion("dmoreau", "Neige-08")).body().startsWith("denis.moreau@direction.example"));
    }

    @Test
    public void laissePasserLesMediasEtServitLeScript() throws Exception {
        demarrer("demo", null);
        // A media extension, in any case, passes through the filter without login; the servlet
        // then gets the API's "not filtered" message.
        HttpResponse<String> media = get("/images/logo.PNG", null);
        assertEquals(200, media.statusCode());
        assertTrue(media.body(), media.body().contains("requête non filtrée par Cerbère"));
        // A path that only ends in "js", or has ".png" after ";", is not treated as media and is
        // redirected to login.
        assertEquals(302, get("/aide/js", null).statusCode());
        assertEquals(302, get("/page;x.png", null).statusCode());
        // __cerbere__=md5.js makes the filter serve its own script; an unknown script name gives
        // 404.
        HttpResponse<String> script = get("/page?__cerbere__=md5.js", null);
        assertEquals(200, script.statusCode());
        assertTrue(script.body().contains("function hex_md5"));
        assertEquals(404, get("/page?__cerbere__=inconnu.js", null).statusCode());
    }

    @Test
    public void deconnecteEtReauthentifie() throws Exception {
        demarrer("demo", null);
        String jeton = connexion("amartin", "Soleil-42");
        String sortie = get("/page?action=logoff", jeton).headers().firstValue("Location").get();
        // Logoff redirects with do=1, an empty appId, and the URL the servlet passed.
        assertEquals(base + "/page?__cerbere__=1&do=1&appId=&backURL=" + URLEncoder.encode(base + "/page", "UTF-8"), sortie);
        HttpResponse<String> reponse = get(sortie, jeton);
        // The logoff page refreshes to the return URL after 5 seconds and clears the cookie with
        // Max-Age=0.
        assertTrue(reponse.body(), reponse.body().contains("content=\"5;url=" + base + "/page\""));
        assertTrue(reponse.headers().firstValue("Set-Cookie").get().matches("LORLEREX_SESSIONID=;.*Max-Age=0"));

        String reauth = get("/page?action=reauth", jeton).headers().firstValue("Location").get();
        // Re-authentication uses do=3, and its page asks for the password again even with a valid
        // session.
        assertTrue(reauth, reauth.startsWith(base + "/page?__cerbere__=1&do=3&appId=demo&backURL="));
        assertTrue(get(reauth, jeton).body().contains("name=\"pwd\""));
    }

    @Test
    public void refuseLesRecherchesSansDroitsAPI() throws Exception {
        // Login to "fermee" works, but the servlet's directory lookups fail with the rights
        // message printed as the body.
        demarrer("fermee", null);
        String page = get("/page", connexion("amartin", "Soleil-42")).body();
        assertTrue(page, page.contains("Droits application insuffisants"));
    }
}
