/*
 * Validates single HOCON values against small schemas, one keyword family per test. Each schema
 * sits at the validator-test.schema reference, so a pointer such as #/definitions/port resolves
 * inside that document. A value passes when the problem list records no errors.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.typesafe.config.ConfigFactory;

import org.junit.jupiter.api.Test;

/**
 * The Validator's rules, one test per keyword family.
 */
public class ValidatorTest {

	/**
	 * One Validator serves all tests and loads referenced schemas through the test class loader.
	 */
	private static final Validator VALIDATOR = new Validator(new SchemaLoader(ValidatorTest.class.getClassLoader()));

	private static boolean isValid(String schemaText, String valueText) throws Exception {
		Schema schema = new Schema(ConfigFactory.parseString(schemaText).root(),
				new SchemaReference("com/tibco/ep/dtm/configuration/hocon/schema/validator-test.schema"), "");
		ValidationProblemList problems = new ValidationProblemList();
		// Parsing "v = " followed by the value text and taking v lets any HOCON value be tested,
		// including unquoted strings, null and arrays.
		VALIDATOR.validate("root", ConfigFactory.parseString("v = " + valueText).root().get("v"), schema, problems);
		return !problems.hasErrors();
	}

	@Test
	public void typeAcceptsOnlyTheNamedTypes() throws Exception {
		assertTrue(isValid("type = integer", "3"));
		// 3.5 is a number but not an integer, and the quoted "3" is a string.
		assertFalse(isValid("type = integer", "3.5"));
		assertFalse(isValid("type = integer", "\"3\""));
		// A list of types accepts a value of any type in it.
		assertTrue(isValid("type = [string, null]", "null"));
		assertFalse(isValid("type = [string, null]", "true"));
	}

	@Test
	public void enumAcceptsOnlyItsEntries() throws Exception {
		// Enum entries may mix types; the value 1 matches the numeric entry.
		assertTrue(isValid("enum = [fast, 1]", "1"));
		assertFalse(isValid("enum = [fast, 1]", "slow"));
	}

	@Test
	public void objectKeywordsCheckProperties() throws Exception {
		String schema = "type = object, required = [name], properties { name { type = string } },"
				+ " patternProperties { \"x-.*\" { type = integer } }, additionalProperties = false, maxProperties = 2";
		// In order: valid; missing required name; name not a string; x-1 not an integer; other not
		// allowed; three properties over the limit of 2.
		assertTrue(isValid(schema, "{ name = a, x-1 = 2 }"));
		assertFalse(isValid(schema, "{ x-1 = 2 }"));
		assertFalse(isValid(schema, "{ name = 1 }"));
		assertFalse(isValid(schema, "{ name = a, x-1 = b }"));
		assertFalse(isValid(schema, "{ name = a, other = 1 }"));
		assertFalse(isValid(schema, "{ name = a, x-1 = 1, x-2 = 2 }"));
		// An additionalProperties schema applies to every key not named by properties or
		// patternProperties.
		assertTrue(isValid("additionalProperties { type = string }, minProperties = 1", "{ any = a }"));
		assertFalse(isValid("additionalProperties { type = string }, minProperties = 1", "{ }"));
		assertFalse(isValid("additionalProperties { type = string }", "{ any = 1 }"));
	}

	@Test
	public void arrayKeywordsCheckElements() throws Exception {
		assertTrue(isValid("type = array, items { type = string }, minItems = 1", "[a, b]"));
		assertFalse(isValid("type = array, items { type = string }, minItems = 1", "[]"));
		assertFalse(isValid("type = array, items { type = string }", "[a, 1]"));
		// maxItems applies even without type = array.
		assertFalse(isValid("items { type = string }, maxItems = 1", "[a, b]"));
		// Position 0 must be a string, position 1 an integer, and nothing may follow.
		String tuple = "items = [ { type = string }, { type = integer } ], additionalItems = false";
		assertTrue(isValid(tuple, "[a, 1]"));
		assertFalse(isValid(tuple, "[a, b]"));
		assertFalse(isValid(tuple, "[a, 1, 2]"));
		// Elements past the tuple's positions are checked against additionalItems.
		assertTrue(isValid("items = [ { type = string } ], additionalItems { type = integer }", "[a, 1, 2]"));
	}

	@Test
	public void combinationsCountMatchingSchemas() throws Exception {
		assertTrue(isValid("anyOf = [ { type = string }, { type = integer } ]", "1"));
		assertFalse(isValid("anyOf = [ { type = string }, { type = integer } ]", "true"));
		assertTrue(isValid("allOf = [ { type = integer }, { enum = [1, 2] } ]", "2"));
		assertFalse(isValid("allOf = [ { type = integer }, { enum = [1, 2] } ]", "3"));
		assertTrue(isValid("oneOf = [ { type = integer }, { type = string } ]", "1"));
		// 1 is both an integer and a number, so it matches two alternatives, and oneOf needs
		// exactly one.
		assertFalse(isValid("oneOf = [ { type = integer }, { type = number } ]", "1"));
	}

	@Test
	public void mergeCombinesTheListedSchemas() throws Exception {
		// The merged schema requires both a and b, and b must fit the port definition, which x
		// does not.
		String schema = "merge = [ { type = object, required = [a] }, { required = [b], properties { b { \"$ref\" = \"#/definitions/port\" } } } ]";
		assertTrue(isValid(schema, "{ a = 1, b = 2 }"));
		assertFalse(isValid(schema, "{ b = 2 }"));
		assertFalse(isValid(schema, "{ a = 1, b = x }"));
	}

	@Test
	public void referencesAreFollowed() throws Exception {
		// The indirect definition leads on to one that accepts 8080 but not the string port.
		assertTrue(isValid("\"$ref\" = \"#/definitions/indirect\"", "8080"));
		assertFalse(isValid("\"$ref\" = \"#/definitions/indirect\"", "port"));
		// A loop of references ends with an error instead of recursing without end.
		assertFalse(isValid("\"$ref\" = \"#/definitions/loop\"", "1"));
		// Pointers to definitions that give no schema fail validation instead of being ignored.
		assertFalse(isValid("\"$ref\" = \"#/definitions/missing\"", "1"));
		assertFalse(isValid("\"$ref\" = \"#/definitions/none\"", "1"));
	}
}
