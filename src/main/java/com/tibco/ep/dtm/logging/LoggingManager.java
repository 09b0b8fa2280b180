/*
 * Sets the root java.util.logging level once at startup, so that without a user logging
 * configuration only warnings and errors reach the console.
 */
package com.tibco.ep.dtm.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sets up logging. The slf4j binding hands on to java.util.logging, whose console handler writes
 * to standard error.
 */
public final class LoggingManager {
    /**
     * Let warnings and errors through and keep debug off, unless a logging configuration file was
     * given with the java.util.logging.config.file system property.
     */
    public static void initLogging() {
        if (System.getProperty("java.util.logging.config.file") != null) {
            return;
        }
        // The root logger's level applies to every logger that has no level of its own.
        Logger.getLogger("").setLevel(Level.WARNING);
    }

    private LoggingManager() {
    }
}
