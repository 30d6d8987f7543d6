/*
 * Checks whether a grid model is stored under the key. If not, it stores a one-breaker model and
 * its measurement as two separate messages, then builds and stores the container from them. It
 * then sends one ModelPointValueEntryProcess to the key's entry in the model map and one to the
 * measurement map, each asking for a single attribute. It prints the text of the first returned
 * value before shutting the client down.
 */
import app.model.preset.process.ModelPointValueEntryProcess;

import client.PlatfromClient;

import com.google.protobuf.ByteString;

import message.ServiceGridModel;
import message.ServiceGridModel.GridModelResponse;
import message.ServiceModelMeas;
import message.ServiceModelMeas.ModelMeasResponse;
import message.ServicePointValue;
import message.ServicePointValue.PointValueList;

/**
 * Stores a model with one breaker (407:50000000, point closed) under pdrscadaHZ_PModel, unless one
 * is there, then reads the breaker's name and its measured point back.
 */
public class StoreAndRead {
	public static void main(String[] args) throws Exception {
		String key = "pdrscadaHZ_PModel";
		PlatfromClient client = new PlatfromClient("127.0.0.1:5701");
		// A null read means no model is stored, so an existing model is neither replaced nor
		// extended.
		if (client.getProtoBuf(key, GridModelResponse.class) == null) {
			client.putProtoBuf(key, GridModelResponse.newBuilder().addBreakinfo(ServiceGridModel.GridModelBreaker.newBuilder()
					.setId(ServiceGridModel.RTKEY.newBuilder().setId1(407).setId2(50000000))
					.setName(ByteString.copyFromUtf8("breaker 1"))).build());
			// The same key, but this message goes to the measurement map; value type 0 is read as
			// an int, so the point is 1.
			client.putProtoBuf(key, ModelMeasResponse.newBuilder().addRtMeasinfo(ServiceModelMeas.RTMeas.newBuilder()
					.setId(ServiceModelMeas.RTKEY.newBuilder().setId1(407).setId2(50000000))
					.addAttributeName(ByteString.copyFromUtf8("point"))
					.addValue(ServiceModelMeas.RTMeasValue.newBuilder().setValueType(0).setIntValue(1))).build());
			// The container is read back from the two stored messages, so this must come after
			// both puts.
			client.putModel(key, client.getContainer(key));
		}
		for (Class<?> clz : new Class<?>[] { GridModelResponse.class, ModelMeasResponse.class }) {
			String name = clz == GridModelResponse.class ? "name" : "point";
			PointValueList request = PointValueList.newBuilder().addValue(ServicePointValue.PointValue.newBuilder()
					.setId(ServicePointValue.RTKEY.newBuilder().setId1(407).setId2(50000001))
					.setName(ByteString.copyFromUtf8(name))).build();
			// The processor runs on the entry in the map picked by the class, and get waits for
			// its result.
			PointValueList values = (PointValueList) client.getMap(clz).submitToKey(key,
					new ModelPointValueEntryProcess(request)).get();
			System.out.println(name + " = " + values.getValue(0).getValue().toStringUtf8());
		}
		client.shutdown();
	}
}
