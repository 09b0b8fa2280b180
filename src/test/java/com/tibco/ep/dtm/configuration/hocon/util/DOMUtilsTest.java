/*
 * Builds a small DOM through DOMUtils, holding a plain param, an enciphered param, a comment, a
 * text element and an enciphered element. It then writes the DOM out and compares the bytes, read
 * as UTF-8, with one exact string.
 */
package com.tibco.ep.dtm.configuration.hocon.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A document of plain and enciphered params, written out.
 */
public class DOMUtilsTest {

	@Test
	public void buildsAndWritesADocument() throws Exception {
		Document document = DOMUtils.newDocument();
		Element root = document.createElement("deploy");
		// An element with no children yet has no content. After the five appends, the same check
		// must be true.
		assertFalse(DOMUtils.hasContent(root));
		root.appendChild(DOMUtils.createParam(document, "port", "a\"<&b"));
		root.appendChild(DOMUtils.createEncipheredParam(document, "password", "x1"));
		root.appendChild(document.createComment(" note "));
		Element text = document.createElement("text");
		text.appendChild(document.createTextNode("hi & <bye>"));
		root.appendChild(text);
		root.appendChild(DOMUtils.createEncipheredElt(document, "secret", null, "y"));
		assertTrue(DOMUtils.hasContent(root));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DOMUtils.writeDOM(root, out);
		// The expected text shows several things: attributes in alphabetical order; quote, < and &
		// escaped in attribute values; > left as is in text; two-space indentation; the comment
		// kept; no name attribute when createEncipheredElt gets null; and a line separator after
		// the closing tag.
		assertEquals(String.join(System.lineSeparator(), "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>",
				"<deploy>", "  <param name=\"port\" value=\"a&quot;&lt;&amp;b\"/>",
				"  <param enciphered=\"true\" name=\"password\" value=\"x1\"/>", "  <!-- note -->", "  <text>hi &amp; &lt;bye></text>",
				"  <secret enciphered=\"true\" value=\"y\"/>", "</deploy>", ""), out.toString(StandardCharsets.UTF_8));
	}
}
