/*
 * Generates sample configurations from the test server schema in three behaviours and checks which
 * properties appear and with what values. REQUIRED_ONLY gives only the required properties,
 * DEFAULT_ONLY only those with defaults, and FULL the union of both. A second test covers pattern
 * and additional-property templates, a self-referring property, a value that depends on the
 * platform, and how tuple arrays are sized.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.tibco.ep.dtm.configuration.hocon.schema.ConfigRenderer.RenderOptions;
import com.tibco.ep.dtm.configuration.hocon.schema.SampleGenerator.GenerateBehavior;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Samples of the test server schema in each behaviour.
 */
public class SampleGeneratorTest {

	private static Config sample(GenerateBehavior behavior) {
		// The sample holds the class under a key of its own name, so the helper returns that
		// subtree.
		return new SampleGenerator("com.example.test", "Server").getSampleConfig(behavior).getConfig("Server");
	}

	@Test
	public void generatesRequiredDefaultOrFullSamples() {
		Config required = sample(GenerateBehavior.REQUIRED_ONLY);
		assertEquals(Set.of("name", "ports"), required.root().keySet());
		assertEquals(List.of(8080, 8080), required.getIntList("ports"));
		Config defaults = sample(GenerateBehavior.DEFAULT_ONLY);
		// legacy has a default in the schema, as SchemaExplorerTest shows, yet appears in no
		// sample here.
		assertEquals(Set.of("enabled", "mode", "limits", "env", "labels", "node", "pair", "ports"), defaults.root().keySet());
		assertEquals("safe", defaults.getString("mode"));
		assertEquals(Map.of("max", 10, "burst", 5), defaults.getObject("limits").unwrapped());
		assertEquals(Set.of("enabled", "mode", "limits", "env", "labels", "node", "pair", "ports", "name", "home"),
				sample(GenerateBehavior.FULL).root().keySet());
		// For an unknown class this rendering overload gives an empty string, while the Config
		// overload below gives null.
		assertEquals("", new SampleGenerator("com.example.test", "Absent").getSampleConfig(false, new RenderOptions()));
	}

	@Test
	public void fullSampleFollowsTemplatesCyclesAndPlatform() throws Exception {
		Config full = sample(GenerateBehavior.FULL);
		// Pattern templates give keys numbered from 0, such as label-0; env gets two generated
		// keys, VAR_0 and VAR_1.
		assertEquals(Map.of("label-0", "x"), full.getObject("labels").unwrapped());
		assertEquals(Map.of("VAR_0", "v", "VAR_1", "v"), full.getObject("env").unwrapped());
		// node refers to its own schema through next, and the sample stops at value instead of
		// following next.
		assertEquals(Map.of("value", 1), full.getObject("node").unwrapped());
		assertEquals(List.of("a"), full.getAnyRefList("pair"));
		// home uses the second entry of BasicUtils.getDTMOSCodes(), so the expected value follows
		// the platform the test runs on.
		assertEquals("/opt/" + BasicUtils.getDTMOSCodes().get(1), full.getString("home"));
		assertFalse(full.hasPath("legacy"));
		assertNull(new SampleGenerator("com.example.test", "Absent").getSampleConfig(GenerateBehavior.FULL));
		Schema arrays = new Schema(ConfigFactory.parseString("type = object, properties { a { type = array }, "
				+ "b { type = array, minItems = 3, items = [ { type = integer, sampleValue = 1 }, { type = integer, sampleValue = 2 } ] } }").root(),
				new SchemaReference("com/example/test/Server.schema"), "");
		// a has no items, so its sample is empty; b lists two tuple schemas with minItems = 3, and
		// the sample holds only those two values, not three.
		assertEquals(Map.of("a", List.of(), "b", List.of(1, 2)), new SampleGenerator(arrays,
				new SchemaLoader(getClass().getClassLoader())).getSampleConfig(GenerateBehavior.FULL).root().unwrapped());
	}
}
