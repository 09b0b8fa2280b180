/*
 * Queries SchemaExplorer over the test server schema. The explorer is built either from a config
 * type and class name, or from a HOCON document and a cursor offset, in which case it reads type
 * and class from the document's envelope. Property paths use the dotted and indexed form that
 * PathGenerator produces. Unknown paths and absent schemas give null or false rather than
 * exceptions. A final test walks anyOf, allOf, oneOf and merge through SchemaNavigator.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema.Type;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigValue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The explorer over the test server schema, found by type and class or from a HOCON text.
 */
public class SchemaExplorerTest {

	/**
	 * One explorer is shared by all tests, which only read from it.
	 */
	private static final SchemaExplorer SERVER = new SchemaExplorer("com.example.test", "Server");

	private static Set<Object> unwrapped(Set<ConfigValue> values) {
		// Collecting into a Set makes the comparison ignore order; Set.of throws on duplicates, so
		// two entries that unwrap equal would fail the test, and null passes through for the
		// assertNull cases.
		return values == null ? null : Set.of(values.stream().map(ConfigValue::unwrapped).toArray());
	}

	@Test
	public void describesTheSchemaOfATypeAndClass() {
		assertEquals(List.of(Type.OBJECT), SERVER.getTypes());
		assertEquals("Settings of one server", SERVER.getDescription());
		assertEquals("com/example/test/Server.schema", SERVER.getID().toString());
		assertEquals("Server settings", SERVER.getTitle());
		assertEquals("com.example.test", SERVER.getConfigType());
		assertEquals("Server", SERVER.getConfigClassName());
		assertEquals("network", SERVER.getPrimaryCategory());
		assertEquals(Set.of("runtime"), SERVER.getOtherCategories());
		// Any index reaches the array's item schema, so ports[1] gives the item description.
		assertEquals("Port number", SERVER.getDescription("ports[1]"));
		assertEquals("Most connections", SERVER.getDescription("limits.max"));
		// next refers back to node's schema, so a path can repeat it and go as deep as it likes.
		assertEquals(List.of(Type.INTEGER), SERVER.getTypes("node.next.next.value"));
	}

	@Test
	public void exploresAHoconTextAtACursor() {
		String text = "name = \"doc\"\ntype = \"com.example.test\"\nversion = \"1.0.0\"\n"
				+ "configuration = {\n  Server = {\n    mode = fast\n    na\n  }\n}\n";
		int cursor = text.indexOf("mode");
		String path = new PathGenerator(text).getPathAtOffset(cursor);
		assertEquals("configuration.Server.mode", path);
		// At a cursor inside configuration.Server, the explorer takes the class from the enclosing
		// key and looks up schemas through the given class loader.
		SchemaExplorer explorer = new SchemaExplorer(text, cursor, getClass().getClassLoader());
		assertEquals("Server", explorer.getConfigClassName());
		assertEquals(List.of(Type.STRING), explorer.getTypes(path));
		assertEquals("safe", explorer.getDefaultValue(path).unwrapped());
		// For the unfinished key na, the last segment acts as a prefix among Server's properties,
		// which matches name but not node.
		assertEquals(Set.of("name"), explorer.getMatchingProperties(new PathGenerator(text).getPathAtOffset(text.indexOf("na\n"))));
		// A cursor in the envelope's name value lies outside configuration, so only the envelope's
		// type is known and property types are not.
		SchemaExplorer outside = new SchemaExplorer(text, text.indexOf("doc"));
		assertEquals("com.example.test", outside.getConfigType());
		assertNull(outside.getTypes("name"));
	}

	@Test
	public void enumeratedAndDefaultValuesMustMatchTheSchema() {
		assertEquals(Set.of("fast", "safe"), unwrapped(SERVER.getEnumeratedValues("mode")));
		assertEquals(Set.of(true, false), unwrapped(SERVER.getEnumeratedValues("enabled")));
		assertNull(SERVER.getEnumeratedValues("name"));
		assertEquals(Map.of("max", 10, "burst", 5), SERVER.getDefaultValue("limits").unwrapped());
		// The root default collects every property that has a default, legacy included.
		assertEquals(Set.of("enabled", "mode", "legacy", "limits", "env", "labels", "node"),
				((Map<?, ?>)SERVER.getDefaultValue("").unwrapped()).keySet());
	}

	@Test
	public void classifiesObjectsAndArraysAndMatchesPropertyNames() {
		// env takes any key through additionalProperties, while labels limits its keys with
		// patternProperties and counts only as a pattern associative array.
		assertTrue(SERVER.isAssociativeArray("env"));
		assertFalse(SERVER.isAssociativeArray("labels"));
		assertTrue(SERVER.isPatternAssociativeArray("labels"));
		// pair is a tuple whose positions have different schemas; ports has one item schema for
		// every element.
		assertTrue(SERVER.isHeterogeneousArray("pair"));
		assertFalse(SERVER.isHeterogeneousArray("ports"));
		// A path that names an object gives its property names; a partial name such as n gives the
		// siblings it starts, and a complete leaf such as name gives null.
		assertEquals(Set.of("max", "unit", "burst"), SERVER.getMatchingProperties("limits"));
		assertEquals(Set.of("name", "node"), SERVER.getMatchingProperties("n"));
		assertNull(SERVER.getMatchingProperties("name"));
	}

	@Test
	public void unknownPathsAndSchemasGiveNoAnswers() {
		for (SchemaExplorer explorer : List.of(SERVER, new SchemaExplorer("com.example.test", "Absent"))) {
			assertNull(explorer.getTypes("absent.x"));
			assertNull(explorer.getDescription("absent"));
			assertNull(explorer.getEnumeratedValues("absent"));
			assertNull(explorer.getDefaultValue("absent"));
			assertNull(explorer.getMatchingProperties("absent.x"));
			assertFalse(explorer.isAssociativeArray("absent"));
		}
		assertNull(new SchemaExplorer("com.example.test", "Absent").getTitle());
		// Text without an envelope type gives no config type.
		assertNull(new SchemaExplorer("a = 1", 0).getConfigType());
	}

	@Test
	public void navigatesThroughCombinedSchemas() throws Exception {
		// Each combination contains an object schema whose property title names that combination.
		String text = "type = object, properties { any { anyOf = [ { type = string }, { type = object, properties { x { title = any } } } ] },"
				+ " all { allOf = [ { type = object, properties { x { title = all } } } ] },"
				+ " one { oneOf = [ { type = object, properties { y { title = one } } } ] },"
				+ " merged { merge = [ { \"$ref\" = \"common.schema#/definitions/limits\" } ] } }";
		SchemaNavigator navigator = new SchemaNavigator(new Schema(ConfigFactory.parseString(text).root(),
				new SchemaReference("com/example/test/Server.schema"), ""), new SchemaLoader(getClass().getClassLoader()));
		for (String path : List.of("any.x", "all.x", "one.y"))
			assertEquals(path.substring(0, 3), navigator.getSchemaForPath(path).asConfigObject().get("title").unwrapped());
		// merged takes common.schema's limits definition through its "$ref", so its properties,
		// such as unit, can be found.
		assertEquals("Time unit", new SchemaExplorer(navigator).getDescription("merged.unit"));
		// one's alternative defines only y, so x is not found.
		assertNull(navigator.getSchemaForPath("one.x"));
	}
}
