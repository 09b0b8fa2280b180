/*
 * Logs throwables through slf4j, each as a single text message that holds the full stack trace and
 * cause chain. Internal errors always go to the Deploy category logger at error level.
 */
package com.tibco.ep.dtm.logging;

import com.tibco.ep.dtm.configuration.hocon.util.InternalErrorException;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers to log throwables.
 */
public final class LoggingHelpers {
    /**
     * Log an internal error with its stack trace.
     *
     * @param ex the internal error
     */
    @SuppressWarnings("deprecation")
    public static void internalError(InternalErrorException ex) {
        error(LoggerFactory.getLogger(LoggingCategories.DTM.Deploy.toString()), ex);
    }

    public static void warn(Logger logger, Throwable throwable) {
        logger.warn(throwableToString(throwable, true, null));
    }

    public static void error(Logger logger, Throwable throwable) {
        logger.error(throwableToString(throwable, true, null));
    }

    public static void debug(Logger logger, Throwable throwable) {
        // Checks the level first, so the stack trace is only rendered when debug output will be
        // kept.
        if (logger.isDebugEnabled()) {
            logger.debug(throwableToString(throwable, true, null));
        }
    }

    /**
     * @param throwable  the throwable
     * @param stackTrace true to add the stack trace and causes
     * @param prefix     text put before the throwable, may be null
     * @return the throwable as text
     */
    public static String throwableToString(Throwable throwable, boolean stackTrace, String prefix) {
        StringBuilder text = new StringBuilder();
        if (prefix != null) {
            text.append(prefix);
        }
        if (!stackTrace) {
            // Without a stack trace, the text is the prefix plus the throwable's toString: prefix
            // "ctx: " with an IOException of "gone" gives "ctx: java.io.IOException: gone".
            return text.append(throwable).toString();
        }
        StringWriter trace = new StringWriter();
        // printStackTrace writes the toString line, the frames and each Caused by section, so the
        // whole chain ends up in one log message.
        throwable.printStackTrace(new PrintWriter(trace));
        return text.append(trace).toString();
    }

    private LoggingHelpers() {
    }
}
