/*
 * Collects the keywords that describe an object's members (properties, patternProperties,
 * additionalProperties, required and the two sample template keywords) from one schema into a new
 * PropertiesResult. Each keyword is optional. A keyword or entry of the wrong kind is skipped, not
 * reported, so the result holds only usable parts. Validator.validateObject builds one result for
 * each object it checks and then looks members up in these maps by name.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema.Property;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Reads an object schema's property keywords.
 */
class PropertiesPropertyHandler {

	/**
	 * The property keywords of one schema; empty maps and lists where a keyword is absent.
	 */
	static class PropertiesResult {
		/**
		 * Maps each property name to its schema; names whose value is not a schema are left out.
		 */
		private final Map<String, Schema> propertiesSchemas = new HashMap<>();
		private final Map<String, Schema> patternPropertiesSchemas = new HashMap<>();
		/**
		 * Holds the same keys as patternPropertiesSchemas, because both are filled together;
		 * Validator looks up a compiled pattern for every schema key and relies on this.
		 */
		private final Map<String, Pattern> compiledPatterns = new HashMap<>();
		private final Map<String, String> samplePatternPropertiesTemplates = new HashMap<>();
		private final List<String> requiredProperties = new ArrayList<>();
		private Schema additionalPropertiesSchema;
		private String sampleAdditionalPropertiesTemplate;

		Map<String, Schema> getPropertiesSchemas() {
			return propertiesSchemas;
		}

		/**
		 * Keyed by the regular expression; only expressions that compile are present.
		 */
		Map<String, Schema> getPatternPropertiesSchemas() {
			return patternPropertiesSchemas;
		}

		Map<String, Pattern> getCompiledPatterns() {
			return compiledPatterns;
		}

		/**
		 * Returns the schema of properties not otherwise named: null when they are not described
		 * or not allowed, the empty schema when any value is.
		 */
		Schema getAdditionalPropertiesSchema() {
			return additionalPropertiesSchema;
		}

		List<String> getRequiredProperties() {
			return requiredProperties;
		}

		/**
		 * Sample property name prefixes keyed by regular expression.
		 */
		Map<String, String> getSamplePatternPropertiesTemplates() {
			return samplePatternPropertiesTemplates;
		}

		String getSampleAdditionalPropertiesTemplate() {
			return sampleAdditionalPropertiesTemplate;
		}
	}

	PropertiesResult handleProperty(Schema schema) {
		PropertiesResult result = new PropertiesResult();
		ConfigObject obj = schema.asConfigObject();
		ValueDescriptor<ConfigObject> desc;
		ConfigValue value;
		// The value is fetched and checked in one condition: an absent keyword, or one that is not
		// an object, skips the block.
		if ((value = obj.get(Property.PROPERTIES.toString())) != null
				&& (desc = ValueDescriptorFactory.asConfigObject(Property.PROPERTIES.toString(), value)) != null) {
			for (Map.Entry<String, ConfigValue> ent : desc.getValue().entrySet()) {
				// The subschema path extends the parent's, so property b of the schema at /a gets
				// /a/properties/b.
				Schema propSchema = schema.getSubschema(ent.getValue(), Property.PROPERTIES.toString(), ent.getKey());
				if (propSchema != null)
					result.propertiesSchemas.put(ent.getKey(), propSchema);
			}
		}
		if ((value = obj.get(Property.PATTERN_PROPERTIES.toString())) != null
				&& (desc = ValueDescriptorFactory.asConfigObject(Property.PATTERN_PROPERTIES.toString(), value)) != null) {
			for (Map.Entry<String, ConfigValue> ent : desc.getValue().entrySet()) {
				Schema propSchema = schema.getSubschema(ent.getValue(), Property.PATTERN_PROPERTIES.toString(), ent.getKey());
				// Compiling before either put means an expression that fails leaves both maps
				// without its key, so they stay in step.
				try {
					if (propSchema != null) {
						result.compiledPatterns.put(ent.getKey(), Pattern.compile(ent.getKey()));
						result.patternPropertiesSchemas.put(ent.getKey(), propSchema);
					}
				} catch (PatternSyntaxException e) {
					// an expression that does not compile describes no property
				}
			}
		}
		// An absent keyword or false gives null, true gives the empty schema, and an object gives
		// its schema; Validator tells absent from false by checking for the keyword itself.
		result.additionalPropertiesSchema = schema.getSubschema(obj.get(Property.ADDITIONAL_PROPERTIES.toString()),
				Property.ADDITIONAL_PROPERTIES.toString());
		ValueDescriptor<List<String>> required;
		// A required value that is not a string list adds nothing, so no property becomes
		// required.
		if ((value = obj.get(Property.REQUIRED.toString())) != null
				&& (required = ValueDescriptorFactory.asStringList(Property.REQUIRED.toString(), value)) != null) {
			result.requiredProperties.addAll(required.getValue());
		}
		if ((value = obj.get(Property.SAMPLE_PATTERN_PROPERTIES_TEMPLATES.toString())) != null
				&& (desc = ValueDescriptorFactory.asConfigObject(Property.SAMPLE_PATTERN_PROPERTIES_TEMPLATES.toString(), value)) != null) {
			for (Map.Entry<String, ConfigValue> ent : desc.getValue().entrySet()) {
				// Each template must be a string; other entries are dropped without affecting the
				// rest.
				ValueDescriptor<String> template = ValueDescriptorFactory.asString(ent.getKey(), ent.getValue(), false);
				if (template != null)
					result.samplePatternPropertiesTemplates.put(ent.getKey(), template.getValue());
			}
		}
		ValueDescriptor<String> template;
		if ((value = obj.get(Property.SAMPLE_ADDITIONAL_PROPERTIES_TEMPLATE.toString())) != null
				&& (template = ValueDescriptorFactory.asString(Property.SAMPLE_ADDITIONAL_PROPERTIES_TEMPLATE.toString(), value, false)) != null) {
			result.sampleAdditionalPropertiesTemplate = template.getValue();
		}
		return result;
	}
}
