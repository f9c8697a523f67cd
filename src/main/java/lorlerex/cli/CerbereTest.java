/*
 * Command-line check of a user against an application, using the directory loaded from the -f XML
 * file, in one of two modes picked by the required group -w or -h. With -w it asks
 * ServiceNoyau.isAuthorized for a status and prints a fixed message for that status. With -h it
 * looks up the user's mail from the login and prints the user, application, profiles and entity of
 * a Cerbere built for that mail. An optional keystore given with -k and -l is installed before
 * either mode runs, and all output is gathered in one buffer that is printed at the end.
 */
package lorlerex.cli;

import lorlerex.filtre.api.CertStore;
import lorlerex.noyau.ServiceAnnuaire;
import lorlerex.noyau.ServiceNoyau;
import lorlerex.util.Constantes;
import lorlerex.util.Logger;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

import i2.application.cerbere.commun.Application;
import i2.application.cerbere.commun.Cerbere;
import i2.application.cerbere.commun.CerbereConnexionException;
import i2.application.cerbere.commun.Entreprise;
import i2.application.cerbere.commun.Profil;
import i2.application.cerbere.commun.Utilisateur;

import java.io.IOException;
import java.security.KeyStoreException;
import java.util.List;

public class CerbereTest {
  private String fichier;
  private String userid, userpwd;
  private String kspath, kspwd;
  private String appid;
  // 1 : controle du mot de passe, 2 : liste des profils
  private int type = 1;

  private CerbereTest(CommandLine cmd) {
    this.fichier = cmd.getOptionValue('f');
    this.userid = cmd.getOptionValue('u');
    this.appid = cmd.getOptionValue('a');
    
    // -w and -h are exclusive in the option group, so in profile mode userpwd stays null and is
    // never read.
    if(cmd.hasOption('h'))
      this.type = 2;
    else
      this.userpwd = cmd.getOptionValue('w');
    
    // -l is read only when -k is present; -k without -l leaves kspwd null when it is passed to
    // CertStore.setKeyStore.
    if(cmd.hasOption('k')) {
      this.kspath = cmd.getOptionValue('k');
      this.kspwd = cmd.getOptionValue('l');
    }
  }

  private void process() throws IOException, CerbereConnexionException {
    StringBuffer buf = new StringBuffer();

    ServiceNoyau.init(fichier);
    ServiceNoyau sn = ServiceNoyau.getInstance();

    // The keystore is installed before either mode runs. Its KeyStoreException is wrapped in an
    // IOException so it fits the declared throws clause and reaches the error handler in main.
    if(kspath != null) {
      try {
        CertStore.setKeyStore(kspath, kspwd);
      } catch (KeyStoreException e) {
        throw new IOException(e);
      }
    }

    if(type == 1) {
      int status = sn.isAuthorized(appid, userid, userpwd, null);
      switch (status) {
      case Constantes.LOGIN_OK:
        buf.append("utilisateur OK");
        break;
      case Constantes.LOGIN_UNKNOWN:
        buf.append("utilisateur inconnu");
        break;
      case Constantes.LOGIN_DISABLED:
        buf.append("compte désactivé");
        break;
      case Constantes.LOGIN_FORBIDDEN:
        buf.append("pas d'acces dans l'application");
        break;
      case Constantes.LOGIN_BADPWD:
        buf.append("mauvais mot de passe");
        break;
      // Any status outside the five named constants falls through to here, so password mode always
      // appends one message.
      default:
        buf.append("acces refuse, raison inconnue");
        break;
      }
    } else {
      // The mail is looked up by login; a null mail ends profile mode before any Cerbere is
      // created.
      String usermail = ServiceAnnuaire.getInstance().findMailByLogin(userid);
      if(usermail == null)
        buf.append("Erreur de recherche utilisateur, mail non trouvé");
      else {
        // appid is passed as both the first and the third argument.
        Cerbere cerbere = sn.createCerbere(appid, usermail, appid, Constantes.AUTH_FORM);
        Application appc = cerbere.getApplication();
        Entreprise entitec = cerbere.getEntreprise();
        Utilisateur userc = cerbere.getUtilisateur();

        List<Profil> profils = cerbere.getHabilitation().getTousProfils();
        
        buf.append("Utilisateur : ").append(userc.toString()).append("\n");
        buf.append("Application : ").append(appc.toString()).append("\n");
        buf.append("Profils :").append("\n");
        if(profils.size() == 0)
          buf.append("  -> pas de profils sur l'application").append("\n");
        else
          for(int i=0; i<profils.size(); i++)
            buf.append("  -> ").append(profils.get(i).toString()).append("\n");
        // The entity can be null, and is then printed as the text "null".
        buf.append("Entite : ").append(entitec == null ? "null" : entitec.toString()).append("\n");
      }
    }
    // Because output is buffered, an exception thrown part way through prints none of the lines
    // built so far.
    stdout(buf.toString());
  }

  private static void usage(String nom, Options options) {
    HelpFormatter formatter = new HelpFormatter();
    formatter.printHelp(nom, options);
  }

  private static void stdout(final String message) {
    System.out.println(message);
  }

  public static void main(String[] args) {
    Logger.init(System.getProperty("log.niveau"), System.getProperty("log.fichier"));
    Options options = new Options();
    try {
      Option opt_f = new Option("f", "fichier", true, "fichier XML");
      Option opt_u = new Option("u", "utilisateur", true, "utilisateur (identifiant)");
      Option opt_a = new Option("a", "application", true, "application (identifiant");
      Option opt_k = new Option("k", "ksfile", true, "keystore certificat");
      Option opt_l = new Option("l", "kspass", true, "passe keystore certificat");
      opt_f.setRequired(true); opt_u.setRequired(true); opt_a.setRequired(true);
      opt_k.setRequired(false); opt_l.setRequired(false);

      OptionGroup group = new OptionGroup();
      Option opt_w = new Option("w", "passe", true, "passe d'accès");
      Option opt_h = new Option("h", "profils", false, "liste des profils utilisateurs");
      group.addOption(opt_w).addOption(opt_h).setRequired(true);

      options.addOption(opt_f).addOption(opt_u).addOption(opt_a)
              .addOptionGroup(group)
              .addOption(opt_k).addOption(opt_l);

      CommandLine cmd = new PosixParser().parse(options, args);

      try {
        new CerbereTest(cmd).process();
      } catch (Exception e) {
        // The full stack trace goes to standard error, followed by a one-line message on standard
        // output.
        e.printStackTrace();
        stdout("=> ERREUR : "+e.getMessage());
      }
      
    } catch (ParseException e) {
      usage("CerbereTest", options);
      stdout("=>" + e.getMessage());
    }
    Logger.close();
  }
}
