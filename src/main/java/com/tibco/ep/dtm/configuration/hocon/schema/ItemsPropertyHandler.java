/*
 * Turns an array schema's items and additionalItems keywords into subschemas for validation. A
 * list under items gives one schema per position, and any other value gives at most one schema for
 * all elements.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema.Property;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads an array schema's item keywords.
 */
class ItemsPropertyHandler {

	/**
	 * The item keywords of one schema.
	 */
	static class ItemsResult {
		private final List<Schema> itemsSchemas = new ArrayList<>();
		private Schema additionalItemsSchema;

		/**
		 * One schema for every element, or one schema a position; empty without <code>items</code>.
		 */
		List<Schema> getItemsSchemas() {
			return itemsSchemas;
		}

		/**
		 * The schema of the elements past the positions, null when not described or not allowed.
		 */
		Schema getAdditionalItemsSchema() {
			return additionalItemsSchema;
		}
	}

	ItemsResult handleProperty(Schema schema) {
		ItemsResult result = new ItemsResult();
		ConfigValue items = schema.asConfigObject().get(Property.ITEMS.toString());
		// Only a list value is read as positional schemas.
		if (items != null && items.valueType() == ConfigValueType.LIST) {
			result.itemsSchemas.addAll(schema.getSubschemaList(Property.ITEMS));
		} else {
			// When items is absent, the null value is still passed to getSubschema, and only a
			// non-null result is added.
			Schema itemsSchema = schema.getSubschema(items, Property.ITEMS.toString());
			if (itemsSchema != null)
				result.itemsSchemas.add(itemsSchema);
		}
		// additionalItems is read the same way, whichever form items took.
		result.additionalItemsSchema = schema.getSubschema(schema.asConfigObject().get(Property.ADDITIONAL_ITEMS.toString()),
				Property.ADDITIONAL_ITEMS.toString());
		return result;
	}
}
