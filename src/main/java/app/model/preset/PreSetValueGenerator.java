package app.model.preset;

import app.model.preset.process.ModelPointValueEntryProcess;

import client.PlatfromClient;

import cn.sg.model.physical.PModelContainer;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Message;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import message.ServiceGridModel;
import message.ServiceGridModel.GridModelResponse;
import message.ServiceModelMeas.ModelMeasResponse;
import message.ServiceModelMeas.RTMeas;
import message.ServiceModelMeas.RTMeasValue;
import message.ServicePointValue.PointValue;
import message.ServicePointValue.PointValueList;
import message.ServiceRtnetCase.NasCaseInfo;
import message.ServiceRtnetCase.RtnetCaseResponse;

import warpper.MessageWarpper;

/**
 * Turns a model, its case result and its measurements into preset values: one point value for
 * each attribute that presetValueMap_conf.txt lists for the record's table (the id1 of its id), at
 * id2 plus the attribute's column.
 */
public class PreSetValueGenerator {

	static final String tpcolor = "tpcolor";

	private PlatfromClient client;

	public PreSetValueGenerator(PlatfromClient client) {
		this.client = client;
	}

	public void mapModel(GridModelResponse model, PointValueList.Builder list) {
		if (model != null) {
			mapRecords(model, model, list);
		}
	}

	public void mapResult(NasCaseInfo info, PointValueList.Builder list) {
		mapRecords(info, RtnetCaseResponse.newBuilder().setCaseInfo(info).build(), list);
	}

	/**
	 * Asks ModelPointValueEntryProcess, over a MessageWarpper of the message, for every attribute
	 * of every record of the lists; an attribute it leaves without a value is skipped.
	 */
	private void mapRecords(Message lists, GeneratedMessage message, PointValueList.Builder list) {
		PointValueList.Builder points = PointValueList.newBuilder();
		lists.getAllFields().forEach((field, records) -> {
			((List<?>) records).forEach(obj -> {
				Message id = (Message) getField((Message) obj, "id");
				long id1 = (Long) getField(id, "id1");
				long id2 = (Long) getField(id, "id2");
				PlatfromClient.getCloRecMap(id1).forEach((attribute, cloRec) -> points.addValue(client
						.generatePresetValue(id1, id2, cloRec, "").clearValue().setName(ByteString.copyFromUtf8(attribute))));
			});
		});
		MessageWarpper warpper = new MessageWarpper();
		warpper.build(MessageWarpper.getCClassName(message.getClass()), message.toByteArray());
		PointValueList values = (PointValueList) new ModelPointValueEntryProcess(points.build())
				.process(new AbstractMap.SimpleEntry<>("", warpper));
		values.getValueList().stream().filter(PointValue::hasValue).forEach(list::addValue);
	}

	/**
	 * Every measured attribute, looked up as its name followed by the suffix.
	 */
	public void mapRtu(ModelMeasResponse rtu, PointValueList.Builder list, String suffix) {
		if (rtu != null) {
			rtu.getRtMeasinfoList().forEach(meas -> {
				for (int i = 0; i < meas.getAttributeNameCount(); i++) {
					CloRec cloRec = PlatfromClient.getCloRec(meas.getId().getId1(),
							meas.getAttributeName(i).toStringUtf8() + suffix);
					if (cloRec.getClo() != 0) {
						list.addValue(client.generatePresetValue(meas.getId().getId1(), meas.getId().getId2(), cloRec,
								getValue(meas.getValue(i))));
					}
				}
			});
		}
	}

	/**
	 * One tpcolor point for each model device that has a measurement: its voltage type when any of
	 * its measured values is non-zero, else 0.
	 */
	public static void mapTopoColor(GridModelResponse model, ModelMeasResponse rtu, PointValueList.Builder list) {
		if (model == null || rtu == null) {
			return;
		}
		Map<Long, RTMeas> measMap = new HashMap<>();
		rtu.getRtMeasinfoList().forEach(meas -> measMap.put(meas.getId().getId1() + meas.getId().getId2(), meas));
		MessageWarpper warpper = new MessageWarpper();
		warpper.build(MessageWarpper.getCClassName(GridModelResponse.class), model.toByteArray());
		measMap.forEach((key, meas) -> {
			Message.Builder device = warpper.getDeviceModelMap().get(key);
			if (device == null) {
				return;
			}
			Message record = device.build();
			Integer voltage = ModelPointValueEntryProcess.getVoltage(record, warpper.getDeviceModelMap());
			ServiceGridModel.RTKEY id = (ServiceGridModel.RTKEY) getField(record, "id");
			CloRec cloRec = PlatfromClient.getCloRec(id.getId1(), tpcolor);
			if (voltage != null && cloRec.getClo() != 0) {
				boolean live = meas.getValueList().stream().anyMatch(v -> ((Number) getValue(v)).floatValue() != 0);
				list.addValue(PlatfromClient.generatePresetValue(id.getId1(), id.getId2() + cloRec.getClo(),
						cloRec.getLen(), cloRec.getType(), live ? voltage : 0));
			}
		});
	}

	public void mapTopoColor(PModelContainer container, PointValueList.Builder list) {
		list.addAllValue(mapTopoColor(container).getValueList());
	}

	public static PointValueList.Builder mapTopoColor(PModelContainer container) {
		PointValueList.Builder list = PointValueList.newBuilder();
		if (container.getGridModelResponse() != null && container.getRealMeasResponse() != null) {
			mapTopoColor(container.getGridModelResponse().build(), container.getRealMeasResponse().build(), list);
		}
		return list;
	}

	/**
	 * Value type 1 is a float, any other an int, as ModelPointValueEntryProcess reads them.
	 */
	static Object getValue(RTMeasValue value) {
		if (value.getValueType() == 1) {
			return value.getFloatValue();
		}
		return value.getIntValue();
	}

	static Object getField(Message message, String name) {
		return message.getField(message.getDescriptorForType().findFieldByName(name));
	}
}
