/*
 * Feeds small schema objects, parsed from HOCON and placed at the test server schema's reference,
 * to the handlers for object keywords, array keywords and merge, and checks what each result
 * exposes. The merge handler resolves "$ref" through a SchemaLoader on the test class path. It
 * reports problems into a ValidationProblemList that the caller passes in and checks afterwards.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * What the keyword handlers read from a schema in the test server schema's document.
 */
public class PropertyHandlerTest {

	private static Schema schema(String text) throws Exception {
		// The reference sets where a relative "$ref" resolves, here in the folder of
		// Server.schema.
		return new Schema(ConfigFactory.parseString(text).root(), new SchemaReference("com/example/test/Server.schema"), "");
	}

	@Test
	public void propertiesHandlerReadsTheObjectKeywords() throws Exception {
		PropertiesPropertyHandler.PropertiesResult result = new PropertiesPropertyHandler().handleProperty(schema(
				"properties { a { type = string }, b = 1 }, patternProperties { \"x-.*\" {}, \"(\" {} }, additionalProperties = true,"
				+ " required = [a], samplePatternPropertiesTemplates { \"x-.*\" = x- }, sampleAdditionalPropertiesTemplate = more"));
		assertEquals(Set.of("a"), result.getPropertiesSchemas().keySet());
		assertEquals(Set.of("x-.*"), result.getPatternPropertiesSchemas().keySet());
		assertTrue(result.getCompiledPatterns().get("x-.*").matcher("x-1").matches());
		// additionalProperties = true gives an empty schema, which accepts anything, while false
		// gives null.
		assertTrue(result.getAdditionalPropertiesSchema().isEmpty());
		assertEquals(List.of("a"), result.getRequiredProperties());
		assertEquals(Map.of("x-.*", "x-"), result.getSamplePatternPropertiesTemplates());
		assertEquals("more", result.getSampleAdditionalPropertiesTemplate());
		assertNull(new PropertiesPropertyHandler().handleProperty(schema("additionalProperties = false")).getAdditionalPropertiesSchema());
	}

	@Test
	public void itemsHandlerReadsOneSchemaOrATuple() throws Exception {
		// A single object under items gives one schema for every element, and without
		// additionalItems that schema is null.
		ItemsPropertyHandler.ItemsResult single = new ItemsPropertyHandler().handleProperty(schema("items { type = string }"));
		assertEquals(1, single.getItemsSchemas().size());
		assertNull(single.getAdditionalItemsSchema());
		ItemsPropertyHandler.ItemsResult tuple = new ItemsPropertyHandler().handleProperty(
				schema("items = [ {}, { type = integer } ], additionalItems { type = string }"));
		assertEquals(2, tuple.getItemsSchemas().size());
		assertFalse(tuple.getAdditionalItemsSchema().isEmpty());
	}

	@Test
	public void mergeHandlerLetsOwnAndLaterKeywordsWin() throws Exception {
		ValidationProblemList problems = new ValidationProblemList();
		MergePropertyHandler handler = new MergePropertyHandler(new SchemaLoader(getClass().getClassLoader()));
		// In the result, the schema's own type and title win over the merged ones, description
		// comes from the later entry, and required lists join with the own entries first, giving a
		// then b.
		Config merged = handler.handleProperty(schema("type = object, required = [a], title = own, merge = ["
				+ " { type = array, required = [b], title = first, description = first },"
				+ " { \"$ref\" = \"common.schema#/definitions/limits\" }, { description = last } ]"), problems).asConfigObject().toConfig();
		assertFalse(problems.hasErrors());
		assertEquals("object", merged.getString("type"));
		assertEquals("own", merged.getString("title"));
		assertEquals("last", merged.getString("description"));
		assertEquals(List.of("a", "b"), merged.getStringList("required"));
		// The "$ref" inside common.schema's limits definition is rewritten as a path from the
		// class-path root, so it still resolves once copied into an object that sits at
		// Server.schema.
		assertEquals("/com/example/test/common.schema#/definitions/unit", merged.getString("properties.unit.\"$ref\""));
		// The merge keyword itself is dropped from the merged object.
		assertFalse(merged.hasPath("merge"));
		// A schema without merge gives null rather than the schema itself.
		assertNull(handler.handleProperty(schema("type = object"), problems));
	}
}
