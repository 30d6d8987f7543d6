package com.kedong.platform.imdg.core;

import java.util.AbstractSet;
import java.util.Iterator;

/**
 * Stand-in for the grid product's distributed set: a java.util.Set over a Hazelcast set.
 */
public class ISet<E> extends AbstractSet<E> {

	private final com.hazelcast.core.ISet<E> set;

	ISet(com.hazelcast.core.ISet<E> set) {
		this.set = set;
	}

	@Override
	public boolean add(E e) {
		return set.add(e);
	}

	@Override
	public boolean remove(Object o) {
		return set.remove(o);
	}

	@Override
	public Iterator<E> iterator() {
		return set.iterator();
	}

	@Override
	public int size() {
		return set.size();
	}
}
