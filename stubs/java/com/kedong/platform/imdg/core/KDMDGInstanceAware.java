package com.kedong.platform.imdg.core;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceAware;

/**
 * Stand-in for the grid product's instance injection: the member hands its Hazelcast instance to
 * the task, which receives it as a KDMDGInstance.
 */
public interface KDMDGInstanceAware extends HazelcastInstanceAware {

	void setKDMDGInstance(KDMDGInstance hz);

	@Override
	default void setHazelcastInstance(HazelcastInstance hazelcastInstance) {
		setKDMDGInstance(new KDMDGInstance(hazelcastInstance));
	}
}
