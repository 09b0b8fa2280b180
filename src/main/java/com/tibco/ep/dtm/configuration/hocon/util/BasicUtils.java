/*
 * Static helpers with no shared state, used to check arguments, name the running platform and give
 * maps a repeatable iteration order. The null check takes its message text from UtilMessageBundle.
 */
package com.tibco.ep.dtm.configuration.hocon.util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Small helpers shared by the configuration classes.
 */
public class BasicUtils {
	/**
	 * Reject a null argument.
	 * @param name Argument name, used in the message.
	 * @param value Argument value.
	 * @throws IllegalArgumentException if the value is null.
	 */
	public static void assertNotNull(String name, Object value) {
		if (value == null) {
			throw new IllegalArgumentException(MessageFormat.format(UtilMessageBundle.BASIC_UTILS_NULL_ARGUMENT, name));
		}
	}

	/**
	 * Test a string for null or empty.
	 * @param value String to test.
	 * @return True if the string is null or has no characters.
	 */
	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	/**
	 * Return the operating system codes of this platform, most specific first: the system and
	 * processor, such as <code>linux_x86_64</code>, then the system alone, such as <code>linux</code>.
	 * @return The codes.
	 */
	public static List<String> getDTMOSCodes() {
		String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
		// Windows and macOS names collapse to fixed codes. Any other system name, such as "Linux"
		// or "SunOS", is lowercased with its spaces removed, giving "linux" or "sunos".
		String os = name.startsWith("windows") ? "windows"
				: name.startsWith("mac") ? "osx" : name.replaceAll("\\s+", "");
		// Maps the JVM's architecture names to the codes used here, so amd64 on Linux gives
		// linux_x86_64 and arm64 on macOS gives osx_aarch64. Other architectures pass through
		// unchanged.
		if (arch.equals("amd64")) {
			arch = "x86_64";
		} else if (arch.equals("arm64")) {
			arch = "aarch64";
		}
		List<String> codes = new ArrayList<>();
		codes.add(os + "_" + arch);
		codes.add(os);
		return codes;
	}

	/**
	 * Return the entries of a map in a stable order, sorted by key.
	 * @param map Map to order.
	 * @return A sorted copy of the map.
	 */
	public static <K extends Comparable<? super K>, V> SortedMap<K, V> predictableOrder(Map<K, V> map) {
		// TreeMap sorts by the keys' natural order, and a null key makes the copy throw. The copy
		// does not follow later changes to the map.
		return new TreeMap<>(map);
	}
}
