/*
 * Holds the logger categories as enum constants whose names serve as logger names, as
 * LoggingHelpers.internalError does with Deploy.
 */
package com.tibco.ep.dtm.logging;

/**
 * Logger categories. toString is the logger name.
 */
public final class LoggingCategories {
    /**
     * Categories of the deploy tool and of the fragment output it shows.
     */
    public enum DTM {
        Deploy, SystemOut, SystemErr
    }

    private LoggingCategories() {
    }
}
