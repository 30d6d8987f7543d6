package com.kedong.platform.imdg.core;

/**
 * Stand-in for the grid product's topic listener: a Hazelcast topic listener.
 */
public interface MessageListener<E> extends com.hazelcast.core.MessageListener<E> {
}
