/*
 * Checks PathGenerator on partial HOCON text, where the offset often falls just after an
 * unfinished key or value. Paths join object keys with dots and array positions with zero-based
 * [n]. A dotted key counts as nested keys, and quoted keys keep their quotes.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The property path enclosing an offset of a HOCON text.
 */
public class PathGeneratorTest {

	private static String pathAtEnd(String text) {
		return new PathGenerator(text).getPathAtOffset(text.length());
	}

	@Test
	public void followsObjectsArraysAndDottedNames() {
		assertEquals("a.c.d", pathAtEnd("a {\n  b = 1\n  c {\n    d = "));
		// The object is the second element of x, so its index is 1.
		assertEquals("x[1].y", pathAtEnd("x = [1, {y = 2"));
		assertEquals("x[1][1]", pathAtEnd("x = [ [1], [2, 3"));
		assertEquals("a.b.c", pathAtEnd("a.b.c = "));
		assertEquals("e", pathAtEnd("a.b.c = 1\ne = "));
		// The dotted c.d ends with the first element's brace, which leaves b's second element open
		// at e.
		assertEquals("a.b[1].e", pathAtEnd("a { b = [ { c.d = 1 }, { e "));
		// The single brace after b.c { d = 1 } closes both b and c, so the path returns to a and
		// not to a.b.
		assertEquals("a.f", pathAtEnd("a { b.c { d = 1 }\n  e = 2\n  f = "));
		assertEquals("a.f", pathAtEnd("a { b.c = [ 1 ]\n  e = 2\n  f = "));
		String text = "a { b = 1 }\nc = [ { d = 2 } ]\n";
		assertEquals("a.b", new PathGenerator(text).getPathAtOffset(text.indexOf('b')));
		// At the end of the text every brace and bracket is closed, so the path is empty.
		assertEquals("", new PathGenerator(text).getPathAtOffset(text.length()));
	}

	@Test
	public void quotedTextAndCommentsKeepTheirBracesAndDots() {
		assertEquals("a.\"x.y\"", pathAtEnd("a { \"x.y\" = "));
		// Braces and brackets inside the string, and after # or // comments, do not change the
		// nesting.
		assertEquals("a.b", pathAtEnd("a { s = \"} { ]\"\n  # c = {\n  // d = [\n  b = "));
		assertEquals("x[1].y", pathAtEnd("x = [ \"s\", {y = "));
		assertEquals("b", pathAtEnd("a = \"\"\nb = "));
		// Reads the value of the top-level type key.
		assertEquals("x", new PathGenerator("{ name = n, type = x }").getTypePropertyValue());
	}
}
