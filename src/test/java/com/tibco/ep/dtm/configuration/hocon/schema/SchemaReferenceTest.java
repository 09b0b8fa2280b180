/*
 * Checks how SchemaReference resolves against a base document, and what the loader returns for
 * good, missing, unparseable and unresolvable references. load wraps a reference as a schema value
 * through ValueDescriptorFactory with a test origin, and SchemaLoader.load gives a result holding
 * either a schema or an error, or null for a resource it cannot find.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;

import org.junit.jupiter.api.Test;

/**
 * How references resolve against their document, and how the loader answers what it cannot load.
 */
public class SchemaReferenceTest {

	private static final SchemaLoader LOADER = new SchemaLoader(SchemaReferenceTest.class.getClassLoader());

	private static SchemaValidationResult load(String reference) throws ValidationException {
		return LOADER.load(ValueDescriptorFactory.asSchemaReference(null, new SchemaReference(reference), new ValidatorOrigin("test")));
	}

	@Test
	public void referencesResolveBesideTheirDocument() throws Exception {
		SchemaReference base = new SchemaReference("com/example/test/Server.schema");
		// A relative reference resolves in the base document's folder, and the part after # is
		// kept as a slash-separated pointer.
		SchemaReference port = base.resolve(new SchemaReference("common.schema#/definitions/port"));
		assertEquals("com/example/test/common.schema", port.getResourcePath());
		assertEquals("/definitions/port", port.getFragment());
		// A leading slash starts from the class-path root, and the resource path drops it.
		assertEquals("other/a.schema", base.resolve(new SchemaReference("/other/a.schema")).getResourcePath());
		// "#" alone points back to the base document.
		assertEquals(base, base.resolve(new SchemaReference("#")).getDocumentReference());
		// Rejected forms: null, empty, a reference with a scheme, and a fragment that does not
		// start with a slash.
		for (String malformed : new String[] { null, "", "http://example.com/a.schema", "a.schema#b" })
			assertThrows(ValidationException.class, () -> new SchemaReference(malformed));
	}

	@Test
	public void loaderFollowsPointersAndReportsWhatItCannotLoad() throws Exception {
		// Pointer segments step through keys and array indices: items/1 is the second tuple schema
		// of pair.
		assertEquals("integer", load("com/example/test/Server.schema#/properties/pair/items/1").getSchema().asConfigObject().get("type").unwrapped());
		// A resource that cannot be found gives null, not a result that holds an error.
		assertNull(load("com/example/test/absent.schema"));
		assertTrue(load("com/example/test/broken.schema").toException().getMessage().contains("cannot be parsed"));
		assertTrue(load("com/example/test/common.schema#/definitions/none").toException().getMessage().contains("names no schema object"));
	}
}
