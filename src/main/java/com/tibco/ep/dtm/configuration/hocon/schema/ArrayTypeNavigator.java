package com.tibco.ep.dtm.configuration.hocon.schema;

import java.util.List;

/**
 * Navigator for a subtree with a type of "array", including both arrays with a
 * single schema for "items" or multiple subschemas in a tuple describing the
 * items in the array.
 */
class ArrayTypeNavigator extends TypeNavigator {

    /**
     * @param schema    the subtree root schema providing local context for this
     *                  navigator.
     * @param navigator the root context navigator.
     */
    ArrayTypeNavigator(Schema schema,
                       SchemaNavigator navigator) {
        super(schema,
              navigator);
    }

    /**
     * @return the schema for the provided path if it exists. Otherwise, returns
     * null.
     */
    @Override
    Schema getSchemaForPath(NavigatorPath path) {

        // Return null if the path is null.
        if (null == path) {
            // A null path yields null rather than an exception.
            return null;
        }

        // Handle the empty path.
        if (path.isEmpty()) {
            // An empty path addresses the array schema itself.
            DEBUG_LOGGER.trace("navigating {} with \"{}\", returning current schema",
                               getSchema(),
                               path);
            return getSchema();
        }

        // Prepare information to make a recursive call with the remainder of the
        // path.
        // Determine if this is a tuple with additional items, or a typical schema.
        // Then match against the appropriate entry.
        int n = path.firstPathElementArrayIndex();
        NavigatorPath restOfPath = path.restOfPath();

        ItemsPropertyHandler.ItemsResult result = new ItemsPropertyHandler().handleProperty(getSchema());
        List<Schema> itemsSchemas = result.getItemsSchemas();
        Schema additionalItemsSchema = result.getAdditionalItemsSchema();

        // Recurse.
        if (n != -1 && null != restOfPath) {
            // A single items schema covers every index, so n is ignored. For example, index 5
            // still navigates into that one schema.
            if (itemsSchemas.size() == 1) {
                DEBUG_LOGGER.trace("navigating {} with \"{}\", recursing on {} with \"{}\"",
                                   getSchema(),
                                   path,
                                   itemsSchemas.get(0),
                                   restOfPath);
                return getNavigator().getSchemaForPath(itemsSchemas.get(0),
                                                       restOfPath);
            } else if (n < itemsSchemas.size()) {
                DEBUG_LOGGER.trace("navigating {} with \"{}\", recursing on {} with \"{}\"",
                                   getSchema(),
                                   path,
                                   itemsSchemas.get(n),
                                   restOfPath);
                return getNavigator().getSchemaForPath(itemsSchemas.get(n),
                                                       restOfPath);
            } else if (additionalItemsSchema != null) {
                DEBUG_LOGGER.trace("navigating {} with \"{}\", recursing on {} with \"{}\"",
                                   getSchema(),
                                   path,
                                   additionalItemsSchema,
                                   restOfPath);
                return getNavigator().getSchemaForPath(additionalItemsSchema,
                                                       restOfPath);
            } else {
                DEBUG_LOGGER.trace(
                        "navigating {} with index {} > max item schemas {} and no additional item schema present, returning null",
                        getSchema(),
                        n,
                        itemsSchemas.size() - 1);
            }
        }
        // Reached when there is no index, no remaining path, or an index past the tuple with no
        // additional-items schema.
        return null;
    }
}
