/*
 * Routes log messages through two java.util.logging loggers, a general one and one for session
 * connection events. Both write to one console handler that prints each record as its level name,
 * a colon and the message. Each logger has a FINE method and a SEVERE method, plus overloads that
 * take arguments.
 */
package com.normerel.sdk.util.logger;

import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class AppLogger {

    private static final String CONNECTION_DEBUG_TAG = "Session connection";
    private static Logger connectionLogger;
    private static Logger logger;

    static {
        // Runs once when the class loads. The handler and both loggers are set to FINE, so FINER
        // and FINEST records are dropped.
        ConsoleHandler ch = new ConsoleHandler();
        ch.setLevel(Level.FINE);
        ch.setFormatter(new Formatter() {
            @Override public String format(LogRecord r) {
                String errorString = "%1$s: %2$s\n";
                return String.format(errorString, r.getLevel().getName(), formatMessage(r));
            }
        });

        connectionLogger = Logger.getLogger(CONNECTION_DEBUG_TAG);
        connectionLogger.addHandler(ch);
        connectionLogger.setLevel(Level.FINE);
        // Without this, records would also reach the root logger's handlers and print twice.
        connectionLogger.setUseParentHandlers(false);

        logger = Logger.getLogger(AppLogger.class.getSimpleName());
        logger.addHandler(ch);
        logger.setLevel(Level.FINE);
        logger.setUseParentHandlers(false);
    }

    public static void log(String message) {
        logger.log(Level.FINE, message);
    }

    public static void logConnection(String message) {
        connectionLogger.log(Level.FINE, message);
    }

    public static void logConnectionError(String message) {
        connectionLogger.log(Level.SEVERE, message);
    }

    public static void logError(String message) {
        logger.log(Level.SEVERE, message);
    }

    /**
     * The args become record parameters, and formatMessage in the handler's formatter puts them
     * into {0}-style placeholders; log("id {0}", 7) prints "FINE: id 7".
     */
    public static void log(String message, Object... args) {
        logger.log(Level.FINE, message, args);
    }

    public static void logConnection(String message, Object... args) {
        connectionLogger.log(Level.FINE, message, args);
    }

    public static void logConnectionError(String message, Object... args) {
        connectionLogger.log(Level.SEVERE, message, args);
    }

    public static void logError(String message, Object... args) {
        logger.log(Level.SEVERE, message, args);
    }

}
