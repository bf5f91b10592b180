/*
 * Re-posts every ConfigurationEvent to the Event Admin, as the Configuration Admin specification
 * maps them: topic org/osgi/service/cm/ConfigurationEvent/<CM_UPDATED|CM_DELETED|CM_LOCATION_CHANGED>
 * with cm.pid, cm.factoryPid (when set) and the ConfigurationAdmin reference's service, service.id,
 * service.objectClass and service.pid. The Event Admin is tracked; while none is present the
 * events are dropped. Under a SecurityManager an event is posted only if this bundle may publish
 * on its topic.
 */
package com.zalnoren.mbs.impl.services.cm.eventing;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationEvent;
import org.osgi.service.cm.ConfigurationListener;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.TopicPermission;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Events reach configurationEvent only between start and stop, since start registers this object
 * as the listener and stop withdraws it before closing the tracker.
 */
public class CMReDispatcher implements BundleActivator, ConfigurationListener {

	private static final Logger logger = LoggerFactory.getLogger(CMReDispatcher.class);

	private static final String TOPIC_PREFIX = "org/osgi/service/cm/ConfigurationEvent/";

	private BundleContext bc;

	private ServiceTracker<EventAdmin, EventAdmin> eventAdminTracker;

	private ServiceRegistration<ConfigurationListener> listenerReg;

	public void start(BundleContext context) throws Exception {
		bc = context;
		// A null customizer makes the tracker follow every registered EventAdmin; getService later
		// hands back one of them, or null while none is registered.
		eventAdminTracker = new ServiceTracker<EventAdmin, EventAdmin>(context, EventAdmin.class, null);
		eventAdminTracker.open();
		// The tracker is opened before this registration, so an event delivered right after start
		// can already find a tracked Event Admin.
		listenerReg = context.registerService(ConfigurationListener.class, this, null);
	}

	public void stop(BundleContext context) throws Exception {
		if (listenerReg != null) {
			listenerReg.unregister();
			listenerReg = null;
		}
		if (eventAdminTracker != null) {
			eventAdminTracker.close();
			eventAdminTracker = null;
		}
	}

	public void configurationEvent(ConfigurationEvent event) {
		// The field is copied to a local so that a concurrent stop, which sets it to null, cannot
		// slip in between the null check and getService.
		ServiceTracker<EventAdmin, EventAdmin> tracker = eventAdminTracker;
		EventAdmin eventAdmin = tracker != null ? tracker.getService() : null;
		if (eventAdmin == null) {
			return;
		}
		ServiceReference<?> ref = event.getReference();
		// Without the reference there are no service properties to copy, so the event is logged
		// and not posted.
		if (ref == null) {
			logger.error(Messages.NO_SERVICE_REFERENCE_FOR_CONFIG_EVENTS, event);
			return;
		}
		String topic = TOPIC_PREFIX + getTopicName(event.getType());
		// The permission check runs only when a SecurityManager is installed. If the check itself
		// throws, the event is logged and dropped rather than posted unchecked.
		if (System.getSecurityManager() != null) {
			try {
				if (!bc.getBundle().hasPermission(new TopicPermission(topic, TopicPermission.PUBLISH))) {
					return;
				}
			} catch (Exception e) {
				logger.error(Messages.ERROR_CHECKING_BUNDLE_PERMISSIONS, e);
				return;
			}
		}
		// Hashtable rejects null values, hence the guards on factoryPid and service.pid;
		// service.id and objectClass are set by the framework on every registered service.
		Dictionary<String, Object> props = new Hashtable<String, Object>();
		props.put("cm.pid", event.getPid());
		if (event.getFactoryPid() != null) {
			props.put("cm.factoryPid", event.getFactoryPid());
		}
		props.put("service", ref);
		props.put(Constants.SERVICE_ID, ref.getProperty(Constants.SERVICE_ID));
		props.put(Constants.OBJECTCLASS, ref.getProperty(Constants.OBJECTCLASS));
		Object servicePid = ref.getProperty(Constants.SERVICE_PID);
		if (servicePid != null) {
			props.put(Constants.SERVICE_PID, servicePid);
		}
		// postEvent delivers asynchronously, so this returns before any handler runs.
		eventAdmin.postEvent(new Event(topic, props));
		logger.debug(Messages.CONFIGURATIONEVENT_REDISPATCHED, topic);
	}

	/**
	 * Type CM_LOCATION_CHANGED gives the topic
	 * org/osgi/service/cm/ConfigurationEvent/CM_LOCATION_CHANGED; any type other than the two
	 * listed gives CM_UPDATED.
	 */
	private static String getTopicName(int type) {
		switch (type) {
		case ConfigurationEvent.CM_DELETED:
			return "CM_DELETED";
		case ConfigurationEvent.CM_LOCATION_CHANGED:
			return "CM_LOCATION_CHANGED";
		default:
			return "CM_UPDATED";
		}
	}
}
