/*
 * Wraps a reader and applies property substitution to its text before a HOCON parser sees it. The
 * first read consumes the whole source and rewrites it into an in-memory reader, which serves that
 * read and every later one. Closing closes only the wrapped source. ConfigUtils.parseReader uses
 * the source name as the origin of parsed values.
 */
package com.tibco.ep.dtm.configuration.hocon.util;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A reader that replaces each <code>${name}</code> whose name is one of the given properties with
 * the property's value before the text is parsed as HOCON. Other substitutions are left in the
 * text for HOCON to resolve.
 */
public class SubstitutingReader extends Reader {
	/**
	 * Group 1 is the text between ${ and the first }, so ${a.b} gives a.b; a name can never
	 * contain a } character.
	 */
	private static final Pattern SUBSTITUTION_PATTERN = Pattern.compile("\\$\\{([^}]*)\\}");

	private final Reader source;
	private final Properties substitutions;
	private final String sourceName;
	private Reader substituted;

	/**
	 * @param source Reader of the original text; closed with this reader.
	 * @param substitutions Names and values to substitute.
	 * @param sourceName Name of the source, such as a file name.
	 */
	public SubstitutingReader(Reader source, Properties substitutions, String sourceName) {
		BasicUtils.assertNotNull("source", source);
		BasicUtils.assertNotNull("substitutions", substitutions);
		this.source = source;
		this.substitutions = substitutions;
		this.sourceName = sourceName;
	}

	/**
	 * @return The name of the source.
	 */
	public String getSourceName() {
		return sourceName;
	}

	@Override
	public int read(char[] buffer, int offset, int length) throws IOException {
		if (substituted == null) {
			// The whole text is read on first use, since a substitution may span buffer boundaries.
			StringBuilder text = new StringBuilder();
			char[] chunk = new char[8192];
			for (int count; (count = source.read(chunk)) != -1; ) {
				text.append(chunk, 0, count);
			}
			Matcher m = SUBSTITUTION_PATTERN.matcher(text);
			StringBuilder result = new StringBuilder();
			while (m.find()) {
				// Names are trimmed, so ${ HOME } looks up HOME. An unknown name writes the
				// original match back unchanged, so HOCON can resolve it later.
				String value = substitutions.getProperty(m.group(1).trim());
				// quoteReplacement keeps any $ or \ in a value as literal text, so
				// appendReplacement does not read them as group references.
				m.appendReplacement(result, Matcher.quoteReplacement(value == null ? m.group() : value));
			}
			m.appendTail(result);
			substituted = new StringReader(result.toString());
		}
		return substituted.read(buffer, offset, length);
	}

	@Override
	public void close() throws IOException {
		source.close();
	}
}
