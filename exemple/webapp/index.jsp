<%@ page contentType="text/html; charset=UTF-8" import="i2.application.cerbere.commun.*, java.util.List" %>
<%-- Page de l'application protégée : ce qu'elle obtient de l'API Cerbere --%>
<%
    Cerbere cerbere = Cerbere.creation(request);
    String retour = request.getRequestURL().toString();
    if ("logoff".equals(request.getParameter("action"))) {
        cerbere.logoff(request, response, retour);
        return;
    }
    if ("reauth".equals(request.getParameter("action"))) {
        cerbere.reAuthentification(request, response, retour);
        return;
    }
    Utilisateur utilisateur = cerbere.getUtilisateur();
%>
<!DOCTYPE html>
<html lang="fr">
<head><title>Application demo</title></head>
<body>
<h1>Bonjour <%= utilisateur.getPrenom() %> <%= utilisateur.getNom() %> (<%= utilisateur.getMel() %>)</h1>
<p>Utilisateur : <%= utilisateur %></p>
<p>Application : <%= cerbere.getApplication() %></p>
<p>Profils : <%= cerbere.getHabilitation() %> ; LECTEUR ? <%= cerbere.getHabilitation().hasProfil("LECTEUR", null, null) %></p>
<p>Entreprise : <%= cerbere.getEntreprise() %></p>
<h2>Recherches</h2>
<ul>
<%
    try {
        Entite direction = cerbere.findEntite("/FR/DIRECTION");
        out.println("<li>Entité : " + direction + "</li>");
        out.println("<li>Sous-entités : " + direction.findSousEntites() + "</li>");
        out.println("<li>Personnes : " + direction.findPersonnes(true).size() + "</li>");
        out.println("<li>Par mel : " + cerbere.findUtilisateurByMel("denis.moreau@direction.example") + "</li>");
        out.println("<li>Mel inconnu : " + cerbere.findUtilisateurByMel("inconnu@direction.example") + "</li>");
        out.println("<li>Utilisateurs GESTION : " + cerbere.findUtilisateurs("DIRECTION", true, "GESTION", null).size() + "</li>");
        out.println("<li>Mels LECTEUR : " + cerbere.findUtilisateursMel(null, false, "LECTEUR", null) + "</li>");
        out.println("<li>Attributs : " + cerbere.findUtilisateursAttributs("DIRECTION", true, "GESTION", "/dossiers-.*/i", "MEL,NOM") + "</li>");
    } catch (CerbereException e) {
        out.println("<li>" + e.getMessage() + "</li>");
    }
%>
</ul>
<p><a href="?action=logoff">Se déconnecter</a> - <a href="?action=reauth">Se ré-authentifier</a></p>
</body>
</html>
