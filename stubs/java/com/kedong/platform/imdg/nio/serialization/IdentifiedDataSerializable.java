package com.kedong.platform.imdg.nio.serialization;

/**
 * Stand-in for the grid product's identified serialization: created by the factory registered
 * under getFactoryId(), as Hazelcast's is.
 */
public interface IdentifiedDataSerializable extends DataSerializable,
		com.hazelcast.nio.serialization.IdentifiedDataSerializable {
}
