/*
 * Applies the type-independent schema keywords to one value and adds any errors to the given list,
 * using the Validator for the anyOf, allOf and oneOf subschemas. getDeprecatedIndicator reads a
 * schema's deprecation note.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema.Property;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.text.MessageFormat;
import java.util.List;

/**
 * Checks the keywords that apply to a value of any type: <code>enum</code>, <code>anyOf</code>,
 * <code>allOf</code> and <code>oneOf</code>; and reads <code>deprecated</code>.
 */
class NoTypeValidator {

	/**
	 * Returns the schema's deprecation note, null when it is not deprecated.
	 */
	static String getDeprecatedIndicator(Schema schema) {
		ConfigValue value = schema.asConfigObject().get(Property.DEPRECATED.toString());
		// An absent key or a boolean false means not deprecated; true, or any other non-string
		// value, gives the bundle's generic note.
		if (value == null || Boolean.FALSE.equals(value.unwrapped()))
			return null;
		return value.valueType() == ConfigValueType.STRING ? (String)value.unwrapped() : SchemaMessageBundle.SCHEMA_DEPRECATED;
	}

	static void validate(Validator validator, String owner, ConfigValue value, Schema schema, ValidationProblemList problems) {
		ConfigValue enumValue = schema.asConfigObject().get(Property.ENUM.toString());
		// Membership uses ConfigValue equality, and an enum that is not a list is ignored.
		if (enumValue != null && enumValue.valueType() == ConfigValueType.LIST && !((List<?>)enumValue).contains(value)) {
			problems.addError(MessageFormat.format(SchemaMessageBundle.VALIDATOR_NOT_IN_ENUM, owner, value.render(), enumValue.render()));
		}
		List<Schema> anyOf = new AnyOfPropertyHandler().handleProperty(schema);
		if (!anyOf.isEmpty() && countValid(validator, owner, value, anyOf) == 0) {
			problems.addError(MessageFormat.format(SchemaMessageBundle.VALIDATOR_ANY_OF, owner));
		}
		// allOf subschemas report into the caller's list, so each failing one adds its own errors.
		for (Schema allOf : new AllOfPropertyHandler().handleProperty(schema)) {
			validator.validate(owner, value, allOf, problems);
		}
		List<Schema> oneOf = new OneOfPropertyHandler().handleProperty(schema);
		int count;
		// Exactly one schema must pass. count is assigned only when oneOf is non-empty, which is
		// also the only case in which it is read.
		if (!oneOf.isEmpty() && (count = countValid(validator, owner, value, oneOf)) != 1) {
			problems.addError(MessageFormat.format(SchemaMessageBundle.VALIDATOR_ONE_OF, owner, count));
		}
	}

	private static int countValid(Validator validator, String owner, ConfigValue value, List<Schema> schemas) {
		int count = 0;
		for (Schema schema : schemas) {
			// A fresh list per schema keeps the trial errors out of the caller's list; only the
			// count of passing schemas comes back.
			ValidationProblemList problems = new ValidationProblemList();
			validator.validate(owner, value, schema, problems);
			if (!problems.hasErrors())
				count++;
		}
		return count;
	}
}
