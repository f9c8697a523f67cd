/*
 * Command-line validator that runs XMLParser over the file given with -f and prints whether
 * parsing succeeded, with logging set up from the log.niveau and log.fichier system properties.
 */
package lorlerex.cli;

import lorlerex.noyau.annuaire.xml.XMLParser;
import lorlerex.util.Logger;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

public class XMLValide {
  private String fichier;

  private XMLValide(CommandLine cmd) {
    this.fichier = cmd.getOptionValue('f');
  }

  private void process() throws Exception {
    // Parse failures are caught here and reported as an invalid file with their message, so they
    // do not reach the ERREUR handler in main.
    try {
      new XMLParser(fichier).parse();
      stdout("ficher VALIDE");
    } catch (Exception e) {
      stdout("fichier INVALIDE : "+e.getMessage());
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
      Option optF = new Option("f", "fichier", true, "fichier XML");
      optF.setRequired(true);
      options.addOption(optF);

      CommandLine cmd = new PosixParser().parse(options, args);

      try {
        new XMLValide(cmd).process();
      } catch (Exception e) {
        stdout("=> ERREUR : "+e.getMessage());
      }
      
    } catch (ParseException e) {
      usage("XMLValide", options);
      stdout("=>" + e.getMessage());
    }
    // Closing the logger after both the normal path and the parse-error path matches the
    // Logger.init call at the top of main.
    Logger.close();
  }
}
