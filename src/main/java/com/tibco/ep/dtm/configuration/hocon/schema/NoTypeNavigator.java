package com.tibco.ep.dtm.configuration.hocon.schema;

import java.util.List;

class NoTypeNavigator extends TypeNavigator {

  NoTypeNavigator(Schema theSchema, SchemaNavigator theNavigator) {
    super(theSchema, theNavigator);
  }
  
  @Override
  Schema getSchemaForPath(NavigatorPath path) {
    // if there's no path, automatically fail
    if (path == null)
      return null;
    // if there is no type field in the sub-schema, look for a merge, anyOf, allOf, or oneOf
    ValidationProblemList problems = new ValidationProblemList();
    // The merge is tried first. If it has problems, it is ignored and the composition keywords are
    // tried instead.
    Schema mergedSchema = new MergePropertyHandler(getNavigator().getSchemaLoader()).handleProperty(getSchema(), problems);
    // if there isn't a "merge" field or if it does other than point to schemas then ignore it
    if ((mergedSchema != null) && (!problems.hasErrors())) {
      DEBUG_LOGGER.trace("navigating {} with \"{}\", recursing on {} with \"{}\"", getSchema(), path, mergedSchema, path);
      return getNavigator().getSchemaForPath(mergedSchema, path);
    }
    // Only the first non-empty list among anyOf, allOf and oneOf is searched. If it yields null,
    // the later lists are not consulted.
    List<Schema> anyOfSchemas = new AnyOfPropertyHandler().handleProperty(getSchema());
    if (anyOfSchemas.size() > 0) {
      return getSchemaForPath(anyOfSchemas, path);
    }
    List<Schema> allOfSchemas = new AllOfPropertyHandler().handleProperty(getSchema());
    if (allOfSchemas.size() > 0) {
      return getSchemaForPath(allOfSchemas, path);
    }
    // leaving oneOf for last
    List<Schema> oneOfSchemas = new OneOfPropertyHandler().handleProperty(getSchema());
    if (oneOfSchemas.size() > 0) {
      return getSchemaForPath(oneOfSchemas, path);
    }
    // there are no sub-schemas
    return getSchema();
  }
  
  /**
   * The first sub-schema to give a non-null result wins, so list order decides.
   */
  private Schema getSchemaForPath(List<Schema> schemas, NavigatorPath path) {
    for (Schema schema : schemas) {
      DEBUG_LOGGER.trace("navigating {} with \"{}\", recursing on {} with \"{}\"", getSchema(), path, schema, path);
      Schema result = getNavigator().getSchemaForPath(schema, path);
      if (result != null)
        return result;
    }
    DEBUG_LOGGER.trace("navigating {} with \"{}\", no appropriate sub-schemas found, returning null", getSchema(), path);
    return null;
  }
}
