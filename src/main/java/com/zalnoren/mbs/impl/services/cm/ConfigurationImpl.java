/*
 * Holds one Configuration Admin record and drives its lifecycle: PID, optional factory PID, bound
 * bundle location, bind state and properties. Calls that change it take CMActivator.configLock.
 * They write through CMActivator.storage when the record is persistent, and hand CMEvent objects
 * to ManagedServiceProcessor.instance for each matching service found by CMUtil.searchForService.
 * Events are queued through the shared ConfigurationEventsManager. Property values are checked
 * recursively against a whitelist of scalar types, enums, arrays and collections. Once delete0
 * sets state to DELETED, every accessor that calls assertNotDeleted throws IllegalStateException.
 */
package com.zalnoren.mbs.impl.services.cm;

import com.zalnoren.mbs.impl.services.cm.event.ConfigurationEventsManager;
import com.zalnoren.util.io.ExternalizableDictionary;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the service <code>org.osgi.service.cm.Configuration</code>.
 */
class ConfigurationImpl implements Configuration {

	private static final Logger logger = LoggerFactory.getLogger(ConfigurationImpl.class);

	/**
	 * Used as a set of the scalar classes accepted as property values: every value is TRUE and
	 * lookups use containsKey, so matching is by exact class.
	 */
	private static Map<Class<?>, Boolean> basicTypes = new HashMap<>();

	static {
		// Primitive class objects never equal the class of a boxed value; they only match the
		// component type of primitive arrays in checkArray, so an int[] is accepted without
		// scanning its elements.
		basicTypes.put(Integer.TYPE, Boolean.TRUE);
		basicTypes.put(Short.TYPE, Boolean.TRUE);
		basicTypes.put(Long.TYPE, Boolean.TRUE);
		basicTypes.put(Byte.TYPE, Boolean.TRUE);
		basicTypes.put(Character.TYPE, Boolean.TRUE);
		basicTypes.put(Float.TYPE, Boolean.TRUE);
		basicTypes.put(Double.TYPE, Boolean.TRUE);
		basicTypes.put(Boolean.TYPE, Boolean.TRUE);

		basicTypes.put(Integer.class, Boolean.TRUE);
		basicTypes.put(Short.class, Boolean.TRUE);
		basicTypes.put(Long.class, Boolean.TRUE);
		basicTypes.put(Byte.class, Boolean.TRUE);
		basicTypes.put(Character.class, Boolean.TRUE);
		basicTypes.put(Float.class, Boolean.TRUE);
		basicTypes.put(Double.class, Boolean.TRUE);
		basicTypes.put(Boolean.class, Boolean.TRUE);

		basicTypes.put(String.class, Boolean.TRUE);
	}

	/*
	 * The factory PID of the ConfigurationImpl.
	 */
	String fPid;

	/*
	 * The PID of the ConfigurationImpl.
	 */
	String pid;

	/*
	 * The location of the ConfigurationImpl.
	 */
	String location;

	/*
	 * A reference to a service whose properties are associated with the
	 * configuration
	 */
	ServiceReference<?> associatedRef = null;

	/*
	 * The properties of the ConfigurationImpl.
	 */
	ExternalizableDictionary props;

	/*
	 * The configuration was binded with a bundle.
	 */
	static final int EXPLICIT_BIND = 0;

	/*
	 * The configuration can be bound to a bundle with previously unbound
	 * configurations.
	 */
	static final int IMPLICIT_BIND = 1;

	/*
	 * The configuration was deleted.
	 */
	static final int DELETED = 2;

	/*
	 * The configuration doesn't have a bundle location and will not bind to one
	 * automically.
	 */
	static final int NO_BIND = 4;


	/*
	 * The state of the ConfigurationImpl.
	 */
	int state = EXPLICIT_BIND;

	/*
	 * It is used to reflect the number of times the ConfigurationImpl is
	 * modified.
	 */
	private long changeCount = 0;

	/*
	 * The location of the bundle that created the configuration.
	 */
	String callerLocation;

	/*
	 * The Boolean flag which demonstrates if the configuration is persistent or
	 * transient
	 */
	private boolean persistent = true;

	/**
	 * Taken from ConfigurationEventsManager.getInstance() in the constructor; every CM_UPDATED,
	 * CM_DELETED and CM_LOCATION_CHANGED event of this record is queued through it.
	 */
	private ConfigurationEventsManager eventMgr;

	/**
	 * Creates a configuration without properties.
	 * 
	 * @param fPid
	 *          factory PID of the configuration.
	 * @param pid
	 *          PID of the configuration.
	 * @param location
	 *          bundle location of the configuration.
	 * @param state
	 *          state of the configuration.
	 * @param callerLoc
	 *          location of the configuration creator.
	 */
	ConfigurationImpl(String fPid, String pid, String location, int state, String callerLoc) {
		// With null properties, getProperties returns null until setProperties or a callback
		// supplies a dictionary.
		this(fPid, pid, location, state, callerLoc, null);
	}

	/**
	 * Creates a configuration with the given properties.
	 * 
	 * @param fPid
	 *          factory PID of the configuration
	 * @param pid
	 *          PID of the configuration
	 * @param location
	 *          bundle location of the configuration
	 * @param state
	 *          state of the configuration
	 * @param callerLoc
	 *          location of the configuration creator
	 * @param props
	 *          properties associated with the ConfigurationImpl.
	 */
	ConfigurationImpl(
	    String fPid, String pid, String location, int state, String callerLoc, ExternalizableDictionary props) {
		eventMgr = ConfigurationEventsManager.getInstance();
		this.fPid = fPid;
		this.location = location;
		this.state = state;
		this.pid = pid;
		callerLocation = callerLoc;
		this.props = props;
	}

	/**
	 * Gets a copy of the properties associated with this
	 * <code>ConfigurationImpl</code> object, or <code>null</code> if there are
	 * none.
	 */
	public Dictionary<String, Object> getProperties() {
		assertNotDeleted();
		// Hands out props.clone() rather than the field, so callers are not given the stored
		// dictionary object itself.
		return (props == null) ? null : (Dictionary<String, Object>) props.clone();
	}

	/**
	 * Sets the properties on this <code>Configuration</code> object without
	 * notifying any services.
	 * 
	 * @param properties
	 *          A Dictionary object which contain the services properties.
	 * @throws java.lang.IllegalArgumentException
	 *           in case a property value is of an unsupported type.
	 */
	@SuppressWarnings("unchecked")
	void setProperties(Dictionary<String, Object> properties) {
		// A null dictionary passes checkProperties; rejection happens only when some value fails
		// checkValue.
		if (!checkProperties(properties)) {
			throw new IllegalArgumentException(Messages.PROPERTIES_CONTAIN_INCORRECT_TYPE);
		}
		// Two extra slots of capacity for the service.pid and service.factoryPid entries that
		// loadServiceProperties adds.
		props = new ExternalizableDictionary(properties.size() + 2);
		props.copyFrom(properties);
		// Overwrites any caller-supplied PID keys with this record's own; unlike
		// callBackManagedService, nothing is persisted and changeCount stays unchanged.
		loadServiceProperties(props);
	}

	/**
	 * Notifies all matching managed services of this configuration and then
	 * queues an update event.
	 */
	void notifyManagedServices() throws IOException {
		// A null old location means services that no longer match the binding receive nothing.
		updateAllManagedServices(null);
		eventMgr.addEvent(ConfigurationEvent.CM_UPDATED, fPid, pid);
	}

	/**
	 * Deletes this <code>Configuration</code> object, notifies the matching
	 * managed services and queues a delete event.
	 */
	public void delete() throws IOException {
		// With security on, deletion runs through CMSecurityUtil.doPrivileged. IOException and
		// IllegalStateException pass through unchanged, and any other exception becomes an
		// IOException carrying its toString text.
		if (CMActivator.SECURITY) {
			try {
				CMSecurityUtil.doPrivileged(PD.DEL, this);
			} catch (IOException ioExc) {
				throw ioExc;
			} catch (IllegalStateException isExc) {
				throw isExc;
			} catch (Exception exc) {
				throw new IOException(exc.toString());
			}
		} else {
			delete0();
		}

		// Reached only when deletion did not throw, so a failed or repeated delete queues no
		// CM_DELETED event.
		eventMgr.addEvent(ConfigurationEvent.CM_DELETED, fPid, pid);
	}

	void delete0() throws IOException {
		// A second delete fails here with IllegalStateException.
		assertNotDeleted();
		CMActivator.storage.ensureStorageInit();

		synchronized (CMActivator.configLock) {
			props = null;
			// The record is removed before the search below, so findBestMatchingConf cannot pick
			// the configuration being deleted as its own fallback.
			ConfigurationAdminImpl.configs.remove(pid);
			if (fPid != null) {
				List<Configuration> cfs = ConfigurationAdminImpl.configsF.get(fPid);
				if (cfs != null) {
					// List.remove relies on equals, which compares PIDs only.
					cfs.remove(this);
				}
			}
			// One-element array used as an out-parameter filled by searchForService; -1 is its
			// value before the call.
			int[] tPidInd = {-1};
			ServiceReference<?>[] sRef = CMUtil.searchForService(this, tPidInd);
			if (sRef != null) {
				for (int i = 0; i < sRef.length; i++) {
					Bundle b = sRef[i].getBundle();
					if (b != null && CMUtil.checkLocation(this, null, b)) {
						// For a non-factory PID containing '|', at a reference index at or above
						// tPidInd[0], the text before the first '|' is the base handed to
						// findBestMatchingConf. For example, the PID "com.acme|x.y" searches from
						// "com.acme".
						String tPid = ((fPid != null) ? fPid : pid);
						// a targeted PID falls back to the best remaining match for the bundle
						ConfigurationImpl config = 
								((fPid == null) && (i >= tPidInd[0]) && (tPid.indexOf('|') >= 0))
										? findBestMatchingConf(tPid.substring(0, (tPid.indexOf('|') < 0)?tPid.length(): tPid.indexOf('|')), b)
										: null;
						ManagedServiceProcessor msp = ManagedServiceProcessor.instance;
						if (msp != null) {
							// Sends byte 0 with the fallback's properties when a fallback exists,
							// otherwise byte 1 with no properties.
							msp.processCMEvent(new CMEvent(
									this, 
									(config != null) ? config.props : null, 
									(config != null) ? (byte) 0 : (byte) 1, 
									sRef[i]
							));
						}
					}
				}
			}

			// State becomes DELETED only after each matching service has been handed its event,
			// still inside configLock.
			state = DELETED;
			if (CMActivator.storage != null) {
				CMActivator.storage.deleteConfiguration(this);
			}
		}
	}

	private ConfigurationImpl findBestMatchingConf(String pid, Bundle b) {
		// Builds pid|symbolicName|version|location, then shortens it one '|' segment at a time
		// from the end and returns the first key found in ConfigurationAdminImpl.configs. Example:
		// base "com.acme" for bundle "x.y" 1.0.0 at "loc" tries "com.acme|x.y|1.0.0|loc",
		// "com.acme|x.y|1.0.0", "com.acme|x.y", then "com.acme". It returns null when the last
		// lookup also misses.
		String tPid = new StringBuffer(pid).append('|').append(b.getSymbolicName()).append('|').append(b.getVersion().toString())
				.append('|').append(b.getLocation()).toString();
		ConfigurationImpl config = null;
		// Locks the configs map itself, not configLock, for these lookups.
		synchronized (ConfigurationAdminImpl.configs) {
			for (; tPid.length() > 0; tPid = tPid.substring(0, tPid.lastIndexOf('|'))) {
				config = ConfigurationAdminImpl.configs.get(tPid);
				if (config != null) {
					break;
				}
				// Stops once no '|' is left, since lastIndexOf would give -1 and the substring
				// step would throw.
				if (tPid.lastIndexOf('|') < 0) {
					return null;
				}
			}
		}
		return config;
	}

	/**
	 * Sets the location to which this <code>Configuration</code>
	 * binded.
	 * 
	 * @param updateManagedServices
	 *          if true the specified services should be notified for the bundle
	 *          location change.
	 */
	void setLocation(String location, boolean updateManagedServices) throws IOException {
		// Null-safe equality test; an unchanged location writes nothing and notifies nobody.
		if (((location == null) && (this.location == null)) || ((location != null) && location.equals(this.location))) {
			return;
		}
		String oldLocation = this.location;
		this.location = location;

		if (persistent) {
			// Persisted with code 2 before services are told, and only for persistent records.
			CMActivator.storage.storeConfiguration(this, (byte) 2);
		}
		if (updateManagedServices) {
			// The old location lets updateAllManagedServices reach services whose bundles matched
			// the previous binding.
			updateAllManagedServices(oldLocation);
		}
	}

	/**
	 * Associates this <code>Configuration</code> to a bundle location.
	 * 
	 * @param bundleLocation
	 *          the location of the caller bundle
	 * @param newLocation
	 *          the new location to be assigned to the Configuration. If set to
	 *          <code>NULL</code> the Configuration will not bind automatically to
	 *          a location.
	 * @throws SecurityException
	 *           - if security is on and the caller lacks the needed permission
	 */
	private void setBundleLocation(String bundleLocation, String newLocation) {
		assertNotDeleted();

		if (CMActivator.SECURITY) {
			// Checks the caller against the new location, and also against the current one when
			// the two differ. A SecurityException from either check propagates, while failures
			// inside the privileged call are only logged.
			CMSecurityUtil.checkPermission(bundleLocation, newLocation);
			if (bundleLocation != null && !bundleLocation.equals(location)) {
				// need to check old one too
				CMSecurityUtil.checkPermission(bundleLocation, location);
			}

			try {
				CMSecurityUtil.doPrivileged(PD.SET_BL, this, newLocation);
			} catch (Exception e) {
				logger.error(Messages.IOEXCEPTION_SETTING_BUNDLE_LOCATION, e);
			}
		} else {
			setBundleLocation0(newLocation);
		}
	}

	/**
	 * Applies the change under configLock and queues CM_LOCATION_CHANGED unless it returns early
	 * or throws. In every case the finally block stores the record again with code 3 when
	 * persistent, and exceptions are logged rather than thrown.
	 */
	void setBundleLocation0(String newLocation) {
		try {
			synchronized (CMActivator.configLock) {
				String oldLocation = this.location;
				if (newLocation == null) {
					// Already in NO_BIND: nothing changes, though the finally block still stores.
					if (state == NO_BIND) {
						return;
					}
					state = NO_BIND;
					location = null;
					if (persistent) {
						CMActivator.storage.storeConfiguration(this, (byte) 3);
					}
					// associateLocation may set location again, which is why the next test reads
					// location after it was set to null.
					CMUtil.associateLocation(this, true);

					// Sends a clone of the current properties to the previously associated
					// reference only when a new, different location was just associated.
					if (props != null && location != null && !location.equals(oldLocation)) {
						ManagedServiceProcessor msp = ManagedServiceProcessor.instance;
						if (msp != null) {
							msp.processCMEvent(new CMEvent(
									this, 
									(ExternalizableDictionary) props.clone(), 
									(byte) 0, 
									associatedRef
							));
						}
					}
					// The reference is dropped before every matching service is re-evaluated
					// against the old location.
					associatedRef = null;
					updateAllManagedServices(oldLocation);
				} else if (state != EXPLICIT_BIND) {
					// From any state other than EXPLICIT_BIND, a non-null location makes the
					// binding explicit, stores it with code 1, then calls setLocation.
					state = EXPLICIT_BIND;
					if (persistent) {
						CMActivator.storage.storeConfiguration(this, (byte) 1);
					}
					setLocation(newLocation, true);
				} else {
					// An explicit binding to the same location returns without queuing an event.
					if ((newLocation == null && location == null) || (newLocation != null && newLocation.equals(location))) {
						return;
					}
					setLocation(newLocation, true);
				}
			}

			eventMgr.addEvent(ConfigurationEvent.CM_LOCATION_CHANGED, fPid, pid);
		} catch (Exception e) {
			logger.error(Messages.IOEXCEPTION_SETTING_BUNDLE_LOCATION, e);
		} finally {
			try {
				if (persistent) {
					CMActivator.storage.storeConfiguration(this, (byte) 3);
				}
			} catch (IOException exc) {
				logger.error(Messages.ERROR_STORING_CONFIGURATION, this, exc);
			}
		}
	}

	/**
	 * Callback method after properties associated with a Configuration have
	 * changed. Stores the new properties, updates the change counter and performs
	 * callback to the associated ManagedServices (if needed).
	 * 
	 * @param sRef
	 *          service reference of the ManagedService to be updated. If
	 *          provided only the ManagedService with this reference is updated,
	 *          otherwise all matching ManagedServices are.
	 * @param newProperties
	 *          properties to be assigned to the Configuration.
	 */
	void callBackManagedService(ServiceReference<?> sRef, Dictionary<String, ?> newProperties) throws IOException {
		synchronized (CMActivator.configLock) {
			// Null new properties keep the current dictionary and only re-notify; this is how
			// update() resends existing properties.
			if (newProperties != null) {
				if (props == null) {
					props = new ExternalizableDictionary(newProperties.size() + 2);
				} else {
					// Reuses the existing dictionary, clearing it so that keys absent from
					// newProperties disappear.
					props.clear();
				}
				props.copyFrom(newProperties);
				loadServiceProperties(props);
				if (persistent) {
					CMActivator.storage.storeConfiguration(this, (byte) 4);
				}
				// Counts only real property replacements, so update() without arguments leaves
				// getChangeCount unchanged.
				changeCount++;
			}

			// A null reference updates every matching service; otherwise only the given service
			// receives a clone of the current properties with byte 0.
			if (sRef == null) {
				updateAllManagedServices(null);
			} else {
				ManagedServiceProcessor msp = ManagedServiceProcessor.instance;
				if (msp != null) {
					msp.processCMEvent(new CMEvent(
							this, 
							(props != null) ? (ExternalizableDictionary) props.clone() : null, 
							(byte) 0, 
							sRef
							));
				}
			}
		}
	}

	/**
	 * Updates all services for which this configuration should be callBacked.
	 * 
	 * @param oldLocation
	 *          bundle location of the Configuration before the processing.
	 */
	private void updateAllManagedServices(String oldLocation) throws IOException {
		ManagedServiceProcessor msp = ManagedServiceProcessor.instance;
		// Without a running processor, nothing is searched or sent.
		if (msp == null) {
			return;
		}
		ServiceReference<?>[] sRefs = CMUtil.searchForService(this, null);
		if (sRefs != null) {
			for (int i = 0; i < sRefs.length; i++) {
				Bundle b = sRefs[i].getBundle();
				if (b != null) {
					// A service gets no properties here when this is a factory record without
					// properties, or when its bundle does not match the current binding. It is
					// then told only if its bundle matched oldLocation, getting null properties
					// with byte 1 for factory records and byte 0 otherwise.
					if (((fPid != null && props == null) || !CMUtil.checkLocation(this, null, b))) {
						if (oldLocation != null && CMUtil.checkLocation(null, oldLocation, b)) {
							msp.processCMEvent(new CMEvent(
									this, 
									null, 
									(fPid != null)
											? (byte) 1 
											: (byte) 0, 
									sRefs[i]
							));
						}
					} else {
						// The bundle matches and properties apply, so a clone is sent with byte 0;
						// for a non-factory record props may still be null.
						msp.processCMEvent(new CMEvent(
								this, 
								(props != null) ? (ExternalizableDictionary) props.clone() : null, 
								(byte) 0, 
								sRefs[i]
						));
					}
				}
			}
		}
	}

	/**
	 * This method loads factory and normal PID's as service properties each being
	 * associated with a corresponding property
	 */
	private void loadServiceProperties(ExternalizableDictionary d) {
		if (d == null)
			return;
		// The service PID is always this record's pid, overwriting any supplied value; the factory
		// PID is added only for factory records.
		d.put(Constants.SERVICE_PID, pid);
		if (fPid != null) {
			d.put(ConfigurationAdmin.SERVICE_FACTORYPID, fPid);
		}
	}

	private void assertNotDeleted() {
		if (state == DELETED) {
			// The message shows the pid, followed by "/" and the factory PID for factory records.
			throw new IllegalStateException(
					NLS.fmt(Messages.ERR_CONFIG_DELETED, pid, (fPid != null) ? ('/' + fPid) : "")); 
		}
	}

	private String getBundleLocation(String bundleLocation) throws SecurityException {
		assertNotDeleted();
		// Checks the given location's permission against the current binding before returning it.
		CMSecurityUtil.checkPermission(bundleLocation, location);
		return location;
	}

	/**
	 * Calls back the corresponding managed services with the current properties
	 * of this configuration.
	 */
	public void update() throws IOException {
		assertNotDeleted();
		// Null reference and null properties: no replacement, no change-count increment and no
		// event, only a re-notification of all matching services.
		callBackManagedService(null, null);
	}

	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if ((o == null) || !(o instanceof ConfigurationImpl)) {
			return false;
		}
		// Identity by PID alone; factory PID, location and properties are ignored, consistent with
		// hashCode.
		return ((ConfigurationImpl) o).pid.equals(pid);
	}

	public int hashCode() {
		return pid.hashCode();
	}

	/**
	 * Updates the properties associated with this <code>Configuration</code>
	 * object, calls back the corresponding managed services and queues an update
	 * event. If the difference check is on and nothing changed, nothing is done.
	 * 
	 * @param properties
	 *          A Dictionary object which contain the services properties, or
	 *          null.
	 * @throws java.lang.IllegalArgumentException
	 *           in case a property value is of an unsupported type.
	 */
	public void update(Dictionary<String, ?> properties) throws IOException {
		assertNotDeleted();

		// With difference checking on, unchanged properties return before validation, callbacks or
		// event.
		if (CMActivator.differenceCheckOn && !isDifferent(properties)) {
			return;
		}
		// Null properties pass this check; callBackManagedService then keeps the current
		// dictionary and re-notifies, yet CM_UPDATED is still queued.
		if (!checkProperties(properties)) {
			throw new IllegalArgumentException(Messages.PROPERTIES_CONTAIN_INCORRECT_TYPE);
		}
		callBackManagedService(null, properties);
		eventMgr.addEvent(ConfigurationEvent.CM_UPDATED, fPid, pid);
	}

	/**
	 * Checks every property from the new dictionary for its existence in the
	 * properties field of the configuration. If the values for the same key in
	 * both properties are unequal true will be returned.If there is any new key
	 * which is not in the old properties - true will be returned.
	 * 
	 * @param properties
	 *          New properties for which the comparizon will be done. If they are
	 *          equal to the old one no event will be provoked.
	 * 
	 * @return true if the new properties differ from the current ones
	 */
	private boolean isDifferent(Dictionary<String, ?> properties) {
		// Local copy, so the null tests and comparisons all read one dictionary even if the field
		// is reassigned.
		ExternalizableDictionary props = this.props;
		if (properties == null) {
			return props != null;
		} else if (props == null) {
			return true;
		}
		// Stored properties include the PID keys added by loadServiceProperties. For example,
		// stored {a=1, service.pid=p} against new {a=1} differs in size (2 vs 1) and reports a
		// change.
		if (properties.size() != props.size()) {
			return true;
		}
		for (Enumeration<String> keys = properties.keys(); keys.hasMoreElements();) {
			String aKey = keys.nextElement();
			Object newValue = properties.get(aKey);
			Object oldValue = props.get(aKey);
			// Iterates the new dictionary's keys. When sizes are equal, a key missing from the
			// stored side yields a null oldValue and counts as different.
			if (!newValue.equals(oldValue)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Gets the factory PID for this <code>Configuration</code> object.
	 * 
	 * @return The factory PID for this <code>Configuration</code> object or
	 *         <code>null</code> if it is not a factory configuration.
	 * 
	 * @exception IllegalStateException
	 *              if this <code>Configuration</code> object has been deleted.
	 */
	public String getFactoryPid() {
		assertNotDeleted();
		return fPid;
	}

	/**
	 * Gets the PID for this <code>Configuration</code> object.
	 * 
	 * @exception IllegalStateException
	 *              if this <code>Configuration</code> object has been deleted.
	 */
	public String getPid() {
		assertNotDeleted();
		return pid;
	}

	/**
	 * Acceptable types are - objects of basic type and arrays/collections of those
	 * objects.
	 */
	private boolean checkArray(Class<?> c, Object arr) {
		// An array whose component type is basic, such as int[] or String[], is accepted without
		// inspecting its elements. Other arrays, e.g. Object[]{1, "a"}, are checked element by
		// element, recursing into nested arrays and collections; an empty one passes.
		if (basicTypes.containsKey(c.getComponentType()))
			return true;
		int length = Array.getLength(arr);
		for (int i = 0; i < length; i++) {
			if (!checkValue(Array.get(arr, i)))
				return false;
		}
		return true;
	}

	private boolean checkProperties(Dictionary<String, ?> props) {
		if (props == null)
			return true;
		// Only values are validated; keys are never inspected.
		for (Enumeration<?> e = props.elements(); e.hasMoreElements();) {
			Object value = e.nextElement();
			if (!checkValue(value))
				return false;
		}
		return true;
	}

	/**
	 * Checks the given <code>value</code> to see if it is valid as a Configuration
	 * property value
	 */
	private boolean checkValue(Object value) {
		// Null values are accepted.
		if (value == null)
			return true;

		Class<?> c = value.getClass();
		// Tried in order: exact basic class, enum, array, collection. Any other class, for example
		// java.util.Date, is rejected.
		return basicTypes.containsKey(c)
			|| checkEnum(c)
			|| (c.isArray() && checkArray(c, value))
			|| ((value instanceof Collection) && checkCollection((Collection<?>) value));
	}

	private boolean checkEnum(Class<?> c) {
		try {
			boolean isEnum = c.isEnum();
			// With cleanup disabled, enum status is returned without recording the class.
			if (CMActivator.disableEnumCleanup) {
				return isEnum;
			}
			if (isEnum) {
				// remember enum classes per bundle so they can be cleaned up later
				Bundle bundle = FrameworkUtil.getBundle(c);
				// The class is recorded per bundle id in CMActivator.loadedEnumClasses only when a
				// still-installed bundle loaded it; enums without such a bundle are still
				// accepted.
				if (bundle != null && bundle.getState() != Bundle.UNINSTALLED) {
					Map<Class<?>, Boolean> classes = CMActivator.loadedEnumClasses.get(bundle.getBundleId());
					if (classes == null) {
						classes = new HashMap<>(4);
						CMActivator.loadedEnumClasses.put(bundle.getBundleId(), classes);
					}
					classes.put(c, Boolean.TRUE);
				}
			}
			return isEnum;
		} catch (Throwable e) {
			// Any failure, including a Throwable from the bundle lookup, rejects the value.
			return false;
		}
	}

	private boolean checkCollection(Collection<?> value) {
		for (Iterator<?> it = value.iterator(); it.hasNext();) {
			// Every element must itself pass checkValue; an empty collection passes.
			if (!checkValue(it.next())) {
				return false;
			}
		}
		return true;
	}

	public String toString() {
		// State is printed as its number, and properties are printed from a clone.
		return NLS.fmt(Messages.TO_STRING_MESSAGE, 
				new Object[] {
				pid, 
				fPid, 
				location, 
				Integer.toString(state), 
				(props == null) ? null : (Dictionary<String, Object>) props.clone()
				}
		);
	}

	/**
	 * Returns the number of times the properties of this <code>Configuration</code>
	 * object have been changed.
	 * 
	 * @return The change count of this Configuration or zero if this Configuration
	 *         has not been updated yet.
	 * 
	 * @exception IllegalStateException
	 *              if this <code>Configuration</code> object has been deleted.
	 */
	public long getChangeCount() {
		assertNotDeleted();
		// Counts only replacements made through callBackManagedService with non-null properties.
		return changeCount;
	}

	/**
	 * Associates this <code>Configuration</code> to a bundle location, checking
	 * the permissions of the creator's location.
	 * 
	 * @param location
	 *          The location string of the bundle to which this Configuration
	 *          object must be bound or null to create an unbound Configuration.
	 * @exception SecurityException
	 *              if security is on and the caller lacks the needed permission.
	 * @exception IllegalStateException
	 *              if this <code>Configuration</code> object has been deleted.
	 */
	public void setBundleLocation(String location) {
		// Permission checks use callerLocation, the creator's location given to the constructor,
		// not the location of whoever calls now.
		setBundleLocation(callerLocation, location);
	}

	/**
	 * Returns the location of the bundle to which this <code>Configuration</code>
	 * object is bound, or null if it is not bound.
	 * 
	 * @return Bundle location binding or null, if it has not been bound yet.
	 * @exception SecurityException
	 *              if the caller lacks the needed permission.
	 * @exception IllegalStateException
	 *              if this <code>Configuration</code> object has been deleted.
	 */
	public String getBundleLocation() {
		return getBundleLocation(callerLocation);
	}

	public boolean isPersistent() {
		return this.persistent;
	}

	public void setPersistent(boolean persistent) {
		// When false, the storeConfiguration calls in setLocation, setBundleLocation0 and
		// callBackManagedService are skipped, while delete0 still asks storage to delete.
		this.persistent = persistent;
	}
}
