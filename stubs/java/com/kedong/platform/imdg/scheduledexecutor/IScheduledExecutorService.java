package com.kedong.platform.imdg.scheduledexecutor;

import com.kedong.platform.imdg.core.Member;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the grid product's scheduled executor: lists the tasks of a Hazelcast one.
 */
public class IScheduledExecutorService {

	private final com.hazelcast.scheduledexecutor.IScheduledExecutorService executor;

	public IScheduledExecutorService(com.hazelcast.scheduledexecutor.IScheduledExecutorService executor) {
		this.executor = executor;
	}

	public <V> Map<Member, List<IScheduledFuture<V>>> getAllScheduledFutures() {
		Map<Member, List<IScheduledFuture<V>>> all = new HashMap<>();
		executor.<V>getAllScheduledFutures().forEach((member, futures) -> {
			List<IScheduledFuture<V>> list = new ArrayList<>();
			futures.forEach(f -> list.add(new IScheduledFuture<>(f)));
			all.put(new Member(member), list);
		});
		return all;
	}
}
