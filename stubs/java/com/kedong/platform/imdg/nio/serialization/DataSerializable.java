package com.kedong.platform.imdg.nio.serialization;

import com.kedong.platform.imdg.nio.ObjectDataInput;
import com.kedong.platform.imdg.nio.ObjectDataOutput;

import java.io.IOException;

/**
 * Stand-in for the grid product's serialization contract: a Hazelcast DataSerializable whose
 * streams are handed on as this API's ObjectDataInput and ObjectDataOutput.
 */
public interface DataSerializable extends com.hazelcast.nio.serialization.DataSerializable {

	void writeData(ObjectDataOutput out) throws IOException;

	void readData(ObjectDataInput in) throws IOException;

	@Override
	default void writeData(com.hazelcast.nio.ObjectDataOutput out) throws IOException {
		writeData(new ObjectDataOutput(out));
	}

	@Override
	default void readData(com.hazelcast.nio.ObjectDataInput in) throws IOException {
		readData(new ObjectDataInput(in));
	}
}
