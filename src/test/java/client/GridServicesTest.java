/*
 * Checks topic publishing and model-map listeners, then scheduled tasks, all against the shared
 * grid from TestGrid. Listeners collect into thread-safe lists. Each check waits with
 * TestGrid.await because delivery happens on other threads.
 */
package client;

import static client.TestGrid.await;
import static client.TestGrid.meas;
import static client.TestGrid.model;
import static client.TestGrid.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hazelcast.scheduledexecutor.IScheduledExecutorService;
import com.hazelcast.scheduledexecutor.TaskUtils;
import com.kedong.platform.imdg.core.EntryEvent;
import com.kedong.platform.imdg.core.MessageListener;
import com.kedong.platform.imdg.map.listener.EntryAddedListener;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import message.ServiceGridModel.GridModelResponse;

import org.junit.BeforeClass;
import org.junit.Test;

import warpper.MessageWarpper;

public class GridServicesTest {
	static PlatfromClient client;

	@BeforeClass
	public static void start() throws Exception {
		client = TestGrid.client();
	}

	@Test
	public void topicsCarryModelsToListeners() throws Exception {
		// Listener callbacks arrive on grid threads while the test thread reads the list, hence
		// the copy-on-write list.
		List<Object> got = new CopyOnWriteArrayList<>();
		// Published messages arrive wrapped in MessageWarpper, and the listener keeps the message
		// it carries.
		MessageListener<Object> listener = message -> got.add(((MessageWarpper) message.getMessageObject()).getResponse());
		client.addTopicListener("topic11", listener);
		// This topic's name is ctx, app and n11 joined, then an underscore and the class's wire
		// name, matching what is published below.
		client.addTopicListener("ctx", "app", "n11", GridModelResponse.class, listener);
		// The same form with a free suffix, data, in place of the wire name.
		client.addTopicListener("ctx", "app", "n11", "data", listener);
		client.pulishMessage("topic11", model());
		// Publishing null delivers nothing, so only three messages are expected from four calls.
		client.pulishMessage("topic11", null);
		client.pulishMessage("ctxappn11_" + MessageWarpper.getCClassName(GridModelResponse.class), meas());
		client.pulishMessage("ctxappn11_data", result());
		assertTrue(await(() -> got.size() == 3));
		assertTrue(got.containsAll(Arrays.asList(model(), meas(), result())));

		List<Object> added = new CopyOnWriteArrayList<>();
		// The listener records the key of each entry added to the model map.
		client.addModelListener(new EntryAddedListener<String, MessageWarpper>() {
			@Override
			public void entryAdded(EntryEvent<String, MessageWarpper> event) {
				added.add(event.getKey());
			}
		});
		client.putProtoBuf("listen11", model());
		assertTrue(await(() -> added.contains("listen11")));
	}

	/**
	 * A no-op task; it is Serializable so that the executor can hold it and send it.
	 */
	static class Tick implements Runnable, Serializable {
		private static final long serialVersionUID = 1L;

		@Override
		public void run() {
		}
	}

	@Test
	public void scheduledTasksAreListedAndCancelled() throws Exception {
		// Tasks are scheduled straight on the in-process member, not through the client.
		IScheduledExecutorService executor = TestGrid.member.getScheduledExecutorService("sched15");
		executor.scheduleAtFixedRate(TaskUtils.named("task15", new Tick()), 0, 1, TimeUnit.SECONDS);
		executor.scheduleAtFixedRate(TaskUtils.named("other15", new Tick()), 0, 1, TimeUnit.SECONDS);
		client.lookScheduledExecutorService("sched15");
		assertTrue(client.getTaskList("sched15").containsAll(Arrays.asList("task15", "other15")));
		// The member runs on this host, so the task's address is 127.0.0.1.
		assertEquals("127.0.0.1", client.getTaskIp("sched15", "task15"));
		assertTrue(client.checkTaskIp("sched15", "task15", "127.0.0.1"));
		assertFalse(client.checkTaskIp("sched15", "task15", "127.0.0.2"));
		// An unknown task name gives null.
		assertNull(client.getTaskIp("sched15", "none15"));

		client.cancleScheduledExecutorServiceTask("sched15", "task15");
		assertEquals(Arrays.asList("other15"), client.getTaskList("sched15"));
		// Disposing of the last task leaves the list empty, just as cancelling removed the first.
		client.diposeTask("sched15", "other15");
		assertTrue(client.getTaskList("sched15").isEmpty());
	}
}
