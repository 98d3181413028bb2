package com.ixvonex.ipWhiteListBukkit.log;

import com.ixvonex.ipWhiteListBukkit.IPWhiteListBukkit;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;

/**
 * Plugin log written to its own file, and console output for the server log; each entry is
 * prefixed by its source.
 */
public class Log {

    /**
     * Log source.
     */
    public enum LogSource {
        //Message prefix for connection provider
        YML("[YML] "),
        SOCKET("[SOCKET] "),
        MYSQL("[MYSQL] "),
        CONNECTOR("[CONNECTOR] "),
        /**
         * No prefix, for general messages.
         */
        GENERAL("");

        String prefix;

        LogSource(String prefix) {
            this.prefix = prefix;
        }

        public String getPrefix() {
            return prefix;
        }
    }

    /**
     * Simple messages.
     */
    public enum PredefinedMessage {
        //Connection provider has connected to the server
        CONNECTION_PROVIDER_CONNECTED("Connection provider connected, registering connections."),
        //Connection provider has started using the yml file
        CONNECTION_PROVIDER_STARTED("Connection provider started, registering connections."),
        //Connection provider has failed to connect to the server
        CONNECTION_PROVIDER_FAILED_CONNECT("Connection provider failed to connect, all connections to the server are denied."),
        //Connection provider has failed to start using the yml file
        CONNECTION_PROVIDER_FAILED_START("Connection provider failed to start, all connections to the server are denied."),
        //Connection provider has disconnected from the server
        CONNECTION_PROVIDER_DISCONNECTED("Connection provider was disconnected, all connections to the server are denied.");

        private String message;

        PredefinedMessage(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Has a named logger so its handlers are kept apart from the server logger.
     */
    private final Logger logger = Logger.getLogger("com.ixvonex.ipWhiteListBukkit");
    /**
     * Read once when the instance is built; a later config change does not affect it.
     */
    private boolean logEnabled = IPWhiteListBukkit.getConfiguration().getBoolean("log.enabled");
    /**
     * Static methods go through this instance, so initializeInstance must run before any logging
     * call or they throw a NullPointerException.
     */
    private static Log log;


    /**
     * Initializes the log.
     * The log must be already set-up!
     */
    public void initializeInstance() {
        // Stores the plugin's shared instance, which may not be this object.
        log = IPWhiteListBukkit.getLog();
    }

    /**
     * Loads the logger
     *
     * @param filePath Path of the log file
     */
    public void load(String filePath) {
        logger.setLevel(Level.INFO);
        // Keeps plugin log lines out of the server console; console output goes through the Bukkit
        // logger instead.
        logger.setUseParentHandlers(false);

        // The named logger outlives a disable, so the file handler of an earlier load is closed
        // here and not written to twice.
        for (Handler handler : logger.getHandlers()) {
            logger.removeHandler(handler);
            handler.close();
        }

        try {
            // FileHandler overwrites filePath on every load. If it fails, the logger has no
            // handler and entries are dropped, but the plugin keeps running.
            FileHandler fileHandler = new FileHandler(filePath);
            fileHandler.setFormatter(new FileFormatter());
            logger.addHandler(fileHandler);
        } catch (IOException ex) {
            Bukkit.getLogger().log(Level.INFO, "Error occurred while initializing the logger!", ex);
        }
    }

    /**
     * @param logSource Source of the log
     * @param message   Message to log
     */
    public static void info(LogSource logSource, String message) {
        if (log.logEnabled)
            log.logger.log(Level.INFO, logSource.getPrefix() + message);
    }

    /**
     * @param logSource Source of the log
     * @param message   Message to log
     */
    public static void warn(LogSource logSource, String message) {
        if (log.logEnabled)
            log.logger.log(Level.WARNING, logSource.getPrefix() + message);
    }

    /**
     * @param logSource Source of the log
     * @param message   Message to log
     */
    public static void severe(LogSource logSource, String message) {
        if (log.logEnabled)
            log.logger.log(Level.SEVERE, logSource.getPrefix() + message);
    }

    /**
     * @param logSource Source of the log
     * @param message   Message to log
     * @param throwable Throwable to log
     */
    public static void info(LogSource logSource, String message, Throwable throwable) {
        if (log.logEnabled)
            log.logger.log(Level.INFO, logSource.getPrefix() + message, throwable);
    }

    /**
     * @param logSource Source of the log
     * @param message   Message to log
     * @param throwable Throwable to log
     */
    public static void warn(LogSource logSource, String message, Throwable throwable) {
        if (log.logEnabled)
            log.logger.log(Level.WARNING, logSource.getPrefix() + message, throwable);
    }

    /**
     * @param logSource Source of the log
     * @param message   Message to log
     * @param throwable Throwable to log
     */
    public static void severe(LogSource logSource, String message, Throwable throwable) {
        if (log.logEnabled)
            log.logger.log(Level.SEVERE, logSource.getPrefix() + message, throwable);
    }

    /**
     * @param logSource      Source of the log
     * @param message        Message to log in the plugin log
     * @param consoleMessage Message to log in the server console
     */
    public static void infoConsoleDiffMessage(LogSource logSource, String message, String consoleMessage) {
        // The check is repeated inside info, so this test changes nothing; the console line is
        // always written.
        if (log.logEnabled)
            info(logSource, message);
        Bukkit.getLogger().log(Level.INFO, "[IPWhiteListBukkit] " + consoleMessage);
    }

    /**
     * @param logSource      Source of the log
     * @param message        Message to log in the plugin log
     * @param consoleMessage Message to log in the server console
     */
    public static void warnConsoleDiffMessage(LogSource logSource, String message, String consoleMessage) {
        if (log.logEnabled)
            warn(logSource, message);
        Bukkit.getLogger().log(Level.WARNING, "[IPWhiteListBukkit] " + consoleMessage);
    }

    /**
     * @param logSource      Source of the log
     * @param message        Message to log in the plugin log
     * @param consoleMessage Message to log in the server console
     */
    public static void severeConsoleDiffMessage(LogSource logSource, String message, String consoleMessage) {
        if (log.logEnabled)
            severe(logSource, message);
        Bukkit.getLogger().log(Level.SEVERE, "[IPWhiteListBukkit] " + consoleMessage);
    }

    /**
     * @param logSource      Source of the log
     * @param message        Message to log in the plugin log
     * @param consoleMessage Message to log in the server console
     * @param throwable      Throwable to log
     */
    public static void severeConsoleDiffMessage(LogSource logSource, String message, String consoleMessage, Throwable throwable) {
        if (log.logEnabled)
            severe(logSource, message, throwable);
        Bukkit.getLogger().log(Level.SEVERE, "[IPWhiteListBukkit] " + consoleMessage, throwable);
    }

    /**
     * @param logSource      Source of the log
     * @param message        Message to log in the plugin log
     * @param consoleMessage Message to log in the server console
     * @param throwable      Throwable to log
     */
    public static void severeConsoleDiffMessageWithoutThrowable(LogSource logSource, String message, String consoleMessage, Throwable throwable) {
        // The throwable goes only to the plugin log; the console gets just the message.
        if (log.logEnabled)
            severe(logSource, message, throwable);
        Bukkit.getLogger().log(Level.SEVERE, "[IPWhiteListBukkit] " + consoleMessage);
    }

    /**
     * @param logSource Source of the log
     * @param message   Message to log in the plugin log and the server console
     */
    public static void infoConsole(LogSource logSource, String message) {
        infoConsoleDiffMessage(logSource, message, message);
    }

    /**
     * @param logSource Source of the log
     * @param message   Message to log in the plugin log and the server console
     */
    public static void warnConsole(LogSource logSource, String message) {
        warnConsoleDiffMessage(logSource, message, message);
    }

    /**
     * @param logSource Source of the log
     * @param message   Message to log in the plugin log and the server console
     */
    public static void severeConsole(LogSource logSource, String message) {
        severeConsoleDiffMessage(logSource, message, message);
    }

    /**
     * @param logSource Source of the log
     * @param message   Message to log in the plugin log and the server console
     * @param throwable Throwable to log
     */
    public static void severeConsole(LogSource logSource, String message, Throwable throwable) {
        severeConsoleDiffMessage(logSource, message, message, throwable);
    }

    /**
     * @param logSource Source of the log
     * @param message   Message to log in the plugin log and the server console
     * @param throwable Throwable to log
     */
    public static void severeConsoleWithoutThrowable(LogSource logSource, String message, Throwable throwable) {
        // Same text for both outputs; the throwable is written only to the plugin file.
        severeConsoleDiffMessageWithoutThrowable(logSource, message, message, throwable);
    }
}
