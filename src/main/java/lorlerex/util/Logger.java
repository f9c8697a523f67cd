/*
 * Thin wrapper over java.util.logging that gives each name one logger writing through a single
 * shared handler with LogFormat. init picks a level and a handler (the console or an appending
 * file) from text settings; getLogger calls it with ERROR and stdout if nobody did first. Each
 * wrapper is built with the handler and level current at that moment, so init must run before the
 * loggers it should affect are created. The level methods map dev and devp to FINER and FINEST,
 * debug to FINE, and error to SEVERE, and the is...Enabled checks let callers skip building
 * messages that would be dropped.
 */
package lorlerex.util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;

//******************************************************************************
public class Logger {
    
    /**
     * Level given to each newly built logger; it does the filtering, since the handler accepts
     * everything.
     */
    private static Level level;
    private static Handler handler;
    /**
     * One wrapper per name, so the shared handler is added to each underlying logger only once.
     */
    private static Map<String, Logger> loggers = new HashMap<String, Logger>();
    
    private java.util.logging.Logger logger;
    private static boolean initialized = false;
    
    //--------------------------------------------------------------------------
    /**
     * Initialise les paramètres du logger
     * 
     * @param p_level le niveau de log (OFF, ERROR, INFO, CONFIG, DEBUG, DEV, DEVP)
     * @param p_handler le nom du fichier ou stdout
     */
    public static synchronized void init(String p_level, String p_handler) {
        if (p_level == null || p_level.length() == 0)
            p_level = "ERROR";
        if (p_handler == null || p_handler.length() == 0)
            p_handler = "stdout";
        
        // initialise avec le niveau de log le plus sévère par défaut
        level = Level.SEVERE;
        // Level names are matched case-insensitively; an unknown name leaves SEVERE, e.g. "debug"
        // becomes FINE and "trace" stays SEVERE.
        p_level = p_level.toUpperCase();
        if (p_level.equals("OFF"))
            level = Level.OFF;
        if (p_level.equals("ERROR"))
            level = Level.SEVERE;
        if (p_level.equals("INFO"))
            level = Level.INFO;
        if (p_level.equals("CONFIG"))
            level = Level.CONFIG;
        if (p_level.equals("DEBUG"))
            level = Level.FINE;
        if (p_level.equals("DEV"))
            level = Level.FINER;
        if (p_level.equals("DEVP"))
            level = Level.FINEST;
        
        // choix du handler
        if (p_handler.equalsIgnoreCase("stdout")) {
            // ConsoleHandler writes to standard error.
            handler = new ConsoleHandler();
        } 
        else {
            try {
                // Append mode keeps earlier log content across restarts.
                handler = new FileHandler(p_handler, true);
            } catch (IOException e) {
                // le nom du fichier n'est pas valide ; repli sur la console
                handler = new ConsoleHandler();
            }
        }
        // The handler lets every record through, so only the logger level decides what is written.
        handler.setLevel(Level.ALL);
        handler.setFormatter(new LogFormat());
        // A second init replaces the static handler and level, but loggers built earlier keep the
        // ones they were given.
        initialized = true;
    }
    
    //--------------------------------------------------------------------------
    public static void close() {
        // Needs init or getLogger to have run first, because handler is otherwise null.
        handler.close();
    }
    
    //--------------------------------------------------------------------------
    protected Logger(String name) {
        logger = java.util.logging.Logger.getLogger(name);
        // The underlying logger is shared per name by java.util.logging, so adding the handler
        // again for the same name would print each record twice.
        logger.addHandler(handler);
        logger.setLevel(level);
        // Keeps records from also reaching the root logger's own console handler.
        logger.setUseParentHandlers(false);
    }
    
    //--------------------------------------------------------------------------
    public static synchronized Logger getLogger(java.lang.String p_name) {
        // Lazy default: a class that asks for a logger before any configuration gets ERROR level
        // on the console.
        if (!initialized)
            init("ERROR", "stdout");
        
        // The whole lookup holds the class lock, so one name never gets two Loggers (and its
        // underlying logger never gets the handler twice).
        if (loggers.get(p_name) == null) {
            Logger lu = new Logger(p_name);
            loggers.put(p_name, lu);
        }
        
        return loggers.get(p_name);
    }
    
    //--------------------------------------------------------------------------
    public static Logger getLogger(Class<?> clz) {
        return getLogger(clz.getName());
    }
    
    //--------------------------------------------------------------------------
    /** Niveau de développement le plus détaillé (FINEST)
     */
    public void devp(java.lang.String msg) {
        logger.finest(msg);
    }
    
    //--------------------------------------------------------------------------
    public boolean isDevpEnabled() {
        return logger.isLoggable(Level.FINEST);
    }
    
    //--------------------------------------------------------------------------
    /** Niveau de développement (FINER)
     */
    public void dev(java.lang.String msg) {
        logger.finer(msg);
    }
    
    //--------------------------------------------------------------------------
    public boolean isDevEnabled() {
        // True only at DEV or DEVP; e.g. after init("DEBUG", ...) the level is FINE, so this
        // returns false while isDebugEnabled returns true.
        return logger.isLoggable(Level.FINER);
    }
    
    //--------------------------------------------------------------------------
    /**
     * Niveau de mise au point (FINE)
     */
    public void debug(java.lang.String msg) {
        logger.fine(msg);
    }
    
    //--------------------------------------------------------------------------
    public boolean isDebugEnabled() {
        return logger.isLoggable(Level.FINE);
    }
    
    //--------------------------------------------------------------------------
    /**
     * Niveau de configuration (CONFIG)
     */
    public void config(String msg) {
        logger.config(msg);
    }
    
    //--------------------------------------------------------------------------
    public boolean isConfigEnabled() {
        return logger.isLoggable(Level.CONFIG);
    }
    
    //--------------------------------------------------------------------------
    /**
     * Niveau d'information (INFO)
     */
    public void info(String msg) {
        logger.info(msg);
    }
    
    //--------------------------------------------------------------------------
    public boolean isInfoEnabled() {
        return logger.isLoggable(Level.INFO);
    }
    
    //--------------------------------------------------------------------------
    /**
     * Erreur générique (SEVERE)
     */
    public void error(String msg) {
        logger.severe(msg);
    }
    
    //--------------------------------------------------------------------------
    public boolean isErrorEnabled() {
        return logger.isLoggable(Level.SEVERE);
    }
}
