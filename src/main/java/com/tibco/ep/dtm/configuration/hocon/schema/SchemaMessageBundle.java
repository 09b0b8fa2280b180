/*
 * Holds the message texts shown to users as static string fields, filled when the class is
 * initialized. Other classes pass them to MessageFormat.format with the arguments described on
 * each field, numbered from {0}.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.logging.MessageBundle;

/**
 * Message bundle for schema messages
 */
public class SchemaMessageBundle extends MessageBundle {

    /**
     * Public and non-final so the class-based initializer in the static block can set them. The
     * texts that take values are MessageFormat patterns.
     */
    public static String SAMPLE_GENERATE_ERROR;
    /**
     * {0} is the root schema reference.
     */
    public static String SAMPLE_GENERATE_DEFAULT_CONFIG_DESC;
    public static String SAMPLE_GENERATE_SAMPLE_CONFIG_DESC;

    public static String SCHEMA_PATTERN_COMPILE_ERROR;
    public static String SCHEMA_LOADER_ENVIRONMENT;
    /**
     * {0} is the owner, {1} the reference, {2} the parser message.
     */
    public static String SCHEMA_LOADER_PARSE_ERROR;
    /**
     * {0} is the owner, {1} the reference.
     */
    public static String SCHEMA_LOADER_TARGET_NOT_FOUND;
    /**
     * {0} is the owner description, {1} the reference that appeared twice in one chain.
     */
    public static String SCHEMA_LOADER_REFERENCE_CYCLE;
    /**
     * {0} is the owner description, {1} the reference for which no resource was found.
     */
    public static String VALIDATOR_SCHEMA_NOT_FOUND;
    /**
     * {0} is the reference text.
     */
    public static String SCHEMA_REFERENCE_MALFORMED;
    /**
     * {0} is the document reference, {1} the path inside it.
     */
    public static String SCHEMA_DESC;
    public static String SCHEMA_DEPRECATED;

    /**
     * {0} is the configuration type, {1} the class.
     */
    public static String SCHEMA_REGISTRY_CONFIG_HEADER_TEMPLATE_ALL;
    public static String SCHEMA_REGISTRY_CONFIG_HEADER_TEMPLATE_REQUIRED_ONLY;
    /**
     * {0} is the matched word.
     */
    public static String SCHEMA_REGISTRY_DESC_WITH_CATEGORY;
    public static String SCHEMA_REGISTRY_DESC_WITH_CONFIG_CLASS_NAME;
    public static String SCHEMA_REGISTRY_DESC_WITH_CONFIG_TYPE;
    public static String SCHEMA_REGISTRY_DESC_WITH_LABEL;
    public static String SCHEMA_REGISTRY_DESC_WITH_PROPERTY;

    public static String VALIDATOR_EXTERNAL_SCHEMA_DESC;
    /**
     * {0} is the origin description, {1} the line.
     */
    public static String VALIDATOR_ORIGIN_WITH_LINE;
    /**
     * {0} is the owner, {1} the origin.
     */
    public static String VALUE_OWNER_DESC;
    /**
     * Each of these starts with {0}, the owner of the value.
     */
    public static String VALIDATOR_WRONG_TYPE;
    public static String VALIDATOR_NOT_IN_ENUM;
    public static String VALIDATOR_ANY_OF;
    public static String VALIDATOR_ONE_OF;
    /**
     * {1} is the missing property name.
     */
    public static String VALIDATOR_MISSING_REQUIRED;
    /**
     * {1} is the property that no keyword describes.
     */
    public static String VALIDATOR_PROPERTY_NOT_ALLOWED;
    /**
     * {1} is the element index.
     */
    public static String VALIDATOR_ITEM_NOT_ALLOWED;
    /**
     * {1} is the count, {2} the bound keyword such as minItems, {3} the bound value.
     */
    public static String VALIDATOR_TOO_FEW;
    /**
     * Takes the same arguments as VALIDATOR_TOO_FEW, with the maximum keyword.
     */
    public static String VALIDATOR_TOO_MANY;

    static {
        // The first read of any field initializes the class, so this runs before that read
        // completes.
        MessageBundle.initializeMessages(SchemaMessageBundle.class);
    }
}
