package com.kedong.platform.imdg.nio.serialization;

/**
 * Stand-in for the grid product's serialization factory: a Hazelcast one.
 */
public interface DataSerializableFactory extends com.hazelcast.nio.serialization.DataSerializableFactory {

	@Override
	IdentifiedDataSerializable create(int typeId);
}
