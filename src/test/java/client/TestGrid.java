package client;

import com.hazelcast.config.Config;
import com.hazelcast.config.XmlConfigBuilder;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.google.protobuf.ByteString;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import message.ServiceGridModel;
import message.ServiceGridModel.GridModelResponse;
import message.ServiceModelMeas;
import message.ServiceModelMeas.ModelMeasResponse;
import message.ServicePointValue;
import message.ServiceRtnetCase;
import message.ServiceRtnetCase.RtnetCaseResponse;

/**
 * The grid the tests share: a member started from the grid server's configuration on a port of
 * its own, a client of it, and a data folder with a presetValueMap_conf.txt made here. The model:
 * breaker 407:50000000 (device 50000407), load 418:60000000 (device 60000418, of device
 * 100:70000000), AC line 400:80000000 and its end 401:80010000, with measurements of the breaker
 * and the load, and a case result.
 */
public class TestGrid {
	public static final String ADDRESS = "127.0.0.1:5801";
	public static final long BREAKER = 50000407L;
	public static final long LOAD = 60000418L;

	public static HazelcastInstance member;
	public static File dir;
	private static PlatfromClient client;

	public static synchronized PlatfromClient client() throws IOException {
		if (client == null) {
			dir = Files.createTempDirectory("imdg").toFile();
			System.setProperty("imdg.dir", dir.getPath());
			write("presetValueMap_conf.txt", "table_id column_id column_name attribute data_type len type\n"
					+ "407 1 yx point int 4 0\n407 2 color tpcolor int 4 0\n407 3 name name char 32 2\n"
					+ "418 1 p_value p float 4 1\n418 2 q_value q float 4 1\n418 3 color tpcolor int 4 0\n"
					+ "418 4 p_pre p_pre float 4 1\n401 1 p_value p float 4 1\n");
			member = member(5801, ADDRESS);
			client = new PlatfromClient(ADDRESS);
		}
		return client;
	}

	/** A member of the grid server's configuration on that port, joining the members listed. */
	public static HazelcastInstance member(int port, String... members) throws IOException {
		Config config = new XmlConfigBuilder("stubs/grid/hazelcast.xml").build();
		config.getNetworkConfig().setPort(port);
		config.getNetworkConfig().getJoin().getTcpIpConfig().setMembers(Arrays.asList(members));
		return Hazelcast.newHazelcastInstance(config);
	}

	public static void write(String name, String text) throws IOException {
		Files.write(new File(dir, name).toPath(), text.getBytes("UTF-8"));
	}

	public static ServiceGridModel.RTKEY.Builder key(long id1, long id2) {
		return ServiceGridModel.RTKEY.newBuilder().setId1(id1).setId2(id2);
	}

	public static GridModelResponse model() {
		return GridModelResponse.newBuilder()
				.addBreakinfo(ServiceGridModel.GridModelBreaker.newBuilder().setId(key(407, 50000000))
						.setName(ByteString.copyFromUtf8("brk1")).setVolType(5))
				.addLoadinfo(ServiceGridModel.GridModelLoad.newBuilder().setId(key(418, 60000000))
						.setName(ByteString.copyFromUtf8("load1")).setVolType(3).setDevId(key(100, 70000000)))
				.addAclninfo(ServiceGridModel.GridModelAcline.newBuilder().setId(key(400, 80000000)).setVolType(7))
				.addAclnendinfo(ServiceGridModel.GridModelAclineend.newBuilder().setId(key(401, 80010000))
						.setName(ByteString.copyFromUtf8("end1")).setAclnsegId(key(400, 80000000)))
				.build();
	}

	public static ServiceModelMeas.RTMeasValue.Builder value(int type, float value) {
		return ServiceModelMeas.RTMeasValue.newBuilder().setValueType(type).setIntValue((int) value).setFloatValue(value);
	}

	/** The breaker's point is closed (1); the load's p is 10.5 and its q 0; the line end's p is 0. */
	public static ModelMeasResponse meas() {
		return ModelMeasResponse.newBuilder()
				.addRtMeasinfo(ServiceModelMeas.RTMeas.newBuilder()
						.setId(ServiceModelMeas.RTKEY.newBuilder().setId1(407).setId2(50000000))
						.addAttributeName(ByteString.copyFromUtf8("point")).addValue(value(0, 1)))
				.addRtMeasinfo(ServiceModelMeas.RTMeas.newBuilder()
						.setId(ServiceModelMeas.RTKEY.newBuilder().setId1(418).setId2(60000000))
						.setDeviceId(ServiceModelMeas.RTKEY.newBuilder().setId1(100).setId2(70000000))
						.addAttributeName(ByteString.copyFromUtf8("p")).addValue(value(1, 10.5f))
						.addAttributeName(ByteString.copyFromUtf8("q")).addValue(value(1, 0)))
				.addRtMeasinfo(ServiceModelMeas.RTMeas.newBuilder()
						.setId(ServiceModelMeas.RTKEY.newBuilder().setId1(401).setId2(80010000))
						.addAttributeName(ByteString.copyFromUtf8("p")).addValue(value(1, 0)))
				.build();
	}

	public static ServiceRtnetCase.RTKEY.Builder caseKey(long id1, long id2) {
		return ServiceRtnetCase.RTKEY.newBuilder().setId1(id1).setId2(id2);
	}

	public static RtnetCaseResponse result() {
		return RtnetCaseResponse.newBuilder().setCaseInfo(ServiceRtnetCase.NasCaseInfo.newBuilder()
				.addCaseLoad(ServiceRtnetCase.NasLoadResult.newBuilder().setId(caseKey(418, 60000000))
						.setP(1.5f).setQ(2.5f).setIsland(2))
				.addCaseBreak(ServiceRtnetCase.NasBreakResult.newBuilder().setId(caseKey(407, 50000000))
						.setStats(1).setIsland1(3).setIsland2(4)))
				.build();
	}

	/** Stores the model, its measurements and its case result under the key. */
	public static void store(String key) throws IOException {
		client().putProtoBuf(key, model());
		client().putProtoBuf(key, meas());
		client().putProtoBuf(key, result());
	}

	/** A point of that id, named unless name is null. */
	public static ServicePointValue.PointValue point(long id1, long id2, String name) {
		ServicePointValue.PointValue.Builder point = ServicePointValue.PointValue.newBuilder()
				.setId(ServicePointValue.RTKEY.newBuilder().setId1(id1).setId2(id2));
		return name == null ? point.build() : point.setName(ByteString.copyFromUtf8(name)).build();
	}

	/** Waits up to ten seconds for the condition. */
	public static boolean await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100; i++) {
			if (condition.call()) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}
}
