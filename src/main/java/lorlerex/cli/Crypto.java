/*
 * Command-line encoder that applies one of three CryptoUtils transforms to the -t text: an MD5
 * hash, Base64 or hexadecimal. The required group -e or -d chooses between encoding and decoding.
 * main parses and checks the options, then process picks the transform by the -m name and prints
 * the result.
 */
package lorlerex.cli;

import lorlerex.util.CryptoUtils;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

public class Crypto {
  private boolean encode = false;
  private String texte;
  private String method;

  private Crypto(CommandLine cmd) {
    this.method = cmd.getOptionValue('m');
    this.texte = cmd.getOptionValue('t');
    this.encode = false;
    if(cmd.hasOption('e'))
      this.encode = true;
  }

  private void process() {
    String output = "";

    // The method name is matched ignoring case. An unknown name leaves output as the empty string,
    // so an empty line is printed. MD5 ignores the encode flag.
    if(method.equalsIgnoreCase("md5"))
      output = CryptoUtils.hashMD5(texte);
    if(method.equalsIgnoreCase("base64")) {
      if(encode)
        output = CryptoUtils.b64Encode(texte);
      else
        output = CryptoUtils.b64Decode(texte);
    }    
    if(method.equalsIgnoreCase("hexa")) {
      if(encode)
        output = CryptoUtils.hexaEncode(texte);
      else
        output = CryptoUtils.hexaDecode(texte);
    }

    stdout(output);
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
      Option optM = new Option("m", "method", true, "methode (base64, hexa, md5)");
      Option optT = new Option("t", "texte", true, "texte à encrypter/decrypter");
      optM.setRequired(true); optT.setRequired(true);

      OptionGroup group = new OptionGroup();
      Option optE = new Option("e", "encode", false, "encoder le texte");
      Option optD = new Option("d", "decode", false, "decoder le texte");
      group.addOption(optE).addOption(optD).setRequired(true);

      options.addOption(optM).addOption(optT).addOptionGroup(group);

      CommandLine cmd = new PosixParser().parse(options, args);
      // Decoding with MD5 is refused by raising a ParseException, which sends control to the usage
      // printout below; this comparison is an exact match on "md5".
      if(cmd.getOptionValue('m').equals("md5") && cmd.hasOption('d'))
        throw new ParseException("option -d impossible en MD5");

      try {
        new Crypto(cmd).process();
      } catch (Exception e) {
        stdout("=> ERREUR : "+e.getMessage());
      }
      
    } catch (ParseException e) {
      usage("Crypto", options);
      stdout("=>" + e.getMessage());
    }
  }
}
