/*
 * Command-line check of whether the regular expression given with -e matches the text given with
 * -t, printing one of two verdicts.
 */
package lorlerex.cli;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

import java.util.regex.Pattern;

public class RegExpTest {
  private String expression;
  private String texte;

  private RegExpTest(CommandLine cmd) {
    this.expression = cmd.getOptionValue('e');
    this.texte = cmd.getOptionValue('t');
  }

  private void process() throws Exception {
    Pattern pattern = Pattern.compile(expression);
    // matches() requires the whole text to match, not just part of it: "a+" matches "aaa" but not
    // "aab".
    if(pattern.matcher(texte).matches())
      stdout("correspondance OK");
    else
      stdout("PAS de correspondance");
  }

  private static void usage(String nom, Options options) {
    HelpFormatter formatter = new HelpFormatter();
    formatter.printHelp(nom, options);
  }

  private static void stdout(final String message) {
    System.out.println(message);
  }

  public static void main(String[] args) {
    Options options = new Options();
    try {
      Option optE = new Option("e", "expression", true, "expression reguliere");
      Option optT = new Option("t", "texte", true, "texte");
      // Both options are required, so leaving out either one makes parse fail and prints usage.
      optE.setRequired(true); optT.setRequired(true);
      options.addOption(optE).addOption(optT);

      CommandLine cmd = new PosixParser().parse(options, args);

      try {
        new RegExpTest(cmd).process();
      } catch (Exception e) {
        // An invalid expression makes Pattern.compile throw PatternSyntaxException, which ends up
        // here and is printed with its message.
        stdout("=> ERREUR : "+e.getMessage());
      }
      
    } catch (ParseException e) {
      usage("RegExpTest", options);
      stdout("=>" + e.getMessage());
    }
  }
}
