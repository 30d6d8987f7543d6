package com.kedong.platform.imdg.core;

import com.kedong.platform.imdg.map.EntryProcessor;
import com.kedong.platform.imdg.map.listener.MapListener;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

/**
 * Stand-in for the grid product's distributed map: a java.util.Map over a Hazelcast map.
 */
public class IMap<K, V> extends AbstractMap<K, V> {

	private final com.hazelcast.core.IMap<K, V> map;

	IMap(com.hazelcast.core.IMap<K, V> map) {
		this.map = map;
	}

	public void set(K key, V value) {
		map.set(key, value);
	}

	@Override
	public V get(Object key) {
		return map.get(key);
	}

	@Override
	public V put(K key, V value) {
		return map.put(key, value);
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		map.putAll(m);
	}

	@Override
	public V remove(Object key) {
		return map.remove(key);
	}

	public void delete(Object key) {
		map.delete(key);
	}

	@Override
	public Set<K> keySet() {
		return map.keySet();
	}

	@Override
	public Set<Entry<K, V>> entrySet() {
		return map.entrySet();
	}

	@SuppressWarnings("unchecked")
	public Future<Object> submitToKey(K key, EntryProcessor entryProcessor) {
		return map.submitToKey(key, entryProcessor);
	}

	public String addEntryListener(MapListener listener, boolean includeValue) {
		return map.addEntryListener(listener, includeValue);
	}
}
