/*
 * Maps a schema type to a TypeNavigator. No type, object and array each get their own class, and
 * every other type gets an inline navigator that answers only for the empty path, because scalar
 * values have no members.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema.Type;

/**
 * Chooses the navigator for a schema type.
 */
class TypeNavigatorFactory {

	/**
	 * @param type The type, or null for a schema without one.
	 * @param schema The schema to navigate.
	 * @param navigator The navigator of the whole schema.
	 * @return The navigator; a scalar type's schema answers only the empty path.
	 */
	static TypeNavigator createNavigatorForType(Type type, Schema schema, SchemaNavigator navigator) {
		if (type == null)
			return new NoTypeNavigator(schema, navigator);
		if (type == Type.OBJECT)
			return new ObjectTypeNavigator(schema, navigator);
		if (type == Type.ARRAY)
			return new ArrayTypeNavigator(schema, navigator);
		return new TypeNavigator(schema, navigator) {
			@Override
			Schema getSchemaForPath(NavigatorPath path) {
				// A null path also answers null.
				return path != null && path.isEmpty() ? getSchema() : null;
			}
		};
	}
}
