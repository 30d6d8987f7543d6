/*
 * Tests RtuUpdateHelper, which turns YX packages (event 1041, TransEventPkgProto) and YC packages
 * (event 1040, RealDataPkg) into lists of ModelUpdateData on its event queue. When started, it
 * applies those lists to the stored measurements and the container map, and it publishes YX
 * updates on the key's topic. The first test carries packages over the native message bus on
 * channel 3. Another test runs RecvRtu as a separate process on channels 5 to 7 against a second
 * grid member. The rest feed bytes to the helper directly and check the PMU conversion and the
 * JSON form of an update.
 */
package client;

import static client.TestGrid.BREAKER;
import static client.TestGrid.LOAD;
import static client.TestGrid.await;
import static client.TestGrid.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.model.update.PmuUpdateHelper;
import app.model.update.RtuUpdateHelper;
import app.model.update.jni.MessageJNI;
import app.model.update.task.BuildContainerEntryProcess;

import cn.vellavo.adapter.bus.Message;
import cn.vellavo.model.new_system_hispmu.rec.WamsSeqDataRec;

import com.hazelcast.core.HazelcastInstance;
import com.kedong.platform.imdg.core.KDMDGInstance;

import data.ModelUpdateData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import message.ScadaEvent.TransEventInfo;
import message.ScadaEvent.TransEventPkgProto;
import message.ServiceGridModel.GridModelResponse;
import message.ServiceModelMeas.ModelMeasResponse;
import message.YcTrans.RealData;
import message.YcTrans.RealDataPkg;

import org.junit.BeforeClass;
import org.junit.Test;

public class RtuTest {
	static PlatfromClient client;

	@BeforeClass
	public static void start() throws Exception {
		client = TestGrid.client();
	}

	/**
	 * One YX event for the point (id1, id2), with its value and status, as the bytes of a
	 * TransEventPkgProto.
	 */
	static byte[] yx(long id1, long id2, float value, int status) {
		return TransEventPkgProto.newBuilder().addEventInfo(TransEventInfo.newBuilder().setKeyId1(id1).setKeyId2(id2)
				.setValue(value).setStatus(status)).build().toByteArray();
	}

	static byte[] yc(long id1, long id2, float value, int status) {
		return RealDataPkg.newBuilder().addMes(RealData.newBuilder().setKeyidFirstLong(id1).setKeyidSecondLong(id2)
				.setValue(value).setStatus(status)).build().toByteArray();
	}

	/** Sends the package on the bus and hands what arrives to the helper, as RecvRtu does. */
	static void sendAndReceive(RtuUpdateHelper helper, short event, byte[] buf) {
		Message msg = new Message();
		msg.event = event;
		msg.Msg_buf = buf;
		// messageSend returns 0 on success, and messageReceive returns the byte count, which must
		// equal the length of the package sent.
		assertEquals(0, MessageJNI.messageSend(msg, 3));
		Message in = new Message();
		assertEquals(buf.length, MessageJNI.messageReceive(in));
		// Event 1041 carries YX and 1040 carries YC; any other event is dropped.
		if (in.event == 1041) {
			helper.updateModelYx(in);
		} else if (in.event == 1040) {
			helper.updateModelYc(in);
		}
	}

	static ModelMeasResponse stored(String key) {
		return (ModelMeasResponse) client.getProtoBuf(key, ModelMeasResponse.class);
	}

	@Test
	public void busPackagesUpdateTheModel() throws Exception {
		store("rtu2");
		// Runs BuildContainerEntryProcess on the rtu2 entry and waits, so the container map
		// already holds the entry that the later check reads.
		client.getContainerMap().submitToKey("rtu2", new BuildContainerEntryProcess()).get();
		List<Object> published = new CopyOnWriteArrayList<>();
		client.addTopicListener("rtu2", message -> published.add(message.getMessageObject()));
		RtuUpdateHelper helper = new RtuUpdateHelper(client);
		helper.setKeyList(Arrays.asList("rtu2"));
		helper.start();
		// The bus is opened and channel 3 subscribed after the helper starts; both calls return 0
		// on success.
		assertEquals(0, MessageJNI.messageInit("pdr", "public", "JNI_recv_test"));
		assertEquals(0, MessageJNI.messageSubscribe((short) 3, "pdr"));

		// Point 407:50000001 is the breaker's column 1 (point); value 0 opens it, so the first
		// measurement turns to 0 both in the stored protobuf and in the container.
		sendAndReceive(helper, (short) 1041, yx(407, 50000001, 0, 2));
		assertTrue(await(() -> stored("rtu2").getRtMeasinfo(0).getValue(0).getIntValue() == 0));
		assertTrue(await(() -> client.getContainerMap().get("rtu2").getContainer().getRealMeasResponse()
				.getRtMeasinfo(0).getValue(0).getIntValue() == 0));
		assertTrue(await(() -> published.size() == 1));
		// The published update names device 50000407, the breaker.
		assertEquals(BREAKER, ((ModelUpdateData) ((List<?>) published.get(0)).get(0)).getDeviceId());

		Thread.sleep(1100);
		// 401:80010001 is the line end's p, the third measurement, so index 2 takes 12.5.
		sendAndReceive(helper, (short) 1040, yc(401, 80010001, 12.5f, 0));
		assertTrue(await(() -> stored("rtu2").getRtMeasinfo(2).getValue(0).getFloatValue() == 12.5f));
		assertEquals("a YC changes no YX", 1, published.size());
		MessageJNI.messageExit(0);

		helper.stop();
		Thread.sleep(300);
		// updateModelYx still queues the list, but the stopped helper never takes it, so it stays
		// as the queue's only entry.
		helper.updateModelYx(yx(407, 50000001, 1, 0));
		Thread.sleep(500);
		assertEquals("a stopped helper takes nothing", 1, helper.getEventListQueue().size());
	}

	@Test
	public void recvRtuServesEveryChannel() throws Exception {
		// the program's client finds its grid on 127.0.0.1, port 5701 to 5703
		HazelcastInstance grid = TestGrid.member(5703, "127.0.0.1:5703");
		Process recv = null;
		try {
			// A client of this member alone writes the model and measurements under
			// pdrscadaHZ_PModel, where the applied values are then read.
			PlatfromClient local = new PlatfromClient(new KDMDGInstance(grid));
			local.putProtoBuf("pdrscadaHZ_PModel", TestGrid.model());
			local.putProtoBuf("pdrscadaHZ_PModel", TestGrid.meas());
			String classPath = "target/classes" + File.pathSeparator + new String(Files.readAllBytes(Paths.get("target/classpath")));
			// The child process runs on the compiled classes plus the dependency path read from
			// target/classpath, loads its native library from target/native and finds its data
			// folder through imdg.dir; its output goes to recv.log.
			recv = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.library.path=target/native",
					"-Dimdg.dir=" + TestGrid.dir, "-cp", classPath, "app.model.update.jni.RecvRtu", "5", "6", "7")
					.redirectErrorStream(true).redirectOutput(new File(TestGrid.dir, "recv.log")).start();
			// more channels than this machine has cores; each sets the line end's p to its number
			for (short channel = 5; channel <= 7; channel++) {
				Message msg = new Message();
				msg.event = 1040;
				msg.Msg_buf = yc(401, 80010001, channel, 0);
				boolean applied = false;
				// Each send is retried up to 30 times, a little over a second apart, until the
				// line end's p equals the channel number, so a receiver that subscribes late still
				// gets a later package; the distinct value shows that this channel was served.
				for (int i = 0; i < 30 && !applied; i++) {
					assertEquals(0, MessageJNI.messageSend(msg, channel));
					Thread.sleep(1100);
					applied = ((ModelMeasResponse) local.getProtoBuf("pdrscadaHZ_PModel", ModelMeasResponse.class))
							.getRtMeasinfo(2).getValue(0).getFloatValue() == channel;
				}
				assertTrue("channel " + channel, applied);
			}
		} finally {
			if (recv != null) {
				// The child process and this member are stopped even when an assertion fails, so
				// neither outlives the test.
				recv.destroyForcibly().waitFor();
			}
			grid.getLifecycleService().terminate();
		}
	}

	@Test
	public void packagesBecomeUpdatesOnTheQueue() throws Exception {
		RtuUpdateHelper helper = new RtuUpdateHelper(client);
		helper.updateModelYx(yx(418, 60000001, 5, 0));
		// A YX of table 418 puts an empty list on the queue rather than nothing.
		assertTrue("table 418 is left out", helper.getEventListQueue().take().isEmpty());
		helper.updateModelYx(yx(407, 50000001, 1, 0));
		// Value 1 with status 0 at point 407:50000001 becomes the breaker's point update.
		ModelUpdateData yx = helper.getEventListQueue().take().get(0);
		assertEquals(Arrays.asList(BREAKER, "point", 1f, 0),
				Arrays.asList(yx.getDeviceId(), yx.getAttributeName(), yx.getValue(), yx.getStatus()));

		helper.updateModelYc(new byte[] { 1, 2, 3 });
		// Bytes that fail to parse also queue an empty list instead of throwing.
		assertTrue("a package that does not parse", helper.getEventListQueue().take().isEmpty());

		helper.setKeyList(Arrays.asList("rtu10"));
		client.getMap(GridModelResponse.class);
		// The interrupt flag is set only while updateDeviceIdSet runs; Thread.interrupted() clears
		// it so that it does not reach updateModel or later tests.
		Thread.currentThread().interrupt();
		helper.updateDeviceIdSet("rtu10");
		Thread.interrupted();
		helper.updateModel(Arrays.asList(yx));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		// Standard output is swapped for an auto-flushing buffer so that what startPrint enables
		// can be read; the finally block puts the console back.
		System.setOut(new PrintStream(out, true));
		try {
			helper.startPrint();
			// Column 2 of table 407 is tpcolor, so this YC prints with that attribute name.
			helper.updateModelYc(yc(407, 50000002, 3.5f, 1));
			assertTrue(await(() -> out.toString().contains("\"attributeName\": \"tpcolor\"")));
		} finally {
			System.setOut(console);
		}
	}

	@Test
	public void pmuSamplesBecomeUpdates() {
		// 418:60000002 is the load's column 2, q, here with value 7.5 and status 0.
		ModelUpdateData data = PmuUpdateHelper.getYcModelUpdateDataList(Arrays.asList(new WamsSeqDataRec(418, 60000002, 7.5f))).get(0);
		assertEquals(Arrays.asList(LOAD, "q", 7.5f, 0),
				Arrays.asList(data.getDeviceId(), data.getAttributeName(), data.getValue(), data.getStatus()));
	}

	@Test
	public void updatesPrintAsJson() {
		String json = new ModelUpdateData(BREAKER, "point", 1, 0).toString();
		// deviceId prints as a bare number and attributeName as a quoted string.
		assertTrue(json.contains("\"deviceId\": 50000407") && json.contains("\"attributeName\": \"point\""));
	}
}
