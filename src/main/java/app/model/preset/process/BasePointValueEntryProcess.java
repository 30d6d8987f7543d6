/*
 * Abstract base for map entry processors that carry a protobuf point-value list, kept as a mutable
 * builder, across the grid. Subclasses inherit the wire format: an empty placeholder string
 * followed by the list's protobuf bytes. readData and writeData must keep that order. The
 * processor reports factory id 1000 and supplies no backup processor.
 */
package app.model.preset.process;

import com.google.protobuf.ByteString;
import com.kedong.platform.imdg.map.EntryBackupProcessor;
import com.kedong.platform.imdg.map.EntryProcessor;
import com.kedong.platform.imdg.nio.ObjectDataInput;
import com.kedong.platform.imdg.nio.ObjectDataOutput;
import com.kedong.platform.imdg.nio.serialization.IdentifiedDataSerializable;

import java.io.IOException;

import message.ServicePointValue;

public abstract class BasePointValueEntryProcess
		implements EntryProcessor<String, Object>, IdentifiedDataSerializable {

	private static final long serialVersionUID = 4032763253179159385L;

	/**
	 * Set by the list constructor or by readData; writeData builds it, so it must be non-null
	 * before serialization.
	 */
	ServicePointValue.PointValueList.Builder builderList;

	public BasePointValueEntryProcess() {
	}

	public BasePointValueEntryProcess(ServicePointValue.PointValueList pointValueList) {
		builderList = pointValueList.toBuilder();
	}

	@Override
	public void readData(ObjectDataInput in) throws IOException {
		// leading placeholder string written by writeData, ignored
		in.readUTF();
		builderList = ServicePointValue.PointValueList.parseFrom(in.readByteArray()).toBuilder();
	}

	@Override
	public void writeData(ObjectDataOutput out) throws IOException {
		// The empty string exists only so readData's leading readUTF has something to consume.
		out.writeUTF("");
		out.writeByteArray(builderList.build().toByteArray());
	}

	@Override
	public int getFactoryId() {
		return 1000;
	}

	@Override
	public EntryBackupProcessor<String, Object> getBackupProcessor() {
		return null;
	}

	ByteString getByteString(Object obj){
		// Uses the platform default charset; a null argument yields the bytes of "null".
		return ByteString.copyFrom(String.valueOf(obj).getBytes());
	}

}
