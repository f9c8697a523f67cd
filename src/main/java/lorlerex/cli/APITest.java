/*
 * Command-line probe that loads a directory from the XML file given with -f and runs one lookup,
 * chosen by the required option group -E, -S, -P or -U. main builds the options, parses the
 * arguments with PosixParser and passes the resulting CommandLine to the constructor, which copies
 * -f and -a into fields. process then initialises ServiceNoyau with that file, branches on the
 * selected option and prints the result to standard output. A parse error prints usage, and any
 * exception from process is printed with its class name.
 */
package lorlerex.cli;

import lorlerex.noyau.ServiceNoyau;
import lorlerex.util.Logger;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

import i2.application.cerbere.commun.CerbereException;
import i2.application.cerbere.commun.Entite;
import i2.application.cerbere.commun.Personne;
import i2.application.cerbere.commun.Utilisateur;

import java.io.IOException;
import java.util.List;

public class APITest {
  private String fichier;
  private CommandLine cmd;
  private String appid;

  /**
   * Only -f and -a are copied out here; the other options are read from the kept CommandLine
   * inside process.
   */
  private APITest(CommandLine cmd) {
    this.fichier = cmd.getOptionValue('f');
    this.appid = cmd.getOptionValue('a');
    this.cmd = cmd;
  }

  private void process() throws IOException, CerbereException {
    ServiceNoyau.init(fichier);
    ServiceNoyau sn = ServiceNoyau.getInstance();

    // The four branches are tested in the order E, S, P, U, and each one returns; the option group
    // allows at most one of them on the command line, so at most one branch runs.
    if(cmd.hasOption('E')) {
      String name = cmd.getOptionValue('E');
      Entite ent = sn.findEntite(name);
      if(ent == null)
        stdout("Entite NON trouvée : "+name);
      else
        stdout("Entite trouvée : "+name+"\n"+ent);
      return;
    }

    if(cmd.hasOption('S')) {
      String name = cmd.getOptionValue('S');
      List<Entite> ents = sn.findSousEntites(name);
      if(ents.size() == 0)
        stdout("Aucune sous-entités trouvée sous : "+name);
      else {
        stdout(ents.size()+" sous-entités trouvées sous : "+name);
        // Results are numbered from 1, so three sub-entities print as [1], [2] and [3].
        for(int i=0; i<ents.size(); i++)
          stdout("["+(i+1)+"] => "+ents.get(i));
      }
      return;
    }

    if(cmd.hasOption('P')) {
      String name = cmd.getOptionValue('P');
      // -r is shared with the -U branch; here it goes straight to findPersonnes as the recursion
      // flag.
      boolean recursif = cmd.hasOption('r');
      List<Personne> users = sn.findPersonnes(name, recursif);
      if(users.size() == 0)
        stdout("Aucune personne trouvée sous : "+name);
      else {
        stdout(users.size()+" personne(s) trouvée(s) sous : "+name);
        for(int i=0; i<users.size(); i++)
          stdout("["+(i+1)+"] => "+users.get(i));
      }
      return;
    }

    if(cmd.hasOption('U')) {
      String mail = cmd.getOptionValue('m');
      String entite = cmd.getOptionValue('e');
      String profil = cmd.getOptionValue('p');
      String restriction = cmd.getOptionValue('q');
      String attributs = cmd.getOptionValue('t');
      boolean recursif = cmd.hasOption('r');

      // A given -m takes precedence: the mail lookup runs, and -e, -p, -q and -t are then ignored.
      if(mail != null) {
        Utilisateur user = sn.findUtilisateurByMel(appid, mail);
        if(user == null)
          stdout("Utilisateur inconnu dans l'application : "+mail);
        else {
          stdout("Utilisateur trouvé : \n"+user);
          stdout("- Habilitations associées : "+user.getHabilitation());
        }
      } else {
        List<?> res = sn.findUtilisateurAttributes(appid, entite, recursif, profil, restriction, attributs);
        if(res.size() == 0)
          stdout("Aucune personne trouvée sur ces critères");
        else {
          stdout(res.size()+" personne(s) trouvée(s)");
          for(int i=0; i<res.size(); i++) {
            stdout("["+(i+1)+"] => "+res.get(i));
            // Without -t, each result is cast to Utilisateur so its habilitations can be printed;
            // with -t, results are printed only through their string form.
            if(attributs == null) {
              Utilisateur usr = (Utilisateur)res.get(i);
              stdout("\tHabilitations : "+usr.getHabilitation());
            }
          }
        }
      }
      return;
    }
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
      Option opt_f = new Option("f", true, "* fichier XML");
      Option opt_a = new Option("a", true, "* application");
      // Both options are required, so parse throws ParseException when either is absent, and main
      // prints usage instead of running a lookup.
      opt_f.setRequired(true); opt_a.setRequired(true);
      options.addOption(opt_f).addOption(opt_a);

      OptionGroup domain = new OptionGroup();
      Option opt_E = new Option("E", true, "recherche entité");
      Option opt_S = new Option("S", true, "recherche sous-entités");
      Option opt_P = new Option("P", true, "recherche personnes");
      Option opt_U = new Option("U", false, "recherche utilisateur");
      domain.addOption(opt_E).addOption(opt_S).addOption(opt_P).addOption(opt_U);
      // The group is required and its members are mutually exclusive, so the command line must
      // carry exactly one of -E, -S, -P and -U; otherwise parse fails.
      domain.setRequired(true);
      options.addOptionGroup(domain);
      
      Option opt_m = new Option("m", true, "mail utilisateur");
      Option opt_e = new Option("e", true, "entité utilisateur");
      Option opt_p = new Option("p", true, "profil utilisateur");
      Option opt_q = new Option("q", true, "restriction profil");
      Option opt_t = new Option("t", true, "attributs utilisateurs");
      Option opt_r = new Option("r", false, "recherche récursive");
      options.addOption(opt_m).addOption(opt_e).addOption(opt_p)
              .addOption(opt_q).addOption(opt_t)
              .addOption(opt_r);
      
      CommandLine cmd = new PosixParser().parse(options, args);

      try {
        new APITest(cmd).process();
      } catch (Exception e) {
        // Any failure in process, including CerbereException or IOException, is reported on one
        // line with the exception class name and message instead of propagating.
        stdout("=> ERREUR ( "+e.getClass().getName()+") : "+e.getMessage());
      }
    } catch (ParseException e) {
      usage("APITest", options);
      stdout("=>" + e.getMessage());
    }
    // Reached after both the success path and the parse-error path, so the logger opened at the
    // start of main is closed either way.
    Logger.close();
  }
}
