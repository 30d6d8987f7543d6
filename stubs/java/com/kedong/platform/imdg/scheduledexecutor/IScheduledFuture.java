package com.kedong.platform.imdg.scheduledexecutor;

import com.hazelcast.scheduledexecutor.ScheduledTaskHandler;
import com.hazelcast.scheduledexecutor.ScheduledTaskStatistics;

/**
 * Stand-in for the grid product's scheduled task handle: a Hazelcast one.
 */
public class IScheduledFuture<V> {

	private final com.hazelcast.scheduledexecutor.IScheduledFuture<V> future;

	public IScheduledFuture(com.hazelcast.scheduledexecutor.IScheduledFuture<V> future) {
		this.future = future;
	}

	public ScheduledTaskHandler getHandler() {
		return future.getHandler();
	}

	public ScheduledTaskStatistics getStats() {
		return future.getStats();
	}

	public void dispose() {
		future.dispose();
	}
}
