package com.kedong.platform.imdg.map.listener;

import com.kedong.platform.imdg.core.EntryEvent;

/**
 * Stand-in for the grid product's entry-updated listener: Hazelcast's event is handed on as an
 * EntryEvent.
 */
public interface EntryUpdatedListener<K, V> extends MapListener, com.hazelcast.map.listener.EntryUpdatedListener<K, V> {

	void entryUpdated(EntryEvent<K, V> event);

	@Override
	default void entryUpdated(com.hazelcast.core.EntryEvent<K, V> event) {
		entryUpdated(new EntryEvent<>(event));
	}
}
