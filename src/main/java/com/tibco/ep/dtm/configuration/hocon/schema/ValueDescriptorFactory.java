/*
 * Turns values from the Typesafe Config library into typed value descriptors. Each descriptor
 * carries the owner name and an origin copied from the value's own origin. The methods return null
 * instead of throwing when the value's kind does not fit, so callers test for null to report a
 * type mismatch. The list method reuses the string method for each element.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes value descriptors from HOCON values, each null when the value is not of the kind asked for.
 */
public class ValueDescriptorFactory {

	/**
	 * @param owner What holds the value, or null.
	 * @param value The value.
	 * @param allowConversion If true, a number or boolean is given as its text.
	 */
	public static ValueDescriptor<String> asString(String owner, ConfigValue value, boolean allowConversion) {
		// Without conversion, only a real string passes. With conversion, a number such as 42 or a
		// boolean becomes the text of its unwrapped Java value, giving "42" or "true".
		if (value.valueType() == ConfigValueType.STRING
				|| (allowConversion && (value.valueType() == ConfigValueType.NUMBER || value.valueType() == ConfigValueType.BOOLEAN)))
			return new ValueDescriptor<>(String.valueOf(value.unwrapped()), owner, origin(value));
		return null;
	}

	public static ValueDescriptor<String> asString(String owner, String value, ValidatorOrigin origin) {
		return new ValueDescriptor<>(value, owner, origin);
	}

	public static ValueDescriptor<SchemaReference> asSchemaReference(String owner, SchemaReference value, ValidatorOrigin origin) {
		return new ValueDescriptor<>(value, owner, origin);
	}

	/**
	 * Gives a whole number; null for any other value.
	 */
	public static ValueDescriptor<Long> asLong(String owner, ConfigValue value) {
		if (value.valueType() != ConfigValueType.NUMBER)
			return null;
		Number number = (Number)value.unwrapped();
		// Rejects a number that has a fraction part: 3.0 equals rint(3.0) and passes as 3, while
		// 3.5 differs from rint(3.5), which is 4.0, so it gives null.
		if (number.doubleValue() != Math.rint(number.doubleValue()))
			return null;
		return new ValueDescriptor<>(number.longValue(), owner, origin(value));
	}

	/**
	 * Gives a list of strings; null if the value is not a list or holds anything but strings.
	 */
	public static ValueDescriptor<List<String>> asStringList(String owner, ConfigValue value) {
		if (value.valueType() != ConfigValueType.LIST)
			return null;
		List<String> strings = new ArrayList<>();
		for (Object element : (List<?>)value) {
			// Conversion is off here, so a single number, boolean, nested list or object element
			// makes the whole result null rather than a partial list.
			ValueDescriptor<String> desc = asString(owner, (ConfigValue)element, false);
			if (desc == null)
				return null;
			strings.add(desc.getValue());
		}
		return new ValueDescriptor<>(strings, owner, origin(value));
	}

	public static ValueDescriptor<ConfigObject> asConfigObject(String owner, ConfigValue value) {
		if (value.valueType() != ConfigValueType.OBJECT)
			return null;
		return new ValueDescriptor<>((ConfigObject)value, owner, origin(value));
	}

	private static ValidatorOrigin origin(ConfigValue value) {
		// The library reports -1 when a value has no line, and that -1 leaves the origin text
		// without a line.
		return new ValidatorOrigin(value.origin().description(), value.origin().lineNumber());
	}
}
