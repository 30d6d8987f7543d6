package com.kedong.platform.imdg.map.listener;

/**
 * Stand-in for the grid product's map listener: a Hazelcast map listener.
 */
public interface MapListener extends com.hazelcast.map.listener.MapListener {
}
