/*
 * Gives NoTypeValidator the allOf subschemas of a schema; the validator checks the value against
 * each of them, so every one must pass.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema.Property;

import java.util.List;

/**
 * Reads a schema's <code>allOf</code> keyword.
 */
class AllOfPropertyHandler {

	/**
	 * Returns the listed schemas, empty without the keyword.
	 */
	List<Schema> handleProperty(Schema schema) {
		return schema.getSubschemaList(Property.ALL_OF);
	}
}
