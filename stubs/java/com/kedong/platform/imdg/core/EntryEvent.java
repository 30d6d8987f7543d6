package com.kedong.platform.imdg.core;

/**
 * Stand-in for the grid product's map entry event: a Hazelcast entry event.
 */
public class EntryEvent<K, V> {

	private final com.hazelcast.core.EntryEvent<K, V> event;

	public EntryEvent(com.hazelcast.core.EntryEvent<K, V> event) {
		this.event = event;
	}

	public K getKey() {
		return event.getKey();
	}
}
