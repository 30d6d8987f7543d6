package com.kedong.platform.imdg.core;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IQueue;
import com.hazelcast.core.ITopic;
import com.kedong.platform.imdg.scheduledexecutor.IScheduledExecutorService;

/**
 * Stand-in for the grid product's instance: hands every call on to a Hazelcast client or member.
 */
public class KDMDGInstance {

	private final HazelcastInstance hz;

	public KDMDGInstance(HazelcastInstance hz) {
		this.hz = hz;
	}

	public <K, V> IMap<K, V> getMap(String name) {
		return new IMap<>(hz.<K, V>getMap(name));
	}

	public <E> IQueue<E> getQueue(String name) {
		return hz.getQueue(name);
	}

	public <E> ITopic<E> getTopic(String name) {
		return hz.getTopic(name);
	}

	public <E> ISet<E> getSet(String name) {
		return new ISet<>(hz.<E>getSet(name));
	}

	public IScheduledExecutorService getScheduledExecutorService(String name) {
		return new IScheduledExecutorService(hz.getScheduledExecutorService(name));
	}

	public void shutdown() {
		hz.shutdown();
	}
}
