/*
 * Turns schema references into Schema objects. load finds the class path resource, parses and
 * resolves it as HOCON once per resource path, then walks the fragment's JSON pointer to the
 * target object. resolveReference reads a schema's $ref through getReference and loads the target,
 * repeating until it reaches a schema without one, and tracks visited references to stop on a
 * cycle. Parsed documents stay in this loader's map for its whole life and are shared by every
 * call.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema.Property;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigParseOptions;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads schemas from class path resources and follows their references.
 */
public class SchemaLoader {

	private final ClassLoader classLoader;
	/**
	 * Parsed documents by resource path, so each document is read once.
	 */
	private final Map<String, ConfigObject> documents = new HashMap<>();

	/**
	 * @param classLoader The class loader that finds schema resources.
	 */
	public SchemaLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	/**
	 * Load the schema a reference names.
	 *
	 * @param schemaDesc The reference and what holds it.
	 * @return The schema and its load problems, or null when no such resource exists.
	 */
	public SchemaValidationResult load(ValueDescriptor<SchemaReference> schemaDesc) {
		if (schemaDesc == null)
			return null;
		SchemaReference ref = schemaDesc.getValue();
		String resourcePath = ref.getResourcePath();
		ValidationProblemList problems = new ValidationProblemList();
		ConfigObject document = documents.get(resourcePath);
		if (document == null) {
			// An empty resource path names no document, so the lookup is skipped and the method
			// answers null, as for a missing resource.
			URL url = resourcePath.isEmpty() ? null : classLoader.getResource(resourcePath);
			if (url == null)
				return null;
			try {
				// Only a successful parse is cached, so a parse failure is reported again on each
				// load of that resource.
				document = ConfigFactory.parseURL(url, ConfigParseOptions.defaults().setAllowMissing(false)).resolve().root();
			} catch (ConfigException e) {
				problems.addError(MessageFormat.format(SchemaMessageBundle.SCHEMA_LOADER_PARSE_ERROR,
						schemaDesc.getValueOwnerDescription(), ref, e.getMessage()));
				return new SchemaValidationResult(null, problems);
			}
			documents.put(resourcePath, document);
		}
		ConfigValue value = document;
		// Walks the pointer one segment at a time: /properties/a~1b splits into an empty first
		// segment, which is skipped, then properties, then a~1b, which unescapes to a/b.
		for (String element : ref.getFragment().split("/")) {
			if (element.isEmpty())
				continue;
			// ~1 is undone before ~0 so that ~01 becomes ~1, not a slash.
			element = element.replace("~1", "/").replace("~0", "~");
			if (value.valueType() == ConfigValueType.OBJECT) {
				value = ((ConfigObject)value).get(element);
			} else if (value.valueType() == ConfigValueType.LIST && element.matches("[0-9]+")
					&& Integer.parseInt(element) < ((List<?>)value).size()) {
				value = (ConfigValue)((List<?>)value).get(Integer.parseInt(element));
			} else {
				value = null;
			}
			if (value == null)
				break;
		}
		// The target must itself be an object; a pointer to a list or scalar is reported the same
		// way as a missing target.
		if (value == null || value.valueType() != ConfigValueType.OBJECT) {
			problems.addError(MessageFormat.format(SchemaMessageBundle.SCHEMA_LOADER_TARGET_NOT_FOUND,
					schemaDesc.getValueOwnerDescription(), ref));
			return new SchemaValidationResult(null, problems);
		}
		try {
			// The schema keeps the document reference without its fragment and takes the fragment
			// as its path, so its subschema paths and later $ref resolution start from that
			// document.
			return new SchemaValidationResult(new Schema((ConfigObject)value, ref.getDocumentReference(), ref.getFragment()), problems);
		} catch (ValidationException e) {
			problems.addError(e.getMessage());
			return new SchemaValidationResult(null, problems);
		}
	}

	/**
	 * Follow a schema's <code>$ref</code> chain to the schema that holds the keywords.
	 *
	 * @param schema The schema.
	 * @param problems Receives a cycle, a malformed reference or a missing target.
	 * @param visited The references followed so far.
	 * @return The schema at the end of the chain; the given one on a problem.
	 */
	public Schema resolveReference(Schema schema, ValidationProblemList problems, List<SchemaReference> visited) {
		ValueDescriptor<SchemaReference> refDesc = getReference(schema, problems);
		if (refDesc == null)
			return schema;
		// visited is shared along the whole chain: with a referring to b and b back to a, the
		// second appearance of a is reported as a cycle.
		if (visited.contains(refDesc.getValue())) {
			problems.addError(MessageFormat.format(SchemaMessageBundle.SCHEMA_LOADER_REFERENCE_CYCLE,
					refDesc.getValueOwnerDescription(), refDesc.getValue()));
			return schema;
		}
		visited.add(refDesc.getValue());
		SchemaValidationResult result = load(refDesc);
		if (result == null) {
			problems.addError(MessageFormat.format(SchemaMessageBundle.VALIDATOR_SCHEMA_NOT_FOUND,
					refDesc.getValueOwnerDescription(), refDesc.getValue()));
			return schema;
		}
		// The load problems are folded into one message, one problem a line.
		if (result.hasErrors()) {
			problems.addError(result.toException().getMessage());
			return schema;
		}
		// Recurses on the loaded schema, since it may itself hold only a $ref.
		return resolveReference(result.getSchema(), problems, visited);
	}

	/**
	 * Returns the schema's own <code>$ref</code>, resolved against its document; null without one.
	 */
	public ValueDescriptor<SchemaReference> getReference(Schema schema, ValidationProblemList problems) {
		ConfigValue value = schema.asConfigObject().get(Property.REF.toString());
		if (value == null)
			return null;
		// A $ref that is not a string is reported as malformed through the same catch as text that
		// cannot be parsed.
		ValueDescriptor<String> text = ValueDescriptorFactory.asString(Property.REF.toString(), value, false);
		try {
			if (text == null)
				throw new ValidationException(MessageFormat.format(SchemaMessageBundle.SCHEMA_REFERENCE_MALFORMED, value.render()));
			// Resolved against the schema's own document: in com/example/a.schema, b.schema#/c
			// becomes com/example/b.schema#/c and #/d becomes com/example/a.schema#/d.
			SchemaReference ref = schema.getRootSchemaReference().resolve(new SchemaReference(text.getValue()));
			return ValueDescriptorFactory.asSchemaReference(schema.getDescription(), ref, text.getOrigin());
		} catch (ValidationException e) {
			problems.addError(e.getMessage());
			return null;
		}
	}
}
