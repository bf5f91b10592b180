/*
 * What the configuration admin tells others: managed services and factories, configuration
 * plugins, configuration listeners and, through the re-dispatcher, Event Admin handlers.
 */
package com.zalnoren.mbs.cm;

import java.util.Arrays;
import java.util.Dictionary;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationEvent;
import org.osgi.service.cm.ConfigurationListener;
import org.osgi.service.cm.ConfigurationPlugin;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.cm.ManagedServiceFactory;
import org.osgi.service.cm.SynchronousConfigurationListener;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class NotificationTest extends OsgiTestSupport {

	@Test
	public void managedServiceIsUpdatedAndToldOfDeletion() throws Exception {
		start();
		Recorder ms = new Recorder();
		// With no configuration for its pid, a newly registered managed service is updated with
		// null.
		bc.registerService(ManagedService.class, ms, dict(Constants.SERVICE_PID, "t.ms"));
		assertEquals("updated null", ms.next());

		Configuration config = cm().getConfiguration("t.ms");
		config.update(dict("a", "1"));
		assertEquals("updated 1", ms.next());
		config.delete();
		// Deleting the configuration reaches the managed service as an update with null.
		assertEquals("updated null", ms.next());
	}

	@Test
	public void managedServiceFactoryIsUpdatedAndToldOfDeletion() throws Exception {
		start();
		Recorder msf = new Recorder();
		bc.registerService(ManagedServiceFactory.class, msf, dict(Constants.SERVICE_PID, "t.msf"));

		Configuration config = cm().createFactoryConfiguration("t.msf");
		// The pid is generated, so it is captured to build the expected strings.
		String pid = config.getPid();
		config.update(dict("a", "1"));
		assertEquals("updated " + pid + " 1", msf.next());
		config.delete();
		assertEquals("deleted " + pid, msf.next());
	}

	@Test
	public void updatesQueuedBehindAStalledManagedServiceAreDelivered() throws Exception {
		// a callback counts as stalled after a tenth of the timeout
		System.setProperty("mbs.config.timeout", "5000");
		CountDownLatch release1 = new CountDownLatch(1);
		CountDownLatch entered2 = new CountDownLatch(1);
		CountDownLatch release2 = new CountDownLatch(1);
		try {
			start();
			// The callback blocks only for non-null properties, so the null update on registration
			// passes straight through.
			bc.registerService(ManagedService.class, p -> block(p, release1), dict(Constants.SERVICE_PID, "t.slow1"));
			bc.registerService(ManagedService.class, p -> {
				if (p != null) {
					entered2.countDown();
				}
				block(p, release2);
			}, dict(Constants.SERVICE_PID, "t.slow2"));
			Recorder fast = new Recorder();
			bc.registerService(ManagedService.class, fast, dict(Constants.SERVICE_PID, "t.fast"));
			assertEquals("updated null", fast.next());

			// The updates are queued in this order, so fast sits behind both stalled callbacks.
			for (String pid : Arrays.asList("t.slow1", "t.slow2", "t.fast")) {
				cm().getConfiguration(pid).update(dict("a", "1"));
			}
			// the first callback has stalled and the next dispatcher runs the second one
			assertTrue(entered2.await(10, TimeUnit.SECONDS));
			release1.countDown();
			// slow2 is still blocked here, so fast must be served while a stalled callback is
			// pending.
			assertEquals("updated 1", fast.next());
		} finally {
			// Both latches are released in any case so no dispatcher thread stays blocked after
			// the test.
			release1.countDown();
			release2.countDown();
			System.clearProperty("mbs.config.timeout");
		}
	}

	private static void block(Dictionary<String, ?> properties, CountDownLatch latch) {
		try {
			if (properties != null) {
				latch.await();
			}
		} catch (InterruptedException e) {
			// The interrupt flag is restored so the calling thread can still see it.
			Thread.currentThread().interrupt();
		}
	}

	@Test
	public void pluginChangesWhatTheManagedServiceReceives() throws Exception {
		start();
		bc.registerService(ConfigurationPlugin.class, new ConfigurationPlugin() {
			public void modifyConfiguration(ServiceReference<?> reference, Dictionary<String, Object> properties) {
				// The plugin changes the dictionary that is delivered; the stored value stays 1,
				// as checked below.
				properties.put("a", properties.get("a") + "+plugin");
			}
		}, dict("cm.target", new String[] {"t.plugged"}));
		cm().getConfiguration("t.plugged").update(dict("a", "1"));

		Recorder ms = new Recorder();
		bc.registerService(ManagedService.class, ms, dict(Constants.SERVICE_PID, "t.plugged"));
		assertEquals("updated 1+plugin", ms.next());
		assertEquals("1", cm().getConfiguration("t.plugged").getProperties().get("a"));
	}

	@Test
	public void listenersReceiveUpdatedAndDeleted() throws Exception {
		start();
		BlockingQueue<String> async = new LinkedBlockingQueue<String>();
		BlockingQueue<String> sync = new LinkedBlockingQueue<String>();
		bc.registerService(ConfigurationListener.class, e -> async.add(e.getType() + " " + e.getPid()), null);
		// A synchronous listener is called on the updating thread, the plain one asynchronously;
		// each queue must hold updated before deleted.
		bc.registerService(SynchronousConfigurationListener.class, e -> sync.add(e.getType() + " " + e.getPid()), null);

		Configuration config = cm().getConfiguration("t.listened");
		config.update(dict("a", "1"));
		config.delete();
		for (BlockingQueue<String> events : Arrays.asList(sync, async)) {
			assertEquals(ConfigurationEvent.CM_UPDATED + " t.listened", events.poll(10, TimeUnit.SECONDS));
			assertEquals(ConfigurationEvent.CM_DELETED + " t.listened", events.poll(10, TimeUnit.SECONDS));
		}
	}

	@Test
	public void eventAdminHandlerReceivesRedispatchedEvents() throws Exception {
		start();
		BlockingQueue<Event> events = new LinkedBlockingQueue<Event>();
		bc.registerService(EventHandler.class, events::add,
				dict(EventConstants.EVENT_TOPIC, "org/osgi/service/cm/ConfigurationEvent/*"));

		Configuration config = cm().getConfiguration("t.posted");
		config.update(dict("a", "1"));
		config.delete();
		Event updated = events.poll(10, TimeUnit.SECONDS);
		assertEquals("org/osgi/service/cm/ConfigurationEvent/CM_UPDATED", updated.getTopic());
		assertEquals("t.posted", updated.getProperty("cm.pid"));
		Event deleted = events.poll(10, TimeUnit.SECONDS);
		assertEquals("org/osgi/service/cm/ConfigurationEvent/CM_DELETED", deleted.getTopic());
		assertEquals("t.posted", deleted.getProperty("cm.pid"));
	}
}
