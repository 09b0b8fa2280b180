/*
 * Gives NoTypeValidator the anyOf subschemas of a schema; the validator counts how many accept the
 * value and reports an error when none does.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema.Property;

import java.util.List;

/**
 * Reads a schema's <code>anyOf</code> keyword.
 */
class AnyOfPropertyHandler {

	/**
	 * Returns the listed schemas, empty without the keyword.
	 */
	List<Schema> handleProperty(Schema schema) {
		return schema.getSubschemaList(Property.ANY_OF);
	}
}
