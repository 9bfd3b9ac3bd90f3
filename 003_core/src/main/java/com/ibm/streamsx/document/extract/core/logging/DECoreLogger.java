package com.ibm.streamsx.document.extract.core.logging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Logger class for DcE core components.  Forwards logging either to a
 * logger object passed in or to the default java logging.
 */
public class DECoreLogger extends Logger {

    /**
     * Logging mode
     */
    enum LoggingMode {
        Null,               // Logging disabled (default)
        JavaLogging,        // Using Java logging
        LoggerObject        // Using logger object passed in (e.g. log4j)
    };

    /**
     * Mode leaves Null only once, through enableDefaultLogging or setLoggerObject; both throw
     * IllegalStateException if it is already set.
     */
    static LoggingMode s_mode = LoggingMode.Null;

    // Static reference to logger
    static Logger s_globalLogger = null;

    // List of logger objects
    static List<DECoreLogger> s_list = Collections.synchronizedList(new ArrayList<DECoreLogger>());
    
    // Reference to our default java logger...
    Logger m_defaultJavaLogger = null;
    
    /**
     * Creates the logger and registers it so its logging can be adjusted later.
     */
    public DECoreLogger(String name) {
        // Created directly with no resource bundle rather than through Logger.getLogger.
        super(name,null);
        
        // If using our default Java logging, obtain the java logger for our name
        if (s_mode == LoggingMode.JavaLogging ) {
            m_defaultJavaLogger = Logger.getLogger(name);
        }
        
        // Set level to OFF if logging is disabled
        if (s_mode == LoggingMode.Null) {
            super.setLevel(Level.OFF);
        }

        // Add to list so we can dynamically adjust loggers...
        s_list.add(this);
        
        // Setup parent and level for logging, unless logging is disabled...
        if (s_mode != LoggingMode.Null) {
            useDefaultLogging();
        }
    }
    
    /**
     * Logs the record with the global logger if set.
     */
    @Override
    public void log(LogRecord record) {
        // Once setLoggerObject has run, the global logger takes every record ahead of this
        // instance.
        if (s_globalLogger != null) {
            s_globalLogger.log(record);
        }
        else {
            super.log(record);
        }
    }
    
    @Override
    public void log(Level level, String msg) {
        if (s_globalLogger != null) {
            s_globalLogger.log(level,msg);
        }
        else {
            super.log(level,msg);
        }
    }
    
    /**
     * Allowed only from Null mode; it resyncs every existing instance with its named
     * java.util.logging logger.
     */
    public static void enableDefaultLogging() {
        if (s_mode != LoggingMode.Null) {
            throw new IllegalStateException("Logging already enabled");
        }
        
        s_mode = LoggingMode.JavaLogging;
        
        // Use default logger objects to perform the logging for each of
        // our local logger objects.  This allows folks to attach stdout
        // handlers, etc.
        synchronized (s_list) {
            for (DECoreLogger dtxLogger:s_list) {
                dtxLogger.useDefaultLogging();
            }
        }
    }
    
    /**
     * Processing will use logger to log messages.
     * @param logger the logger all messages are passed to
     */
    public static void setLoggerObject( Logger logger ) {
        // Allowed only from Null mode; the logger list needs no update, since each overridden
        // method checks s_globalLogger on every call.
        if (s_mode != LoggingMode.Null) {
            throw new IllegalStateException("Logging already enabled");
        }
        
        s_mode = LoggingMode.LoggerObject;
        s_globalLogger = logger;
    }
    
    /**
     * Wrapped logger method for logging messages.
     * @param id the document id, prefixed to the message if not empty
     * @param msg the message
     */
    public void severe(String id, String msg) {
        // Null or empty id logs msg alone; otherwise e.g. id "42" gives "DocID: 42 msg".
        if (id == null || id.length()==0) {
            this.severe(msg);
        }
        else {
            this.severe("DocID: " + id + " " + msg );
        }
    }
    
    public void warning(String id, String msg) {
        if (id == null || id.length()==0) {
            this.warning(msg);
        }
        else {
            this.warning("DocID: " + id + " " + msg );
        }
    }
    
    public void info(String id, String msg) {
        if (id == null || id.length()==0) {
            this.info(msg);
        }
        else {
            this.info("DocID: " + id + " " + msg );
        }
    }
    
    public void config(String id, String msg) {
        if (id == null || id.length()==0) {
            this.config(msg);
        }
        else {
            this.config("DocID: " + id + " " + msg );
        }
    }
    
    public void fine(String id, String msg) {
        if (id == null || id.length()==0) {
            this.fine(msg);
        }
        else {
            this.fine("DocID: " + id + " " + msg );
        }
    }
    
    public void finer(String id, String msg) {
        if (id == null || id.length()==0) {
            this.finer(msg);
        }
        else {
            this.finer("DocID: " + id + " " + msg );
        }
    }
    
    public void finest(String id, String msg) {
        if (id == null || id.length()==0) {
            this.finest(msg);
        }
        else {
            this.finest("DocID: " + id + " " + msg );
        }
    }
    
    /**
     * Load the logging configuration from the specified folder.
     * 
     * @param configFolder
     */
    public static void loadJavaLoggingConfiguration(String configFolder) {
        LogManagerLoader.getInstance().load(configFolder);
    }

    /**
     * Load the logging configuration from the specified folder, using the
     * unique name specified.
     * 
     * @param configFolder
     * @param uniqueName
     */
    public static void loadJavaLoggingConfiguration(String configFolder, String uniqueName) {
        LogManagerLoader.getInstance().load(configFolder, uniqueName);
    }
    
    /**
     * Use the default java logging mechanism to log.  We need to setup the parent class data members...
     */
    private void useDefaultLogging() {

        // Runs once logging is enabled, so from then on m_defaultJavaLogger is set and the
        // methods below delegate to it when no global logger exists.
        m_defaultJavaLogger = Logger.getLogger(this.getName());

        // super is used to skip the overridden setters, which would write to the delegate; level
        // and parent are copied once and later changes to the named logger are not.
        super.setLevel(m_defaultJavaLogger.getLevel());
        super.setParent( m_defaultJavaLogger.getParent());
        
    }
    
    @Override
    public void addHandler(Handler handler) {
        // Handlers go to the delegate, never onto this instance, while a delegate exists.
        if (s_globalLogger != null) {
            s_globalLogger.addHandler(handler);
        }
        else if (m_defaultJavaLogger != null) {
            m_defaultJavaLogger.addHandler(handler);
        }
    }
    
     @Override
    public Handler[] getHandlers() {
        if (s_globalLogger != null) {
            return s_globalLogger.getHandlers();
        }
        else if (m_defaultJavaLogger != null) {
            return m_defaultJavaLogger.getHandlers();
        }
        else {
            return super.getHandlers();
        }
     }
    
    @Override
    public void removeHandler(Handler handler) {
        if (s_globalLogger != null) {
            s_globalLogger.removeHandler(handler);
        }
        else if (m_defaultJavaLogger != null) {
            m_defaultJavaLogger.removeHandler(handler);
        }
    }
    
    @Override
    public Filter getFilter() {
        if (s_globalLogger != null) {
            return s_globalLogger.getFilter();
        }
        else if (m_defaultJavaLogger != null) {
            return m_defaultJavaLogger.getFilter();
        }
        else {
            return super.getFilter();
        }
    }
    
    @Override
    public void setFilter(Filter newFilter) {
        if (s_globalLogger != null) {
            s_globalLogger.setFilter(newFilter);
        }
        else if (m_defaultJavaLogger != null) {
            m_defaultJavaLogger.setFilter(newFilter);
        }
        
        // The filter is kept on this instance too, unlike level and handlers.
        super.setFilter(newFilter);
    }
    
    @Override
    public Level getLevel() {
        if (s_globalLogger != null) {
            return s_globalLogger.getLevel();
        }
        else if (m_defaultJavaLogger != null) {
            return m_defaultJavaLogger.getLevel();
        }
        else {
            // Without any delegate the level reads as OFF, matching isLoggable returning false.
            return Level.OFF;
        }
    }

    @Override
    public void setLevel(Level newLevel) {
        // With no delegate the level is not stored anywhere.
        if (s_globalLogger != null) {
            s_globalLogger.setLevel(newLevel);
        }
        else if (m_defaultJavaLogger != null) {
            m_defaultJavaLogger.setLevel(newLevel);
        }
    }
    
    @Override
    public Logger getParent() {
        if (s_globalLogger != null) {
            return s_globalLogger.getParent();
        }
        else if (m_defaultJavaLogger != null) {
            return m_defaultJavaLogger.getParent();
        }
        else {
            return null;
        }
    }
    
    @Override
    public boolean isLoggable(Level l) {
        if (s_globalLogger != null) {
            return s_globalLogger.isLoggable(l);
        }
        else if (m_defaultJavaLogger != null) {
            return m_defaultJavaLogger.isLoggable(l);
        }
        else {
            return false;
        }
    }
    
}
