/*
 * Fills in values for a caller-supplied PointValueList, held as builderList, from one map entry
 * and returns the serialized list. For a MessageWarpper, the builder type picks mapValue for
 * grid-model and rtnet-case responses or mapPreValue for model-meas responses. For
 * AddtionModelData, values are looked up in its nested map by id1 and then id2. Each item's model
 * key is id1 plus id2 with id2's last four decimal digits removed. Items with no match keep their
 * incoming value.
 */
package app.model.preset.process;

import app.model.data.AddtionModelData;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Optional;

import message.ServiceGridModel;
import message.ServiceModelMeas;
import message.ServicePointValue;
import message.ServiceRtnetCase;

import warpper.MessageWarpper;

/**
 * 获取量测数据。
 * 此处所有数值类型全部作为ByteString 字符串处理。
 */
public class ModelPointValueGetEntryProcess extends BasePointValueEntryProcess {
	private static final long serialVersionUID = -7692640881813842406L;

	public ModelPointValueGetEntryProcess() {

	}

	/**
	 * The list is passed to the base class, and process reads it back through builderList and
	 * updates its items in place.
	 */
	public ModelPointValueGetEntryProcess(ServicePointValue.PointValueList pointValueList) {
		super(pointValueList);
	}

	@Override
	public Object process(Map.Entry<String, Object> entry) {
		if (entry.getValue() != null) {
			if (entry.getValue() instanceof MessageWarpper) {
				MessageWarpper warpper = (MessageWarpper) entry.getValue();
				if (warpper != null) {
					Message.Builder response = warpper.getBuilder();
					if (response instanceof ServiceGridModel.GridModelResponse.Builder) {
						mapValue(warpper);
					} else if (response instanceof ServiceModelMeas.ModelMeasResponse.Builder) {
						mapPreValue(warpper);
					} else if (response instanceof ServiceRtnetCase.RtnetCaseResponse.Builder) {
						mapValue(warpper);
					}
				}
			} else if (entry.getValue() instanceof AddtionModelData) {
				AddtionModelData data = (AddtionModelData) entry.getValue();
				getData(data);
			}
		}
		// The list is returned for every entry, including null or unrecognized values.
		return builderList.build().toByteArray();
	}

	private void getData(AddtionModelData data) {
		builderList.getValueBuilderList().forEach(value -> {
			if (data.getDataValue() != null) {
				// id1 is narrowed to int to key the outer map, so values outside the int range
				// wrap around.
				int id1 = (int) value.getId().getId1();
				if (data.getDataValue().get(id1) != null) {
					ByteString v = data.getDataValue().get(id1).get(value.getId().getId2());
					if (v != null) {
						value.setValue(v);
					}
				}
			}
		});
	}

	/**
	 * These are the existence flags that mapValue writes for items with an empty name.
	 */
	final static ByteString one = ByteString.copyFrom("1".getBytes());
	final static ByteString zero = ByteString.copyFrom("0".getBytes());

	private void mapValue(MessageWarpper warpper) {
		builderList.getValueBuilderList().forEach(value -> {
			if (!value.getName().isEmpty()) {
				// For example, id1=1000000 and id2=20012345 give clo_id=2345 and id=21010000.
				long clo_id = value.getId().getId2() % 10000;
				long id = value.getId().getId1() + value.getId().getId2() - clo_id;
				Message.Builder obj = warpper.getDeviceModelMap().get(id);
				if (obj == null) {
					obj = warpper.getEqLoadModelMap().get(id);
				}
				try {
					getData(obj, value);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else {
				// An empty name makes this an existence check: "1" if the device map holds the
				// key, else "0". The eq-load map is not consulted here.
				long clo_id = value.getId().getId2() % 10000;
				long id = value.getId().getId1() + value.getId().getId2() - clo_id;
				Message.Builder obj = warpper.getDeviceModelMap().get(id);
				if (obj != null) {
					value.setValue(one);
				} else {
					value.setValue(zero);
				}
			}
		});
	}

	private void mapPreValue(MessageWarpper warpper) {
		builderList.getValueBuilderList().forEach(value -> {
			if (value.getName() != null) {
				long clo_id = value.getId().getId2() % 10000;
				long id = value.getId().getId1() + value.getId().getId2() - clo_id;
				Message.Builder base = warpper.getDeviceModelMap().get(id);
				if (base == null) {
					base = warpper.getEqLoadModelMap().get(id);
				}
				if (base != null) {
					ServiceModelMeas.RTMeas.Builder obj = (ServiceModelMeas.RTMeas.Builder) base;
					final int size = obj.getAttributeNameCount();
					for (int i = 0; i < size; i++) {
						// Names are compared as raw bytes, and the break keeps the first matching
						// attribute.
						if (value.getName().equals(obj.getAttributeName(i))) {
							if (obj.getValue(i).getValueType() == 1) {
								value.setValue(getByteString(obj.getValue(i).getFloatValue()));
								break;
							} else {
								value.setValue(getByteString(obj.getValue(i).getIntValue()));
								break;
							}
						}
					}
				}
			}
		});
	}

	private void getData(Message.Builder obj, ServicePointValue.PointValue.Builder value) throws UnsupportedEncodingException {
		if (obj != null) {
			// The name is decoded as GBK to compare with descriptor field names. An encoding
			// failure is caught and printed in mapValue.
			String attributeName = value.getName().toString("gbk");
			// Only set fields are scanned, so an unset field leaves the value unchanged.
			Optional<Map.Entry<Descriptors.FieldDescriptor, Object>> option = obj.getAllFields().entrySet().stream().filter(entry -> {
				return entry.getKey().getName().equals(attributeName);
			}).findAny();
			if (option.isPresent()) {
				Map.Entry<Descriptors.FieldDescriptor, Object> fieldEntry = option.get();
				if (fieldEntry.getKey().getType() == Descriptors.FieldDescriptor.Type.BYTES) {
					value.setValue((ByteString) fieldEntry.getValue());
				} else {
					// Non-bytes fields, including messages, are stored as their string form.
					value.setValue(getByteString(fieldEntry.getValue()));
				}
			}
		}
	}

	@Override
	public int getId() {
		return 105;
	}
}
