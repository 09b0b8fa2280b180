/*
 * Declares the message texts for the configuration utilities; MessageBundle fills each field from
 * the properties file beside the class.
 */
package com.tibco.ep.dtm.configuration.hocon.util;

import com.tibco.ep.dtm.logging.MessageBundle;

/**
 * Message bundle for the configuration utilities
 */
public class UtilMessageBundle extends MessageBundle {

    /**
     * Public and non-final so the class-based initializer in the static block can set them.
     */
    public static String DOM_UTILS_BUILDER_CREATE_ERROR;
    /**
     * This is a MessageFormat pattern: {0} is the tag name, {1} the node type.
     */
    public static String DOM_UTILS_WRONG_CHILD_NODE_TYPE;
    /**
     * This is a MessageFormat pattern: {0} is the argument name.
     */
    public static String BASIC_UTILS_NULL_ARGUMENT;

    static {
        // Runs once, when the class is first used, so any read of these fields sees the loaded
        // text or a missing-message note, never null.
        MessageBundle.initializeMessages(UtilMessageBundle.class);
    }
}
