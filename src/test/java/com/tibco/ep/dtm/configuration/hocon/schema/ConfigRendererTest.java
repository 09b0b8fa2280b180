/*
 * Checks ConfigRenderer's text against exact strings, with property comments on and "\n" forced as
 * the line ending so the expected text is the same on every platform. One test wraps the config in
 * an envelope of name, type, version and configuration. Another renders without an envelope, keeps
 * an envelope the document already has, and comments out every value. The last parses the rendered
 * text back and compares it with the input.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tibco.ep.dtm.configuration.hocon.schema.ConfigRenderer.RenderOptions;
import com.typesafe.config.ConfigFactory;

import org.junit.jupiter.api.Test;

/**
 * Rendering with and without an envelope, with property comments from the test server schema.
 */
public class ConfigRendererTest {

	/**
	 * The expected Server object, with the schema's description of name as a comment and a blank
	 * line after the opening brace.
	 */
	private static final String SERVER = "Server = {\n\n  // Server name\n  name = \"a\"\n  ports = [ 1, 2 ]\n}\n";

	private static String render(String config, RenderOptions options) {
		return new ConfigRenderer().render(ConfigFactory.parseString(config), options.setPropertyComments(true).setNewlineSequence("\n"));
	}

	@Test
	public void rendersInAnEnvelopeWithPropertyComments() {
		assertEquals("name = \"sample-document\"\ntype = \"com.example.test\"\nversion = \"1.0.0\"\nconfiguration = {\n\n"
				+ "  // Settings of one server\n" + SERVER.replaceAll("(?m)^(?=.)", "  ") + "}\n",
				render("Server { name = a, ports = [1, 2] }", new RenderOptions().setEnvelopeType("com.example.test")));
	}

	@Test
	public void rendersWithoutEnvelopeOrKeepsTheDocumentsOwn() {
		RenderOptions bare = new RenderOptions().setWithEnvelope(false)
				.setNavigator(new SchemaNavigator("com.example.test", "Server"));
		// Without an envelope, the navigator supplies the schema, so the Server description still
		// appears as a comment above the object.
		assertEquals("\n// Settings of one server\n" + SERVER, render("Server { name = a, ports = [1, 2] }", bare));
		assertEquals("name = \"n\"\ntype = \"com.example.test\"\nversion = \"2\"\nconfiguration = {\n  x = 1\n}\n",
				render("name = n, type = com.example.test, version = \"2\", configuration { x = 1 }", new RenderOptions().setWithEnvelope(false)));
		// With commentAllValues, each nested line gets "//" after its indentation, while the outer
		// key a and its closing brace stay uncommented.
		assertEquals("a = {\n  //b = {\n    //c = 1\n  //}\n}\n",
				render("a { b { c = 1 } }", new RenderOptions().setWithEnvelope(false).setCommentAllValues(true)));
	}

	@Test
	public void renderedDocumentParsesBackToTheSameValues() {
		// Java doubles the backslashes, so the HOCON text holds d = "C:\\dir", the value C:\dir;
		// the round trip therefore checks string escaping and arrays that mix objects with
		// unquoted words.
		String text = "a = [ { c = 1 }, x, y ], d = \"C:\\\\dir\", e = [ \"\\\\\", z ]";
		assertEquals(ConfigFactory.parseString(text),
				ConfigFactory.parseString(render(text, new RenderOptions().setWithEnvelope(false))));
	}
}
