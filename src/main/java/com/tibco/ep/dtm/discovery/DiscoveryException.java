/*
 * Checked exception for discovery failures, built from a message, a cause, or both;
 * IBrowseMonitor.error receives it when a browse pass fails.
 */
package com.tibco.ep.dtm.discovery;

/**
 * A failure of a discovery operation.
 */
public class DiscoveryException extends Exception {
    private static final long serialVersionUID = 1L;

    public DiscoveryException(String message) {
        super(message);
    }

    public DiscoveryException(Throwable cause) {
        super(cause);
    }

    public DiscoveryException(String message, Throwable cause) {
        super(message, cause);
    }
}
