/*
 * Turns one map entry holding a MessageWarpper into a serialized PointValueList with every
 * attribute of one model object, looked up under the key id1 + id2. process picks the path from
 * the type of the wrapper's builder. Grid-model and rtnet-case responses go through mapValue,
 * which walks the set protobuf fields through getData. Model-meas responses go through
 * mapPreValue, which reads the parallel name and value lists of an RTMeas. Both paths look in the
 * device model map first and then in the eq-load map, and numbers are written as their decimal
 * text.
 */
package app.model.preset.process;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.kedong.platform.imdg.map.EntryBackupProcessor;
import com.kedong.platform.imdg.map.EntryProcessor;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import message.ServiceGridModel;
import message.ServiceModelMeas;
import message.ServicePointValue;
import message.ServiceRtnetCase;

import warpper.MessageWarpper;

/**
 * 批量获取量测数据。
 * 此处所有数值类型全部作为ByteString 字符串处理。
 */
public class ModelPointValueGetAllEntryProcess implements EntryProcessor<String, Object>, Serializable {
	private static final long serialVersionUID = 3213315448930528659L;
	/**
	 * Both ids are copied into each output item's id, and their sum is the lookup key.
	 */
	long id1;
	long id2;

	public ModelPointValueGetAllEntryProcess() {
	}

	public ModelPointValueGetAllEntryProcess(long id1, long id2) {
		this.id1 = id1;
		this.id2 = id2;

	}

	@Override
	public Object process(Map.Entry<String, Object> entry) {
		if (entry.getValue() != null) {
			// The value is cast without a type check, so the entry must hold a MessageWarpper.
			MessageWarpper wrapper = (MessageWarpper) entry.getValue();
			if (wrapper != null) {
				Message.Builder response = wrapper.getBuilder();
				if (response instanceof ServiceGridModel.GridModelResponse.Builder) {
					return mapValue(wrapper);
				} else if (response instanceof ServiceModelMeas.ModelMeasResponse.Builder) {
					return mapPreValue(wrapper);
				} else if (response instanceof ServiceRtnetCase.RtnetCaseResponse.Builder) {
					return mapValue(wrapper);
				}
			}
		}
		// Null here means an empty entry or an unhandled builder type, which is distinct from the
		// bytes of an empty list.
		return null;
	}

	@Override
	public EntryBackupProcessor<String, Object> getBackupProcessor() {
		return null;
	}

	private byte[] mapValue(MessageWarpper wrapper) {
		ServicePointValue.PointValueList.Builder builder = ServicePointValue.PointValueList.newBuilder();
		// The key is a plain sum, so id1=500000 and id2=23 give key 500023.
		Message.Builder obj = wrapper.getDeviceModelMap().get(id1 + id2);
		if (obj == null) {
			obj = wrapper.getEqLoadModelMap().get(id1 + id2);
		}
		try {
			if (obj != null) {
				getData(obj, builder);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The list is serialized even when no object was found, which yields the bytes of an empty
		// list.
		return builder.build().toByteArray();
	}

	private byte[] mapPreValue(MessageWarpper wrapper) {
		ServicePointValue.PointValueList.Builder builder = ServicePointValue.PointValueList.newBuilder();
		Message.Builder base = wrapper.getDeviceModelMap().get(id1 + id2);
		if (base == null) {
			base = wrapper.getEqLoadModelMap().get(id1 + id2);
		}
		if (base != null) {
			// The cast requires the meas maps to hold RTMeas builders.
			ServiceModelMeas.RTMeas.Builder obj = (ServiceModelMeas.RTMeas.Builder) base;
			final int size = obj.getAttributeNameCount();
			for (int i = 0; i < size; i++) {
				ServicePointValue.PointValue.Builder value = builder.addValueBuilder();
				value.setName(obj.getAttributeName(i)).getIdBuilder().setId1(id1).setId2(id2); // name的string
				// Value type 1 reads the float slot, and any other type reads the int slot.
				if (obj.getValue(i).getValueType() == 1) {
					value.setValue(getByteString(obj.getValue(i).getFloatValue()));
				} else {
					value.setValue(getByteString(obj.getValue(i).getIntValue()));
				}

			}

		}
		return builder.build().toByteArray();
	}

	ByteString getByteString(Object obj) {
		// Uses String.valueOf and then the default-charset bytes, so 1.5f becomes "1.5".
		return ByteString.copyFrom(String.valueOf(obj).getBytes());
	}

	private void getData(Message.Builder obj, ServicePointValue.PointValueList.Builder valueList) throws UnsupportedEncodingException {
		// getAllFields holds only fields that are set, so unset attributes produce no item.
		obj.getAllFields().forEach((k, v) -> {
			ServicePointValue.PointValue.Builder value = valueList.addValueBuilder();
			value.setName(ByteString.copyFrom(k.getName().getBytes())).getIdBuilder().setId1(id1).setId2(id2); // name的string

			if (k.getType() == Descriptors.FieldDescriptor.Type.BYTES) {
				value.setValue((ByteString) v);
			} else if (k.getType() == Descriptors.FieldDescriptor.Type.MESSAGE) {
				// A key becomes id1 digits followed by id2 digits with no separator, so 12 and 345
				// give "12345". Other message types leave the value unset.
				if (v instanceof ServiceGridModel.RTKEY) {
					ServiceGridModel.RTKEY key = (ServiceGridModel.RTKEY) v;
					value.setValue(ByteString
							.copyFrom(new StringBuilder(String.valueOf(key.getId1())).append(String.valueOf(key.getId2()))
									.toString().getBytes()));
				} else if (v instanceof ServiceRtnetCase.RTKEY) {
					ServiceRtnetCase.RTKEY key = (ServiceRtnetCase.RTKEY) v;
					value.setValue(ByteString
							.copyFrom(new StringBuilder(String.valueOf(key.getId1())).append(String.valueOf(key.getId2()))
									.toString().getBytes()));
				}
			} else {
				// Other field types, including enums, are written as their string form.
				value.setValue(getByteString(v));
			}

		});
	}

}
