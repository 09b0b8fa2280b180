/*
 * Feeds HOCON text through SubstitutingReader with two known names, then checks the parsed values
 * and the origin description.
 */
package com.tibco.ep.dtm.configuration.hocon.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.typesafe.config.Config;

import java.io.StringReader;
import java.util.Properties;

import org.junit.jupiter.api.Test;

public class SubstitutingReaderTest {

	@Test
	public void replacesKnownNamesAndLeavesOthersToHocon() throws Exception {
		Properties substitutions = new Properties();
		substitutions.setProperty("PORT", "10000");
		substitutions.setProperty("DIR", "/opt/app");
		// PORT and DIR are replaced in the raw text, even inside the quoted string, where HOCON
		// itself would not substitute. ${port} is not a known name, so it is left for HOCON to
		// resolve to the port key's value, 10000.
		String text = "port = ${PORT}\nlib = ${DIR}/lib\ncopy = ${port}\nname = \"${DIR}\"";
		try (SubstitutingReader reader = new SubstitutingReader(new StringReader(text), substitutions, "app.conf")) {
			Config config = ConfigUtils.parseReader(reader);
			assertEquals(10000, config.getInt("port"));
			assertEquals("/opt/app/lib", config.getString("lib"));
			assertEquals(10000, config.getInt("copy"));
			assertEquals("/opt/app", config.getString("name"));
			assertEquals("app.conf: 1", config.origin().description());
		}
	}
}
