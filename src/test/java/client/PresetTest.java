/*
 * Tests the client's preset functions on the shared TestGrid. It covers column records read from
 * presetValueMap_conf.txt, preset points written to grid maps keyed "id1:id2", the
 * PreSetUpdateHelper passes over results, measurements and colours, topology storage and
 * calculation, boosted maps, and container calculators. Each test uses its own map key (preset8,
 * pre9, topo10, boost12, calc16) so that tests sharing one grid and one client do not see each
 * other's data. The client comes from TestGrid.client() in @BeforeClass, which also writes the
 * conf file the lookups read.
 */
package client;

import static client.TestGrid.LOAD;
import static client.TestGrid.meas;
import static client.TestGrid.model;
import static client.TestGrid.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import app.model.preset.CloRec;
import app.model.preset.PreSetUpdateHelper;

import cn.sg.model.physical.PModelContainer;

import com.google.protobuf.ByteString;

import data.ModelUpdateData;

import java.util.Arrays;
import java.util.List;

import library.Boost;

import message.ServiceModelMeas.ModelMeasResponse;
import message.ServicePointValue.EntryList;
import message.ServicePointValue.PointValue;
import message.ServicePointValue.PointValueList;
import message.ServiceTable.RowValue;
import message.ServiceTable.Table;

import org.junit.BeforeClass;
import org.junit.Test;

public class PresetTest {
	static PlatfromClient client;

	@BeforeClass
	public static void start() throws Exception {
		client = TestGrid.client();
	}

	/** The preset value stored under "id1:id2" in the map of that key, or null. */
	static String preset(String key, String point) throws Exception {
		// The map is named by the test's key and holds each point's serialized PointValue under
		// "id1:id2"; an absent entry gives null bytes, so the helper returns null instead of
		// parsing.
		byte[] bytes = (byte[]) client.getHz().getMap(key).get(point);
		return bytes == null ? null : PointValue.parseFrom(bytes).getValue().toStringUtf8();
	}

	@Test
	public void presetValuesFollowTheConf() throws Exception {
		CloRec q = PlatfromClient.getCloRec(418, "q");
		// The conf row "418 2 q_value q float 4 1" gives column 2, len 4 and type 1 for attribute
		// q of table 418.
		assertEquals(Arrays.asList(2, 4, 1), Arrays.asList(q.getClo(), q.getLen(), q.getType()));
		// An unknown attribute of a known table and a known attribute of an unknown table both
		// yield the very same CloRec object.
		assertSame("one shared miss", PlatfromClient.getCloRec(418, "x"), PlatfromClient.getCloRec(1, "q"));
		assertEquals("q", PlatfromClient.getAttributeName(418, 2));
		// Column 9 has no conf row for table 418, and table 1 has no rows at all; both give an
		// empty name, not null.
		assertEquals("", PlatfromClient.getAttributeName(418, 9));
		assertEquals("", PlatfromClient.getAttributeName(1, 2));

		PointValue.Builder value = client.generatePresetValue(418, 60000000, q, 2.5f);
		// The point id adds the column to the base, 60000000 + 2 = 60000002, and the float 2.5 is
		// stored as the text "2.5".
		assertEquals(Arrays.asList(60000002L, 4, 1, "2.5"), Arrays.asList(value.getId().getId2(), value.getLen(),
				value.getType(), value.getValue().toStringUtf8()));

		PointAdapter adapter = new PointAdapter();
		adapter.addPoint(418, 60000001, 4, 1, 1.5f);
		client.updatePreSetMap("preset8", adapter.getValueList());
		// An update of device 60000418's q lands on column 2, so on 418:60000002, and 3f is
		// written as "3.0"; the second call leaves the first call's point in the map.
		client.updatePreSetMap("preset8", Arrays.asList(new ModelUpdateData(LOAD, "q", 3f, 0)));
		assertEquals("1.5", preset("preset8", "418:60000001"));
		assertEquals("3.0", preset("preset8", "418:60000002"));
	}

	@Test
	public void helperWritesModelResultAndMeasurementPresets() throws Exception {
		// Puts the model, measurements and case result under pre9, where the helper reads them
		// back through the grid.
		store("pre9");
		PreSetUpdateHelper helper = new PreSetUpdateHelper("pre9", client.getHz());
		helper.updateResultPreSetValue();
		// Column 3 of table 407 is the name, taken from the model's breaker.
		assertEquals("brk1", preset("pre9", "407:50000003"));
		// q comes from the case result (2.5), not from the measurement, which is 0.
		assertEquals("2.5", preset("pre9", "418:60000002"));
		assertEquals("measured p as p_pre", "10.5", preset("pre9", "418:60000004"));
		assertNull("no column for island", preset("pre9", "418:60000000"));
		// The breaker's stats 1 becomes its point; its islands 3 and 4 differ, which gives colour
		// 0, while the load's single island 2 becomes its colour.
		assertEquals("breaker state", "1", preset("pre9", "407:50000001"));
		assertEquals("ends in two islands", "0", preset("pre9", "407:50000002"));
		assertEquals("load island", "2", preset("pre9", "418:60000003"));

		// The RTU pass writes the measured p of 10.5 and replaces the breaker's island colour with
		// its volType 5.
		helper.updateRtuPreSetValue();
		assertEquals("10.5", preset("pre9", "418:60000001"));
		assertEquals("1", preset("pre9", "407:50000001"));
		assertEquals("voltage type of a live device", "5", preset("pre9", "407:50000002"));

		ModelMeasResponse.Builder open = meas().toBuilder();
		open.getRtMeasinfoBuilder(0).getValueBuilder(0).setIntValue(0);
		// This overload takes the model and measurements as arguments, so opening the breaker
		// (point 0) in a copy is enough to change the preset.
		helper.updateRtuPreSetValue(model(), open.build());
		assertEquals("0", preset("pre9", "407:50000001"));

		PModelContainer container = client.getContainer("pre9");
		// The builder is changed in place, so the container already shows the breaker open; its
		// colour drops to 0, while the load keeps its volType 3.
		container.getRealMeasResponse().getRtMeasinfoBuilder(0).getValueBuilder(0).setIntValue(0);
		helper.updateColorPreSetValue(container);
		assertEquals("a dead device has colour 0", "0", preset("pre9", "407:50000002"));
		assertEquals("3", preset("pre9", "418:60000003"));

		List<PointValue> colors = PreSetUpdateHelper.mapRtneResponse(container).getValueList();
		// One colour each for the breaker and the load.
		assertEquals(2, colors.size());
	}

	@Test
	public void topologyIsStoredAndCalculated() throws Exception {
		java.util.Map<String, String> topo = new java.util.HashMap<>();
		topo.put("Substation", "st1");
		topo.put("Line", "ln1");
		topo.put("500000407", "red");
		client.putTopoMessage("topo10", topo);
		assertEquals("st1", PointValue.parseFrom((byte[]) client.getHz().getMap("topo10_topo").get("Substation"))
				.getValue().toStringUtf8());
		// Named keys are stored as given, but the numeric key "500000407" is stored as
		// "0407:500000000", with its last four digits first.
		assertEquals("red", PointValue.parseFrom((byte[]) client.getHz().getMap("topo10_topo").get("0407:500000000"))
				.getValue().toStringUtf8());

		store("topo10");
		client.putModel("topo10", client.getContainer("topo10"));
		PointValueList colors = (PointValueList) client.calTopoMessage("topo10");
		// Sorted by id1, the colours are the volTypes: the breaker (407) gives "5" and the load
		// (418) gives "3".
		assertEquals(Arrays.asList("5", "3"), Arrays.asList(colors.getValueList().stream()
				.sorted((a, b) -> Long.compare(a.getId().getId1(), b.getId().getId1()))
				.map(v -> v.getValue().toStringUtf8()).toArray()));
		// A key with nothing stored gives null, not an empty list.
		assertNull(client.calTopoMessage("missing10"));
	}

	@Test
	public void boostMapsRoundTrip() throws Exception {
		EntryList entries = EntryList.newBuilder().addValue(TestGrid.point(418, 60000001, "p")).build();
		client.putPresetValueMap("boost12", entries);
		assertEquals(entries, client.getPresetValueMap("boost12").build());
		// A map that was never written reads back as the default, empty EntryList rather than
		// null.
		assertEquals(EntryList.getDefaultInstance(), client.getPresetValueMap("missing12").build());

		Table table = Table.newBuilder().addRowValue(RowValue.newBuilder().addValue(ByteString.copyFromUtf8("a"))).build();
		client.putTable("table12", table);
		// The table is stored boosted, with its name as both map and key; Boost.backBoost turns
		// the bytes back into an equal Table.
		assertEquals(table, Table.parseFrom(Boost.backBoost((byte[]) client.getHz().getMap("table12").get("table12"))));
	}

	@Test
	public void calculatorsWriteTheirResults() throws Exception {
		store("calc16");
		// The calculator names the keys it serves; calculate() runs it on each key's container and
		// writes the returned points into that key's preset map.
		client.addContainerCalculator(new BaseContainerCalculator() {
			@Override
			public List<String> getKeyList() {
				return Arrays.asList("calc16");
			}

			@Override
			public PointValueList.Builder calculate(PModelContainer container) {
				return PointValueList.newBuilder().addValue(PlatfromClient.generatePresetValue(418, 60000009, 4, 1,
						container.getRealMeasResponse().getRtMeasinfoCount()));
			}
		});
		client.calculate();
		// The value is the number of measured devices in meas(): the breaker, the load and the
		// line end make 3.
		assertEquals("3", preset("calc16", "418:60000009"));
	}
}
