package com.kedong.platform.imdg.map;

/**
 * Stand-in for the grid product's backup entry processor: a Hazelcast one.
 */
public interface EntryBackupProcessor<K, V> extends com.hazelcast.map.EntryBackupProcessor<K, V> {
}
