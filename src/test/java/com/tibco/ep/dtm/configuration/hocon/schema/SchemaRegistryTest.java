/*
 * Builds SchemaRegistry from the SchemaInfoProvider services found through the test class loader.
 * The nested Provider also lists paths that cannot be loaded, parsed or accepted, and the registry
 * skips them. Lookup by type and class ignores case, pattern lookups take regular expressions that
 * must match a whole name, and the keyword search also covers schemas with no type or class.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.ep.dtm.configuration.hocon.schema.SchemaRegistry.MatchDescriptor;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaRegistry.SchemaInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.PatternSyntaxException;

import org.junit.jupiter.api.Test;

/**
 * The registry built from the provider that the test class path registers as a service.
 */
public class SchemaRegistryTest {

	/**
	 * Names the test schemas, a document without type or class, and paths that cannot be loaded.
	 */
	public static class Provider implements SchemaInfoProvider {
		/**
		 * Only Server.schema becomes a SchemaInfo, as forEach below shows; the broken, absent and
		 * scheme paths do not stop the registry from being built.
		 */
		@Override
		public Set<String> getSchemaResourcePaths() {
			return Set.of("com/example/test/Server.schema", "com/example/test/common.schema",
					"com/example/test/broken.schema", "com/example/test/absent.schema", "http://example.com/a.schema");
		}
	}

	private static final SchemaRegistry REGISTRY = new SchemaRegistry(SchemaRegistryTest.class.getClassLoader());

	private static Set<String> classNames(Set<SchemaInfo> infos) {
		Set<String> names = new TreeSet<>();
		infos.forEach(info -> names.add(info.getConfigClassName()));
		return names;
	}

	@Test
	public void findsSchemasByTypeClassAndPatterns() {
		assertEquals(Set.of("com.example.test"), REGISTRY.allConfigTypes());
		assertEquals(Set.of("network", "runtime"), REGISTRY.allCategories());
		assertEquals(Set.of("Server"), REGISTRY.allConfigClassNamesInType("com.example.test"));
		// Lookup ignores case, so COM.example.test and server still find Server.
		SchemaInfo info = REGISTRY.getSchemaInfo("COM.example.test", "server");
		assertEquals("Server settings", info.getLabel());
		List<SchemaInfo> all = new ArrayList<>();
		REGISTRY.forEach(all::add);
		assertEquals(List.of(info), all);
		assertEquals(Set.of("Server"), classNames(REGISTRY.getSchemaInfoMatchingConfigClassNamePattern("SERV.*")));
		assertEquals(Set.of("Server"), classNames(REGISTRY.getSchemaInfoMatchingConfigTypePattern("com\\.example\\..*")));
		assertEquals(Set.of("Server"), classNames(REGISTRY.getSchemaInfoMatchingCategoryPattern("run.*")));
		// A pattern must match the whole type, so example alone matches nothing.
		assertTrue(REGISTRY.getSchemaInfoMatchingConfigTypePattern("example").isEmpty());
		// An invalid pattern is not caught, so PatternSyntaxException reaches the caller.
		assertThrows(PatternSyntaxException.class, () -> REGISTRY.getSchemaInfoMatchingCategoryPattern("("));
	}

	@Test
	public void keywordsCoverNamesTitlesAndPropertiesOfEveryLoadedSchema() {
		Set<String> matches = new TreeSet<>();
		// Matching ignores case and must cover the whole text: NA.* finds name, MAX finds
		// common.schema's max, and server.* finds both the class name and the title.
		for (MatchDescriptor match : REGISTRY.getSchemaInfoMatchingKeywordPattern("NA.*|MAX|server.*"))
			matches.add(match.getSchemaInfo().getSchemaResourcePath() + ": " + match.getHowMatched());
		assertEquals(Set.of("com/example/test/Server.schema: property \"name\"",
				"com/example/test/Server.schema: configuration class name \"Server\"",
				"com/example/test/Server.schema: title \"Server settings\"",
				"com/example/test/common.schema: property \"max\""), matches);
	}

	@Test
	public void sampleDocumentsCommentOutTheGeneratedValues() {
		SchemaInfo info = REGISTRY.getSchemaInfo("com.example.test", "Server");
		String required = info.getSampleDocument(true);
		// A required-only sample opens with a comment naming its type and class.
		assertTrue(required.startsWith("// Sample configuration of type com.example.test, class Server, with the required"));
		// The envelope name is built from the class name.
		assertTrue(required.contains("name = \"sample-Server-document\""));
		// Sample documents use the platform's line separator, unlike ConfigRendererTest, which
		// forces "\n"; the generated value is commented out under its property comment.
		assertTrue(required.contains("  // Server name\n    //name = \"alpha\"".replace("\n", System.lineSeparator())));
		// With true, only required properties appear, so enabled is missing even as a comment,
		// while the full sample has it.
		assertFalse(required.contains("//enabled"));
		assertTrue(info.getSampleDocument(false).contains("//enabled = true"));
	}
}
