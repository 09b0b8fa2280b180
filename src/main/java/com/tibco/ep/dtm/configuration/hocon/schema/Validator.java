/*
 * Checks a configuration value against a schema, recursively. validate first resolves the schema's
 * $ref chain and merge keyword, then checks the type keyword and hands the checks that apply to
 * every value to NoTypeValidator. For objects and lists it descends into members through
 * validateObject and validateArray, which call validate again for each member. All problems go
 * into the caller's list, and one failed check does not stop the others, so a single call reports
 * everything it finds.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.schema.ItemsPropertyHandler.ItemsResult;
import com.tibco.ep.dtm.configuration.hocon.schema.PropertiesPropertyHandler.PropertiesResult;
import com.tibco.ep.dtm.configuration.hocon.schema.Schema.Property;
import com.tibco.ep.dtm.configuration.hocon.schema.Schema.Type;
import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Validates configuration values against schemas.
 */
public class Validator {

	private final SchemaLoader schemaLoader;

	/**
	 * @param schemaLoader Loads the schemas that references name.
	 */
	public Validator(SchemaLoader schemaLoader) {
		this.schemaLoader = schemaLoader;
	}

	public SchemaLoader getSchemaLoader() {
		return schemaLoader;
	}

	/**
	 * Validate a value against a schema.
	 *
	 * @param owner Describes what holds the value, for messages.
	 * @param value The value.
	 * @param schema The schema.
	 * @param problems Receives the problems found, in the value and in the schema's references.
	 */
	public void validate(String owner, ConfigValue value, Schema schema, ValidationProblemList problems) {
		// Schema problems are gathered separately so that, if any occur, they are reported and the
		// value is not checked against a half-resolved schema.
		ValidationProblemList schemaProblems = new ValidationProblemList();
		// Each call starts a new visited list, so cycle detection covers one reference chain only.
		Schema resolved = schemaLoader.resolveReference(schema, schemaProblems, new ArrayList<>());
		Schema merged = new MergePropertyHandler(schemaLoader).handleProperty(resolved, schemaProblems);
		if (schemaProblems.hasErrors()) {
			problems.addAll(schemaProblems);
			return;
		}
		// A null merge result means the resolved schema is used as it is.
		if (merged != null)
			resolved = merged;
		List<Type> types = resolved.getTypes();
		// A schema without a type keyword accepts any type; otherwise the value must match one
		// listed type. A type error is recorded, but the remaining checks still run.
		if (types != null && types.stream().noneMatch(type -> isOfType(value, type))) {
			problems.addError(MessageFormat.format(SchemaMessageBundle.VALIDATOR_WRONG_TYPE, owner, value.valueType(), types));
		}
		NoTypeValidator.validate(this, owner, value, resolved, problems);
		if (value.valueType() == ConfigValueType.OBJECT) {
			validateObject(owner, (ConfigObject)value, resolved, problems);
		} else if (value.valueType() == ConfigValueType.LIST) {
			validateArray(owner, (List<?>)value, resolved, problems);
		}
	}

	private static boolean isOfType(ConfigValue value, Type type) {
		switch (type) {
		case ARRAY: return value.valueType() == ConfigValueType.LIST;
		case BOOLEAN: return value.valueType() == ConfigValueType.BOOLEAN;
		// Integer is decided by whether ValueDescriptorFactory.asLong gives a descriptor for the
		// value, not by its value type.
		case INTEGER: return ValueDescriptorFactory.asLong(null, value) != null;
		case NULL: return value.valueType() == ConfigValueType.NULL;
		case NUMBER: return value.valueType() == ConfigValueType.NUMBER;
		case OBJECT: return value.valueType() == ConfigValueType.OBJECT;
		// Only STRING is left for the default branch.
		default: return value.valueType() == ConfigValueType.STRING;
		}
	}

	private void validateObject(String owner, ConfigObject value, Schema schema, ValidationProblemList problems) {
		PropertiesResult props = new PropertiesPropertyHandler().handleProperty(schema);
		for (String required : props.getRequiredProperties()) {
			if (!value.containsKey(required))
				problems.addError(MessageFormat.format(SchemaMessageBundle.VALIDATOR_MISSING_REQUIRED, owner, required));
		}
		// Forbidden means the keyword is present but gave no schema, as with false; an absent
		// keyword also gives no schema, but then undescribed properties pass unchecked.
		boolean additionalForbidden = schema.asConfigObject().containsKey(Property.ADDITIONAL_PROPERTIES.toString())
				&& props.getAdditionalPropertiesSchema() == null;
		for (Map.Entry<String, ConfigValue> ent : value.entrySet()) {
			// Member owners extend the parent's, so messages name the full path.
			String propOwner = owner + "." + ConfigUtils.appendToPath(ent.getKey());
			boolean described = false;
			// A member is checked against its named schema and against every pattern that matches
			// its whole name, so one member can be checked several times.
			Schema propSchema = props.getPropertiesSchemas().get(ent.getKey());
			if (propSchema != null) {
				validate(propOwner, ent.getValue(), propSchema, problems);
				described = true;
			}
			for (Map.Entry<String, Schema> pattern : props.getPatternPropertiesSchemas().entrySet()) {
				if (props.getCompiledPatterns().get(pattern.getKey()).matcher(ent.getKey()).matches()) {
					validate(propOwner, ent.getValue(), pattern.getValue(), problems);
					described = true;
				}
			}
			// additionalProperties applies only to members no other keyword described; with
			// additionalProperties true, the empty schema accepts anything.
			if (!described && props.getAdditionalPropertiesSchema() != null) {
				validate(propOwner, ent.getValue(), props.getAdditionalPropertiesSchema(), problems);
			} else if (!described && additionalForbidden) {
				problems.addError(MessageFormat.format(SchemaMessageBundle.VALIDATOR_PROPERTY_NOT_ALLOWED, owner, ent.getKey()));
			}
		}
		checkCount(owner, value.size(), schema, Property.MIN_PROPERTIES, Property.MAX_PROPERTIES, problems);
	}

	private void validateArray(String owner, List<?> value, Schema schema, ValidationProblemList problems) {
		ItemsResult items = new ItemsPropertyHandler().handleProperty(schema);
		ConfigValue itemsValue = schema.asConfigObject().get(Property.ITEMS.toString());
		// An items list gives one schema per position; a single items schema applies to every
		// element.
		boolean tuple = itemsValue != null && itemsValue.valueType() == ConfigValueType.LIST;
		boolean additionalForbidden = schema.asConfigObject().containsKey(Property.ADDITIONAL_ITEMS.toString())
				&& items.getAdditionalItemsSchema() == null;
		for (int i = 0; i < value.size(); i++) {
			String eltOwner = owner + "[" + i + "]";
			// With items [A, B] and three elements, elements 0 and 1 are checked against A and B,
			// and element 2 against additionalItems, or reported when additionalItems is false.
			Schema eltSchema = !tuple ? (items.getItemsSchemas().isEmpty() ? null : items.getItemsSchemas().get(0))
					: i < items.getItemsSchemas().size() ? items.getItemsSchemas().get(i) : items.getAdditionalItemsSchema();
			if (eltSchema != null) {
				validate(eltOwner, (ConfigValue)value.get(i), eltSchema, problems);
			} else if (tuple && additionalForbidden) {
				problems.addError(MessageFormat.format(SchemaMessageBundle.VALIDATOR_ITEM_NOT_ALLOWED, owner, i));
			}
		}
		checkCount(owner, value.size(), schema, Property.MIN_ITEMS, Property.MAX_ITEMS, problems);
	}

	/**
	 * Checks a count of properties or elements against its minimum and maximum keywords.
	 */
	private void checkCount(String owner, int count, Schema schema, Property min, Property max, ValidationProblemList problems) {
		ConfigValue bound;
		ValueDescriptor<Long> desc;
		// Bounds that are absent or not longs are ignored. With minItems 2 and one element, the
		// message gets count 1, keyword minItems and bound 2.
		if ((bound = schema.asConfigObject().get(min.toString())) != null
				&& (desc = ValueDescriptorFactory.asLong(min.toString(), bound)) != null && count < desc.getValue()) {
			problems.addError(MessageFormat.format(SchemaMessageBundle.VALIDATOR_TOO_FEW, owner, count, min, desc.getValue()));
		}
		if ((bound = schema.asConfigObject().get(max.toString())) != null
				&& (desc = ValueDescriptorFactory.asLong(max.toString(), bound)) != null && count > desc.getValue()) {
			problems.addError(MessageFormat.format(SchemaMessageBundle.VALIDATOR_TOO_MANY, owner, count, max, desc.getValue()));
		}
	}
}
