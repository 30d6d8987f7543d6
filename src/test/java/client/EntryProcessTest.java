/*
 * Runs each entry processor against messages that TestGrid.store puts under a fresh key. Each
 * processor is submitted to the key's entry in the map of one message class, and the test checks
 * the returned point values, lists, sets or message bytes. One test starts its own two-member grid
 * and kills the member that owns the keys. It then checks that stored updates, the container and a
 * copy can still be read from the backups.
 */
package client;

import static client.TestGrid.BREAKER;
import static client.TestGrid.LOAD;
import static client.TestGrid.meas;
import static client.TestGrid.model;
import static client.TestGrid.point;
import static client.TestGrid.result;
import static client.TestGrid.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.model.data.AddtionModelData;
import app.model.preset.process.GetEqloadIdEntryProcess;
import app.model.preset.process.ModelPointValueEntryProcess;
import app.model.preset.process.ModelPointValueGetAllEntryProcess;
import app.model.preset.process.ModelPointValueGetEntryProcess;
import app.model.table.process.ModelTableProtoEntryProcess;
import app.model.update.process.ModelDeviceIdSetEntryProcess;
import app.model.update.task.BuildContainerEntryProcess;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessage;
import com.hazelcast.core.HazelcastInstance;
import com.kedong.platform.imdg.core.KDMDGInstance;

import data.ModelUpdateData;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import message.ServiceGridModel.GridModelResponse;
import message.ServiceModelMeas.ModelMeasResponse;
import message.ServicePointValue.PointValueList;
import message.ServiceRtnetCase.RtnetCaseResponse;

import org.junit.BeforeClass;
import org.junit.Test;

public class EntryProcessTest {
	static PlatfromClient client;

	@BeforeClass
	public static void start() throws Exception {
		client = TestGrid.client();
	}

	/**
	 * Gives the text of each returned value, in the order the processor returned them.
	 */
	static List<String> values(PointValueList list) {
		return list.getValueList().stream().map(v -> v.getValue().toStringUtf8()).collect(Collectors.toList());
	}

	/**
	 * The raw cast lets processors of any entry type through; get blocks until the member answers.
	 */
	static Object submit(String key, Class<? extends GeneratedMessage> clz, Object processor) throws Exception {
		return client.getMap(clz).submitToKey(key, (com.kedong.platform.imdg.map.EntryProcessor) processor).get();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void updateModelReturnsTheChangedYx() throws Exception {
		store("upd5");
		// The third measurement's first value is set to -1 and stored again, which flips the sign
		// of the float written into it below.
		ModelMeasResponse.Builder reversed = meas().toBuilder();
		reversed.getRtMeasinfoBuilder(2).getValueBuilder(0).setIntValue(-1);
		client.putProtoBuf("upd5", reversed.build());
		// The breaker gets point 0 with status 2; the load gets pac 20, and q 4 through another
		// device id; 80010401 gets p 3.
		List<ModelUpdateData> datas = Arrays.asList(new ModelUpdateData(BREAKER, "point", 0, 2),
				new ModelUpdateData(LOAD, "pac", 20f, 0), new ModelUpdateData(70000100L, "q", 4f, 0),
				new ModelUpdateData(80010401L, "p", 3f, 0));
		// Only the breaker's change comes back, as the one changed yx.
		List<ModelUpdateData> changed = (List<ModelUpdateData>) client.updateModel("upd5", datas);
		assertEquals(1, changed.size());
		assertEquals(BREAKER, changed.get(0).getDeviceId());

		ModelMeasResponse stored = (ModelMeasResponse) client.getProtoBuf("upd5", ModelMeasResponse.class);
		assertEquals(0, stored.getRtMeasinfo(0).getValue(0).getIntValue());
		assertEquals(2, stored.getRtMeasinfo(0).getValue(0).getStatus());
		assertEquals("pac updates p", 20f, stored.getRtMeasinfo(1).getValue(0).getFloatValue(), 0);
		assertEquals("through the load's device id", 4f, stored.getRtMeasinfo(1).getValue(1).getFloatValue(), 0);
		assertEquals("an int value of -1 reverses the float", -3f, stored.getRtMeasinfo(2).getValue(0).getFloatValue(), 0);

		// Sending the same updates again changes nothing, and a key with nothing stored gives an
		// empty list rather than null.
		assertTrue("nothing changes twice", ((List<?>) client.updateModel("upd5", datas)).isEmpty());
		assertTrue(((List<?>) client.updateModel("missing5", datas)).isEmpty());
	}

	@Test
	public void containerEntryIsBuiltThenUpdated() throws Exception {
		store("obj5");
		// The container is built on the member from the stored messages before any update reaches
		// it.
		client.getContainerMap().submitToKey("obj5", new BuildContainerEntryProcess()).get();
		assertEquals(meas(), client.getContainerMap().get("obj5").getContainer().getRealMeasResponse().build());

		client.updateModelObject("obj5", Arrays.asList(new ModelUpdateData(BREAKER, "point", 0, 0),
				new ModelUpdateData(12345L, "point", 1, 0)));
		assertEquals(0, client.getContainerMap().get("obj5").getContainer().getRealMeasResponse()
				.getRtMeasinfo(0).getValue(0).getIntValue());
	}

	@Test
	public void containerAndUpdatesSurviveTheLossOfTheirMember() throws Exception {
		// Two members that list each other, so each entry below gets a backup on the other member.
		HazelcastInstance one = TestGrid.member(5811, "127.0.0.1:5811", "127.0.0.1:5812");
		HazelcastInstance two = TestGrid.member(5812, "127.0.0.1:5811", "127.0.0.1:5812");
		try {
			// Waits until the partitions are safe before writing, so that the writes get their
			// backups.
			assertTrue(TestGrid.await(() -> one.getPartitionService().isClusterSafe()));
			PlatfromClient pair = new PlatfromClient(new KDMDGInstance(one));
			pair.putProtoBuf("backup5", model());
			pair.putProtoBuf("backup5", meas());
			pair.getContainerMap().submitToKey("backup5", new BuildContainerEntryProcess()).get();
			List<ModelUpdateData> open = Arrays.asList(new ModelUpdateData(BREAKER, "point", 0, 0));
			pair.updateModel("backup5", open);
			pair.updateModelObject("backup5", open);
			// Finds the member that owns the key; it is the one terminated later.
			HazelcastInstance owner = one.getPartitionService().getPartition("backup5").getOwner().localMember() ? one : two;
			String copy = "copy5";
			// Lengthens the copy's key until the same member owns it, so the copy too survives
			// only as a backup.
			while (!owner.getPartitionService().getPartition(copy).getOwner().localMember()) {
				copy += "5";
			}
			pair.copyModel("backup5", copy);
			String copied = copy;
			// The test waits for the copy to appear rather than reading it at once.
			assertTrue(TestGrid.await(() -> model().equals(pair.getProtoBuf(copied, GridModelResponse.class))));

			owner.getLifecycleService().terminate();
			// A client over the surviving member can read only what was kept in its backups.
			PlatfromClient left = new PlatfromClient(new KDMDGInstance(owner == one ? two : one));
			assertEquals(0, ((ModelMeasResponse) left.getProtoBuf("backup5", ModelMeasResponse.class))
					.getRtMeasinfo(0).getValue(0).getIntValue());
			assertEquals(0, left.getContainerMap().get("backup5").getContainer().getRealMeasResponse()
					.getRtMeasinfo(0).getValue(0).getIntValue());
			assertEquals(model(), left.getProtoBuf(copied, GridModelResponse.class));
		} finally {
			one.getLifecycleService().terminate();
			two.getLifecycleService().terminate();
		}
	}

	@Test
	public void pointValuesComeFromModelMeasurementAndResult() throws Exception {
		store("pv6");
		// Asks for a breaker's name, a voltage_type, a vol_type, a name in table 999 and a name of
		// a 400 record; the last two come back as empty text.
		PointValueList names = PointValueList.newBuilder().addValue(point(407, 50000003, "name"))
				.addValue(point(401, 80010001, "voltage_type")).addValue(point(418, 60000001, "vol_type"))
				.addValue(point(999, 10001, "name")).addValue(point(400, 80000001, "name")).build();
		assertEquals("an AC line has no name", Arrays.asList("brk1", "7", "3", "", ""),
				values((PointValueList) submit("pv6", GridModelResponse.class, new ModelPointValueEntryProcess(names))));

		// Attribute p read from the measurement map gives 10.5 for the load.
		PointValueList p = PointValueList.newBuilder().addValue(point(418, 60000001, "p")).build();
		assertEquals(Arrays.asList("10.5"), values((PointValueList) submit("pv6", ModelMeasResponse.class,
				new ModelPointValueEntryProcess(p))));

		// From the case result, the load's p gives 1.5, the two tpcolor points give 2 and 0, and
		// the 407 record's point gives 1.
		PointValueList results = p.toBuilder().addValue(point(418, 60000003, "tpcolor"))
				.addValue(point(407, 50000002, "tpcolor")).addValue(point(407, 50000001, "point")).build();
		assertEquals("islands 3 and 4 differ: colour 0", Arrays.asList("1.5", "2", "0", "1"), values((PointValueList) submit(
				"pv6", RtnetCaseResponse.class, new ModelPointValueEntryProcess(results))));
	}

	@Test
	public void getEntryProcessReadsModelsAndAdditionalData() throws Exception {
		store("get6");
		// A point with no name reports whether the device exists: 1 for the breaker and 0 for
		// table 999, while the load's name reads load1.
		PointValueList request = PointValueList.newBuilder().addValue(point(418, 60000001, "name"))
				.addValue(point(407, 50000000, null)).addValue(point(999, 10000, null)).build();
		assertEquals("a point with no name tells whether the device exists", Arrays.asList("load1", "1", "0"),
				values(PointValueList.parseFrom((byte[]) submit("get6", GridModelResponse.class,
						new ModelPointValueGetEntryProcess(request)))));
		// This processor returns serialized bytes, so the reply is parsed before it is read; the
		// load's q reads 0.0.
		assertEquals(Arrays.asList("0.0"), values(PointValueList.parseFrom((byte[]) submit("get6", ModelMeasResponse.class,
				new ModelPointValueGetEntryProcess(PointValueList.newBuilder().addValue(point(418, 60000002, "q")).build())))));

		AddtionModelData data = new AddtionModelData();
		// Additional data is addressed as id1 500 and id2 7, and the same processor finds it in a
		// plain map holding AddtionModelData.
		data.getDataValue().put(500, new HashMap<>(Collections.singletonMap(7L, ByteString.copyFromUtf8("42"))));
		client.getHz().getMap("addtion6").set("get6", data);
		byte[] bytes = (byte[]) client.getHz().getMap("addtion6").submitToKey("get6",
				new ModelPointValueGetEntryProcess(PointValueList.newBuilder().addValue(point(500, 7, "x")).build())).get();
		assertEquals(Arrays.asList("42"), values(PointValueList.parseFrom(bytes)));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void devicesAndTheirValuesAreListed() throws Exception {
		store("all6");
		// Reads every value of device 407:50000000: its id1 and id2 joined as text, its name, and
		// a third value, 5.
		PointValueList all = PointValueList.parseFrom((byte[]) submit("all6", GridModelResponse.class,
				new ModelPointValueGetAllEntryProcess(407, 50000000)));
		assertEquals(Arrays.asList("40750000000", "brk1", "5"), values(all));
		assertEquals(Arrays.asList("10.5", "0.0"), values(PointValueList.parseFrom((byte[]) submit("all6",
				ModelMeasResponse.class, new ModelPointValueGetAllEntryProcess(418, 60000000)))));

		// The reference 100:70000000 resolves to 418:60000000, and a reference with no colon gives
		// empty text.
		assertEquals("418:60000000", submit("all6", GridModelResponse.class, new GetEqloadIdEntryProcess("100:70000000")));
		assertEquals("", submit("all6", GridModelResponse.class, new GetEqloadIdEntryProcess("100")));

		// The set holds device ids of the same form that ModelUpdateData carries; a key with
		// nothing stored gives an empty set.
		Set<Long> devices = (Set<Long>) submit("all6", GridModelResponse.class, new ModelDeviceIdSetEntryProcess());
		assertTrue(devices.containsAll(Arrays.asList(BREAKER, LOAD, 70000100L)));
		assertTrue(((Set<?>) submit("missing6", GridModelResponse.class, new ModelDeviceIdSetEntryProcess())).isEmpty());
	}

	@Test
	public void tableProcessReturnsOneTable() throws Exception {
		store("table7");
		// A table name returns a message of the same class that holds only that table.
		GridModelResponse loads = GridModelResponse.parseFrom((byte[]) submit("table7", GridModelResponse.class,
				new ModelTableProtoEntryProcess("GridModelLoad")));
		assertEquals(model().getLoadinfoList(), loads.getLoadinfoList());
		assertEquals(0, loads.getBreakinfoCount());

		// On the case result, the table name selects the case's breakers rather than the model's.
		RtnetCaseResponse breaks = RtnetCaseResponse.parseFrom((byte[]) submit("table7", RtnetCaseResponse.class,
				new ModelTableProtoEntryProcess("GridModelBreaker")));
		assertEquals(result().getCaseInfo().getCaseBreakList(), breaks.getCaseInfo().getCaseBreakList());
		assertEquals(0, breaks.getCaseInfo().getCaseLoadCount());

		// A set of device ids selects those measurement records, and "all" returns the whole
		// message.
		ModelMeasResponse breaker = ModelMeasResponse.parseFrom((byte[]) submit("table7", ModelMeasResponse.class,
				new ModelTableProtoEntryProcess(new HashSet<>(Arrays.asList(BREAKER)))));
		assertEquals(meas().getRtMeasinfoList().subList(0, 1), breaker.getRtMeasinfoList());
		assertEquals(meas(), ModelMeasResponse.parseFrom((byte[]) submit("table7", ModelMeasResponse.class,
				new ModelTableProtoEntryProcess("all"))));
	}
}
