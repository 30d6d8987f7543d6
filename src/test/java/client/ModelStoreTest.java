/*
 * Stores, reads, lists, copies and deletes model messages through PlatfromClient on the TestGrid
 * grid. It also checks the containers built from those messages and their round trip through
 * files. Each message class has its own map, so one key can hold a model, a measurement and a case
 * result side by side. A read for a class with nothing stored gives null.
 */
package client;

import static client.TestGrid.await;
import static client.TestGrid.meas;
import static client.TestGrid.model;
import static client.TestGrid.result;
import static client.TestGrid.store;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.sg.model.physical.PModelContainer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import message.ServiceGridModel.GridModelResponse;
import message.ServiceModelMeas.ModelMeasResponse;
import message.ServiceRtnetCase.RtnetCaseResponse;

import org.junit.BeforeClass;
import org.junit.Test;

import warpper.MessageWarpper;

public class ModelStoreTest {
	static PlatfromClient client;

	@BeforeClass
	public static void start() throws Exception {
		client = TestGrid.client();
	}

	@Test
	public void putGetListAndDeleteModels() {
		client.putProtoBuf("store3", model());
		assertEquals(model(), client.getProtoBuf("store3", GridModelResponse.class));
		assertTrue(client.getModelKey().contains("store3"));
		assertNull("one entry per message type", client.getProtoBuf("store3", ModelMeasResponse.class));
		assertNull("a class with no wire name", client.getProtoBuf("store3", String.class));
		// A thousand breakers, with id2 stepping by 10000, make a message large enough to be read
		// back in several chunks.
		GridModelResponse.Builder large = GridModelResponse.newBuilder();
		for (int i = 0; i < 1000; i++) {
			large.addBreakinfo(model().getBreakinfo(0).toBuilder().setId(TestGrid.key(407, i * 10000)));
		}
		client.putProtoBuf("large3", large.build());
		assertEquals("read in several chunks", large.build(), client.getProtoBuf("large3", GridModelResponse.class));
		client.deleteModel("store3", GridModelResponse.class);
		assertNull(client.getProtoBuf("store3", GridModelResponse.class));

		// Three raw bytes are stored directly in the measurement map, without going through
		// putProtoBuf.
		byte[] raw = { 1, 2, 3 };
		String measMap = MessageWarpper.getCClassName(ModelMeasResponse.class);
		client.getHz().getMap(measMap).set("raw3", new MessageWarpper(raw));
		// An update with no data leaves such an entry's bytes as they were.
		client.updateModel("raw3", new ArrayList<>());
		assertArrayEquals("raw bytes stored again", raw, ((MessageWarpper) client.getHz().getMap(measMap).get("raw3")).getByteArrayRes());
	}

	@Test
	public void containersMapTheStoredModel() throws Exception {
		// TestGrid.store puts the model, the measurement and the case result under the key.
		store("store4");
		PModelContainer container = client.getContainer("store4");
		assertEquals(model(), container.getGridModelResponse().build());
		assertEquals(meas(), container.getRealMeasResponse().build());
		assertEquals(result(), container.getRtnetCaseResponse().build());
		assertNull(client.getContainer("missing4"));

		// The line-only container keeps the one AC line and drops the breakers and the
		// measurement.
		PModelContainer line = client.getContainerOnlyLine("store4");
		assertEquals(1, line.getGridModelResponse().getAclninfoCount());
		assertEquals(0, line.getGridModelResponse().getBreakinfoCount());
		assertNull(line.getRealMeasResponse());

		// putModel stores the container in the container map, and its measurement then matches the
		// stored one.
		client.putModel("store4", container);
		assertEquals(meas(), client.getContainerMap().get("store4").getContainer().getRealMeasResponse().build());

		// the stored measurement stays, and an empty case result replaces the stored one
		store("line4");
		// Putting a container stores its messages under the key, and its null measurement leaves
		// the stored one untouched.
		client.putProtoBuf("line4", line);
		assertEquals(line.getGridModelResponse().build(), client.getProtoBuf("line4", GridModelResponse.class));
		assertEquals(meas(), client.getProtoBuf("line4", ModelMeasResponse.class));
		assertEquals(0, ((RtnetCaseResponse) client.getProtoBuf("line4", RtnetCaseResponse.class)).getCaseInfo().getCaseLoadCount());
	}

	@Test
	public void modelsGoToFilesAndBack() throws Exception {
		store("file13");
		// Writes the key's messages to files in TestGrid.dir, named from the key, such as
		// file13_result.message.
		client.readGrid2File(Arrays.asList("file13"));
		assertTrue(new File(TestGrid.dir, "file13_result.message").exists());
		client.deleteModel("file13", GridModelResponse.class);
		client.deleteModel("file13", ModelMeasResponse.class);
		client.deleteModel("file13", RtnetCaseResponse.class);
		// With nothing stored under the key, this second write keeps the earlier files, since the
		// restore below still finds all three messages.
		client.readGrid2File(Arrays.asList("file13"));

		// A key without files adds nothing, so nofile13 stays empty.
		client.readFile2Grid(Arrays.asList("file13", "nofile13"));
		assertEquals(model(), client.getProtoBuf("file13", GridModelResponse.class));
		assertEquals(meas(), client.getProtoBuf("file13", ModelMeasResponse.class));
		assertEquals(result(), client.getProtoBuf("file13", RtnetCaseResponse.class));
		assertNull(client.getProtoBuf("nofile13", GridModelResponse.class));
	}

	@Test
	public void copyModelCopiesTheThreeMessages() throws Exception {
		store("from17");
		// The test waits for all three messages because the copy may arrive after copyModel
		// returns.
		client.copyModel("from17", "to17");
		assertTrue(await(() -> model().equals(client.getProtoBuf("to17", GridModelResponse.class))
				&& meas().equals(client.getProtoBuf("to17", ModelMeasResponse.class))
				&& result().equals(client.getProtoBuf("to17", RtnetCaseResponse.class))));
	}

	@Test
	public void buildInfoIsLogged() {
		// Build info is kept per area and listed under the area name followed by _BuildInfo.
		client.logBuildInfo("3 models built", "area18");
		assertEquals("3 models built", client.getBuildInfo("area18"));
		assertEquals("3 models built", client.getAllBuildInfo().get("area18_BuildInfo"));
	}
}
