/*
 * Writes build configuration files through TestGrid, reads them back with PlatfromClient's static
 * readers, and checks which keys count as updated by message.
 */
package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConfTest {
	static PlatfromClient client;

	@BeforeClass
	public static void start() throws Exception {
		client = TestGrid.client();
	}

	@Test
	public void buildConfigurationsAreRead() throws Exception {
		// Both area1 lines share a key, and only the last one, 12, is kept.
		TestGrid.write("build_configure", "#Configure 1 2 3\narea1 10 11\narea1 12\n");
		TestGrid.write("build_configure_check", "check 5\n");
		Map<String, List<Long>> conf = PlatfromClient.readBuildConf();
		assertEquals("the last line of a key", Arrays.asList(12L), conf.get("area1"));
		assertTrue(PlatfromClient.getConfig(conf).toString().replaceAll("\\s", "").contains("1,\"second\":2,\"third\":3"));
		assertFalse(conf.containsKey("#Configure"));
		// The first getConfig call removed "#Configure" from the map, so a second call finds
		// nothing.
		assertNull(PlatfromClient.getConfig(conf));
		assertEquals(Collections.singleton("area1"), client.getSingleBuildConf().keySet());
		assertEquals(Arrays.asList(5L), PlatfromClient.readCheckBuildConf().get("check"));
		// No PSDB build file was written, so the reader returns an empty map.
		assertTrue("a missing file", PlatfromClient.readPSDBBuildConf().isEmpty());

		assertTrue(PlatfromClient.isUpdateByMessage("pdrscadaHZ_PModel"));
		assertFalse(PlatfromClient.isUpdateByMessage("model"));
	}
}
