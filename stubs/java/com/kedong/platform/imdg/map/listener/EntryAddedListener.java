package com.kedong.platform.imdg.map.listener;

import com.kedong.platform.imdg.core.EntryEvent;

/**
 * Stand-in for the grid product's entry-added listener: Hazelcast's event is handed on as an
 * EntryEvent.
 */
public interface EntryAddedListener<K, V> extends MapListener, com.hazelcast.map.listener.EntryAddedListener<K, V> {

	void entryAdded(EntryEvent<K, V> event);

	@Override
	default void entryAdded(com.hazelcast.core.EntryEvent<K, V> event) {
		entryAdded(new EntryEvent<>(event));
	}
}
