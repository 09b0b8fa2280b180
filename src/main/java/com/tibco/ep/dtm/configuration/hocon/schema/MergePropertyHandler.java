/*
 * Flattens a schema's merge list into one schema object. Each entry is resolved through the
 * SchemaLoader, flattened first if it also uses merge, has its references made absolute, and is
 * laid under the result with withFallback. The required lists of the schema and of all entries are
 * unioned and written back.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema.Property;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueFactory;
import com.typesafe.config.ConfigValueType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads a schema's <code>merge</code> keyword: a list of schemas merged into one. The schema's
 * own keywords win, then later entries over earlier ones; objects merge deeply and the required
 * properties of all of them are kept.
 */
class MergePropertyHandler {

	private final SchemaLoader schemaLoader;

	MergePropertyHandler(SchemaLoader schemaLoader) {
		this.schemaLoader = schemaLoader;
	}

	/**
	 * @return The merged schema, null without <code>merge</code>.
	 */
	Schema handleProperty(Schema schema, ValidationProblemList problems) {
		return merge(schema, problems, new ArrayList<>());
	}

	private Schema merge(Schema schema, ValidationProblemList problems, List<SchemaReference> visited) {
		if (!schema.asConfigObject().containsKey(Property.MERGE.toString()))
			return null;
		// The schema's own keywords start the result, so they win over every entry under
		// withFallback.
		ConfigObject merged = absolute(schema.asConfigObject().withoutKey(Property.MERGE.toString()), schema, problems);
		// A LinkedHashSet keeps required names in first-seen order and drops duplicates.
		Set<String> required = new LinkedHashSet<>(new PropertiesPropertyHandler().handleProperty(schema).getRequiredProperties());
		List<Schema> entries = schema.getSubschemaList(Property.MERGE);
		// withFallback keeps keys that are already present, so walking the list backwards lets
		// later entries win. With merge [A, B] where both define x, B's x is kept unless the
		// schema defines its own.
		for (int i = entries.size() - 1; i >= 0; i--) {
			// Each entry gets its own copy of the references followed so far, so what one entry
			// visits does not affect its siblings; the nested merge of that entry shares the copy.
			List<SchemaReference> entryVisited = new ArrayList<>(visited);
			Schema entry = schemaLoader.resolveReference(entries.get(i), problems, entryVisited);
			Schema entryMerged = merge(entry, problems, entryVisited);
			if (entryMerged != null)
				entry = entryMerged;
			merged = merged.withFallback(absolute(entry.asConfigObject(), entry, problems));
			required.addAll(new PropertiesPropertyHandler().handleProperty(entry).getRequiredProperties());
		}
		// A required key is written only when some schema lists one.
		if (!required.isEmpty())
			merged = merged.withValue(Property.REQUIRED.toString(), ConfigValueFactory.fromIterable(required));
		return schema.getSubschema(merged);
	}

	/**
	 * Rewrites the references inside an object so that they resolve the same from the merged
	 * schema's document as from their own.
	 */
	private ConfigObject absolute(ConfigObject obj, Schema from, ValidationProblemList problems) {
		for (Map.Entry<String, ConfigValue> ent : obj.entrySet()) {
			ConfigValue value = ent.getValue();
			if (ent.getKey().equals(Property.REF.toString()) && value.valueType() == ConfigValueType.STRING) {
				try {
					// Resolving against the root reference of the schema the object came from lets
					// a relative reference keep pointing into its own document.
					SchemaReference ref = from.getRootSchemaReference().resolve(new SchemaReference((String)value.unwrapped()));
					obj = obj.withValue(ent.getKey(), ConfigValueFactory.fromAnyRef(ref.toAbsoluteString()));
				} catch (ValidationException e) {
					// On failure, the error is recorded and the original reference is kept.
					problems.addError(e.getMessage());
				}
			} else if (value.valueType() == ConfigValueType.OBJECT) {
				obj = obj.withValue(ent.getKey(), absolute((ConfigObject)value, from, problems));
			} else if (value.valueType() == ConfigValueType.LIST) {
				List<ConfigValue> list = new ArrayList<>();
				for (Object element : (List<?>)value) {
					ConfigValue cv = (ConfigValue)element;
					// Only objects inside a list are rewritten; lists nested in lists are kept as
					// they are.
					list.add(cv.valueType() == ConfigValueType.OBJECT ? absolute((ConfigObject)cv, from, problems) : cv);
				}
				obj = obj.withValue(ent.getKey(), ConfigValueFactory.fromIterable(list));
			}
		}
		return obj;
	}
}
