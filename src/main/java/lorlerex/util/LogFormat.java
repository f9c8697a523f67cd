package lorlerex.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

//******************************************************************************
/**
 * Formatteur pour les logs du support Cerbère
 * Format : yyyy-MM-dd HH:mm:ss,S NIVEAU nom_du_logger message
 */
public class LogFormat extends Formatter {

    
    /**
     * Formateur de date utilisé
     */
    private SimpleDateFormat sdf;

    /**
     * Table de conversion des niveaux de log
     */
    private HashMap<String, String> levels;

    /**
     * Taken from the platform, so lines end in CRLF on Windows.
     */
    private String lineSep;
    
    //--------------------------------------------------------------------------
    /**
     * Constructeur
     */
    public LogFormat() {
        super();
        // "S" prints the milliseconds without padding, so 5 ms gives ",5" rather than ",005".
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,S");
        levels = new HashMap<String, String>();
        levels.put("FINEST", "DEV+ ");
        levels.put("FINER", "DEV  ");
        levels.put("FINE", "DEBUG");
        levels.put("CONFIG", "CFG  ");
        levels.put("INFO", "INFO ");
        // WARNING and any other level missing from this table are printed as "null".
        levels.put("SEVERE", "ERROR");
        lineSep = System.getProperty("line.separator");
    }

    //--------------------------------------------------------------------------
    /**
     * Formate un enregistrement de log
     *
     * @param record l'enregistrement à formater
     * @return l'enregistrement formaté
     * @see java.util.logging.Formatter#format(java.util.logging.LogRecord)
     */
    @Override
    public synchronized String format(LogRecord record) {
        // Synchronized because SimpleDateFormat is not thread-safe.
        StringBuffer sb = new StringBuffer();
        sb.append(sdf.format(new Date(record.getMillis()))).append(" ");
        sb.append(levels.get(record.getLevel().getName())).append(" ");
        sb.append(record.getLoggerName()).append(" ");
        sb.append(record.getMessage());
        sb.append(lineSep);
        return sb.toString();
    }
}
