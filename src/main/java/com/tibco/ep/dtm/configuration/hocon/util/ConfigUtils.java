/*
 * Parses HOCON from a reader into a fully resolved configuration, and builds HOCON paths from
 * separate keys.
 */
package com.tibco.ep.dtm.configuration.hocon.util;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigParseOptions;
import com.typesafe.config.ConfigUtil;

import java.io.Reader;
import java.util.Arrays;

/**
 * Helpers for reading HOCON text and building paths.
 */
public class ConfigUtils {
	/**
	 * Parse HOCON text and resolve its substitutions. A {@link SubstitutingReader} names the
	 * origin of the parsed values.
	 * @param reader Source of the text.
	 * @return The resolved configuration.
	 */
	public static Config parseReader(Reader reader) {
		BasicUtils.assertNotNull("reader", reader);
		ConfigParseOptions options = ConfigParseOptions.defaults();
		if (reader instanceof SubstitutingReader) {
			// Naming the origin after the reader's source makes the origin of every parsed value,
			// and so every validation message, point at that source.
			options = options.setOriginDescription(((SubstitutingReader)reader).getSourceName());
		}
		// resolve() replaces the ${...} substitutions that the reader left in the text, and fails
		// on any it cannot resolve.
		return ConfigFactory.parseReader(reader, options).resolve();
	}

	/**
	 * Join path elements into a HOCON path, quoting the elements that need it.
	 * @param elements Path elements.
	 * @return The path, such as <code>a."b.c".d</code>.
	 */
	public static String appendToPath(String... elements) {
		// joinPath quotes any element that holds a dot or other special character, so it reads as
		// one key.
		return ConfigUtil.joinPath(Arrays.asList(elements));
	}
}
