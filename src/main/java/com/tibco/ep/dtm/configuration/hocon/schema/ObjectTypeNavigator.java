package com.tibco.ep.dtm.configuration.hocon.schema;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ObjectTypeNavigator extends TypeNavigator {

  ObjectTypeNavigator(Schema theSchema, SchemaNavigator theNavigator) {
    super(theSchema, theNavigator);
  }
  
  @Override
  Schema getSchemaForPath(NavigatorPath path) {
    // if there's no path, automatically fail
    if (path == null)
      return null;
    // if the path is empty then return immediately
    if (path.isEmpty()) {
      return getSchema();
    }
    // normal case: get the object's path element and compare 
    String currentPathElt = path.firstPathElement();
    NavigatorPath restOfPath = path.restOfPath();
    // A null here means the path could not be parsed.
    if ((currentPathElt == null) || (restOfPath == null)) {
      return null;
    }
    PropertiesPropertyHandler.PropertiesResult result = new PropertiesPropertyHandler().handleProperty(getSchema());
    Map<String, Schema> propertiesSchemas = result.getPropertiesSchemas();
    Map<String, Schema> patternPropertiesSchemas = result.getPatternPropertiesSchemas();
    Map<String, Pattern> compiledPatterns = result.getCompiledPatterns();
    Schema additionalPropertiesSchema = result.getAdditionalPropertiesSchema();
    // now try to use the kind of object to navigate
    Schema propertySchema = propertiesSchemas.get(currentPathElt);
    if (propertySchema != null) {
      DEBUG_LOGGER.trace("navigating {} with \"{}\", recursing on {} with \"{}\"", getSchema(), path, propertySchema, restOfPath);
      return getNavigator().getSchemaForPath(propertySchema, restOfPath);
    }
    // if property fails then try pattern properties
    for (Map.Entry<String, Schema> ent : patternPropertiesSchemas.entrySet()) {
      Pattern defPattern = compiledPatterns.get(ent.getKey());
      Matcher m = defPattern.matcher(currentPathElt);
      // matches() requires the pattern to cover the whole element, not just part of it.
      if (m.matches()) {
        DEBUG_LOGGER.trace("navigating {} with \"{}\", recursing on {} with \"{}\"", getSchema(), path, ent.getValue(), restOfPath);
        return getNavigator().getSchemaForPath(ent.getValue(), restOfPath);
      }
    }
    // final fallback is additional properties
    if (additionalPropertiesSchema != null) {
      DEBUG_LOGGER.trace("navigating {} with \"{}\", recursing on {} with \"{}\"", getSchema(), path, additionalPropertiesSchema, restOfPath);
      return getNavigator().getSchemaForPath(additionalPropertiesSchema, restOfPath);
    }
    // give up and return null
    DEBUG_LOGGER.trace("navigating {} with \"{}\", no appropriate schema for {}, returning null", getSchema(), path, currentPathElt);
    return null;
  }
}
