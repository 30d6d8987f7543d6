package com.kedong.platform.imdg.map;

/**
 * Stand-in for the grid product's entry processor: a Hazelcast entry processor, so it runs on the
 * member that owns the key.
 */
public interface EntryProcessor<K, V> extends com.hazelcast.map.EntryProcessor<K, V> {

	@Override
	EntryBackupProcessor<K, V> getBackupProcessor();
}
