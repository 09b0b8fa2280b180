package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for determining schema information match to a particular configuration value path.
 * Instances return the most narrow schema that can handle that configuration item.
 */
abstract class TypeNavigator
{
    private final Schema schema;
    private final SchemaNavigator navigator;

    /**
     * Shared by all subclasses and not final; output is logged under the TypeNavigator name
     * whichever subclass logs.
     */
    protected static Logger DEBUG_LOGGER = LoggerFactory.getLogger( TypeNavigator.class );

    /**
     * Creates the base class.
     *
     * @param schema The schema against which the navigator is validating.
     * @param navigator The navigator for the overall schema, for managing subschemas.
     */
    TypeNavigator(
        Schema schema,
        SchemaNavigator navigator )
    {
        // Both arguments are required; subclasses reach them only through the getters below.
        BasicUtils.assertNotNull( "schema", schema );
        BasicUtils.assertNotNull( "navigator", navigator );
        this.schema = schema;
        this.navigator = navigator;
    }

    /**
     * Returns the schema for the specified path.
     * Returns the top level schema if no sub-schema is needed.
     * Returns the schema that can process the entire property tree of the path's final item if a sub-schema is needed.
     *
     * @param path The path identifying the configuration value.
     * @return The schema that can process the value described by the path.
     */
    abstract Schema getSchemaForPath(
        NavigatorPath path );

    /**
     * Returns the schema against which the navigator is verifying the configuration.
     * @return  The schema against which the navigator is verifying the configuration.
     */
    protected Schema getSchema()
    {
        return schema;
    }

    /**
     * Returns the navigator used to manage subschemas.
     * @return  The navigator used to manage subschemas.
     */
    protected SchemaNavigator getNavigator()
    {
        return navigator;
    }
}
