/*
 * Holds the discovery message texts as public static strings. Browse reads the browse ones when a
 * second start is attempted or when a filter or watched property name or value is null or empty.
 */
package com.tibco.ep.dtm.discovery;

import com.tibco.ep.dtm.logging.MessageBundle;

/**
 * Message bundle for discovery messages
 */
public class DiscoveryMessageBundle extends MessageBundle {

    public static String BROWSE_ALREADY_RUNNING;
    public static String NULL_OR_EMPTY_BROWSE_FILTER_PROPERTY_NAME;
    /**
     * Browse passes this through MessageFormat with the offending filter key as its only argument.
     */
    public static String NULL_OR_EMPTY_BROWSE_FILTER_PROPERTY_VALUE;
    public static String NULL_OR_EMPTY_BROWSE_WATCHED_PROPERTY_NAME;

    public static String NULL_OR_EMPTY_FILTER_PROPERTY_NAME;
    public static String NULL_OR_EMPTY_FILTER_PROPERTY_VALUE;
    public static String INVALID_TIMEOUT;
    public static String INVALID_DISCOVERY_PORT;
    public static String DISCOVERY_SERVICE_NOT_RUNNING;
    public static String SET_PROPERTY_SERVICE_NOT_FOUND;

    public static String PROTOCOL_ERROR;

    static {
        // This runs when the class is first initialized, before any of its fields can be read.
        MessageBundle.initializeMessages(DiscoveryMessageBundle.class);
    }
}
