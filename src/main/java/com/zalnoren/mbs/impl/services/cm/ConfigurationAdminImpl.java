/*
 * Implements a Configuration Admin service handed to one calling bundle, identified by
 * callerLocation, while every instance shares the static caches configs (by pid) and configsF
 * (lists by factory pid). Create and get calls check the invalid flag, route through
 * CMSecurityUtil privileged actions when CMActivator.SECURITY is set, and then change the caches
 * under CMActivator.configLock. Persistent configurations are written through CMActivator.storage.
 * Location association and managed-service notification run after the lock is released.
 * CMActivator.storage.ensureStorageInit is called before many cache reads, and after invalidate
 * most public methods throw IOException; the find methods and isPersistent do not check the flag.
 */
package com.zalnoren.mbs.impl.services.cm;

import com.zalnoren.mbs.services.cm.ExtConfigurationAdmin;
import com.zalnoren.util.benchmark.BenchmarkUtil;
import com.zalnoren.util.io.ExternalizableDictionary;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationAdminImpl implements ExtConfigurationAdmin {

	/**
	 * Logger.
	 * 
	 */
	private static final Logger logger = LoggerFactory.getLogger(ConfigurationAdminImpl.class);

	/**
	 * Every configuration known to the service, keyed by pid and shared by all instances; the
	 * create paths check a pid here and insert it while holding configLock, so the same pid cannot
	 * be claimed twice.
	 */
	static Hashtable<String, ConfigurationImpl> configs = new Hashtable<String, ConfigurationImpl>(10, 0.8f);

	/**
	 * Factory pid mapped to the configurations created for it; cacheConfig fills these lists, and
	 * findFactoryConfigurations hands out copies of them.
	 */
	static Hashtable<String, List<Configuration>> configsF = new Hashtable<String, List<Configuration>>(5, 0.8f);

	/**
	 * Shared bundle context used to build LDAP filters and to enumerate bundles in checkUnbound;
	 * it must be set before those paths run.
	 */
	static BundleContext context;

	/**
	 * Location of the bundle this instance serves; it is the default binding location and the
	 * caller identity in every permission check.
	 */
	private String callerLocation;

	private final BenchmarkUtil benchmark;

	/**
	 * Volatile so that an invalidate call made on another thread is seen by the next call on this
	 * instance.
	 */
	private volatile boolean invalid = false;

	/**
	 * Constructor.
	 * 
	 * @param callerLocation
	 *            The location of the module that will use this Configuration
	 *            Admin service.
	 * @param benchmark
	 *            Instance of the CM Benchmark Util.
	 */
	ConfigurationAdminImpl(String callerLocation, BenchmarkUtil benchmark) {
		this.callerLocation = callerLocation;
		this.benchmark = benchmark;
	}

	public Configuration createFactoryConfiguration(String factoryPid) throws IOException, SecurityException {
		return this.createFactoryConfiguration(factoryPid, null, callerLocation);
	}

	/**
	 * Shared path for all factory creation. A null factoryPid yields null, not an exception. Under
	 * security the privileged action CREATE_FC does the work and its result is returned
	 * directly. IOException and runtime exceptions pass through unchanged; any other exception is
	 * wrapped in an IOException that keeps it as the cause.
	 */
	private Configuration createFactoryConfiguration(String factoryPid, String pid, String location)
			throws IOException, SecurityException {

		if (invalid) {
			throw new IOException("Invalidated ConfigurationAdmin used!"); //$NON-NLS-1$
		}

		if (factoryPid == null) {
			return null;
		}

		if (CMActivator.SECURITY) {
			try {
				return (ConfigurationImpl) CMSecurityUtil.doPrivileged(PD.CREATE_FC, factoryPid, pid, location);
			} catch (IOException ioExc) {
				throw ioExc;
			} catch (Exception exc) {
				if (exc instanceof RuntimeException) {
					throw (RuntimeException) exc;
				}
				IOException ioe = new IOException(exc.toString());
				ioe.initCause(exc);
				throw ioe;
			}
		}

		return createFactoryConfiguration0(factoryPid, pid, location);
	}

	/**
	 * Puts config into the pid map, replacing any entry with the same pid. If it has a factory
	 * pid, it is also added to that pid's list; the list is created with capacity 2 on first use.
	 * A config already in the list (by equals) is only logged, not added twice. Storage is written
	 * only when store is true and the config is persistent.
	 */
	static void cacheConfig(ConfigurationImpl config, boolean store) throws IOException {

		configs.put(config.pid, config);

		if (config.fPid != null) {
			List<Configuration> fs = configsF.get(config.fPid);
			if (fs != null) {
				if (!fs.contains(config)) {
					fs.add(config);
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug(Messages.FACTORY_CONFIGURATION_LOADED_TWICE, config.fPid, config);
					}
				}
			} else {
				fs = new ArrayList<Configuration>(2);
				fs.add(config);
				configsF.put(config.fPid, fs);
			}
		}

		if (store && config.isPersistent()) {
			CMActivator.storage.storeConfiguration(config);
		}
	}

	/**
	 * Without a pid, it keeps drawing generated pids until one is not in configs; an explicit pid
	 * that is already taken throws IllegalArgumentException. A null location creates the config
	 * with state NO_BIND and binds it afterwards through CMUtil.associateLocation, outside the lock.
	 * Any other location gives state EXPLICIT_BIND.
	 */
	static ConfigurationImpl createFactoryConfiguration0(String factoryPid, String pid, String callerLocation)
			throws IOException {

		if (logger.isDebugEnabled()) {
			logger.debug(Messages.CREATE_FACTORY_CONFIG, factoryPid);
		}

		// Storage is initialised before the lock is taken, because pid generation and the store in
		// cacheConfig depend on it.
		CMActivator.storage.ensureStorageInit();

		boolean setLocation = false;

		ConfigurationImpl config = null;

		synchronized (CMActivator.configLock) {
			if (pid == null) {
				pid = CMActivator.storage.generateNextPID();
				while (configs.get(pid) != null) {
					pid = CMActivator.storage.generateNextPID();
				}
			} else if (configs.get(pid) != null) {
				throw new IllegalArgumentException(NLS.fmt(Messages.PID_ALREADY_EXISTS, pid));
			}

			if (callerLocation == null) {
				config = new ConfigurationImpl(factoryPid, pid, callerLocation, ConfigurationImpl.NO_BIND, callerLocation);
				setLocation = true;
			} else {
				config = new ConfigurationImpl(factoryPid, pid, callerLocation, ConfigurationImpl.EXPLICIT_BIND, callerLocation);
			}

			cacheConfig(config, true);
		}

		if (setLocation) {
			CMUtil.associateLocation(config, false);
		}

		return config;
	}

	/**
	 * The caller must have permission for the target location before anything is created there.
	 */
	public Configuration createFactoryConfiguration(String factoryPid, String location) throws IOException,
			SecurityException {

		if (CMActivator.SECURITY) {
			CMSecurityUtil.checkPermission(callerLocation, location);
		}

		return createFactoryConfiguration(factoryPid, null, location);
	}

	public Configuration getConfiguration(String pid, String location) throws IOException, SecurityException {

		return getConfigurationExp(pid, location, null, null);
	}

	/**
	 * Under security, the caller's permission for the requested location is checked first, then
	 * privileged action GET_C runs with the arguments packed in an array. If no security is set, or
	 * that action returns null, getConfig runs directly. When an existing config is bound
	 * elsewhere, the caller needs permission for that location too. Example: requesting "a" and
	 * getting a config bound to "b" triggers a check of callerLocation against "b".
	 */
	private Configuration getConfigurationExp(String pid, String location, Dictionary<String, Object> properties,
			boolean[] created) throws IOException, SecurityException {
		if (invalid) {
			throw new IOException("Invalidated ConfigurationAdmin used!"); //$NON-NLS-1$
		}

		if (pid == null) {
			return null;
		}

		ConfigurationImpl c = null;
		if (logger.isDebugEnabled()) {
			logger.debug(Messages.CREATE_CONFIG_PID_LOC, pid, location);
		}

		if (CMActivator.SECURITY) {
			CMSecurityUtil.checkPermission(callerLocation, location);

			try {
				c = (ConfigurationImpl) CMSecurityUtil.doPrivilegedManyArgs(PD.GET_C, new Object[] { pid, location, callerLocation, properties, created });
			} catch (IOException ioExc) {
				throw ioExc;
			} catch (Exception exc) {
				if (exc instanceof RuntimeException) {
					throw (RuntimeException) exc;
				}
				IOException ioe = new IOException(exc.toString());
				ioe.initCause(exc);
				throw ioe;
			}
		}

		if (c == null) {
			c = getConfig(pid, location, callerLocation, properties, created);
		}

		if (CMActivator.SECURITY && c != null && location != null && !location.equals(c.location)) {
			CMSecurityUtil.checkPermission(callerLocation, c.location);
		}

		return c;
	}

	/**
	 * Returns the cached config for pid, or creates and stores a new one. out[0] is set true only
	 * on creation. Properties are applied only to a newly created config, so an existing config's
	 * properties are left untouched. Managed services are notified after the lock is released, and
	 * only when properties were applied.
	 */
	static ConfigurationImpl getConfig(String pid, String location, String callerLocation,
			Dictionary<String, Object> properties, boolean[] out) throws IOException {

		CMActivator.storage.ensureStorageInit();

		boolean setLocation = false;
		boolean notifyMS = false;
		ConfigurationImpl config = null;

		synchronized (CMActivator.configLock) {
			config = configs.get(pid);

			if (config == null) {
				if (out != null) {
					out[0] = true;
				}

				if (location == null) {
					config = new ConfigurationImpl(null, pid, location, ConfigurationImpl.NO_BIND, callerLocation);
					setLocation = true;
				} else {
					config = new ConfigurationImpl(null, pid, location, ConfigurationImpl.EXPLICIT_BIND, callerLocation);
				}

				if (properties != null) {
					config.setProperties(properties);
					notifyMS = true;
				}

				cacheConfig(config, true);
			}
		}

		if (setLocation) {
			CMUtil.associateLocation(config, false);
		}

		if (notifyMS) {
			config.notifyManagedServices();
		}

		return config;
	}

	/**
	 * Binds to the caller's own location. A new config is put into configs right away but is not
	 * stored here; storing happens later in bindConfiguration through cacheConfig, either directly
	 * or via privileged action BIND_C. If an existing config is bound to another location, only a
	 * permission check is done and nothing is rebound.
	 */
	public Configuration getConfiguration(String pid) throws IOException, SecurityException {

		if (invalid) {
			throw new IOException("Invalidated ConfigurationAdmin used!"); //$NON-NLS-1$
		}

		if (pid == null) {
			return null;
		}

		if (logger.isDebugEnabled()) {
			logger.debug(Messages.CREATE_CONFIG_PID, pid);
		}

		ConfigurationImpl config = null;
		boolean newConfigCreated = false;

		// Stored configurations are loaded first, so a stored pid is found instead of replaced.
		CMActivator.storage.ensureStorageInit();

		synchronized (CMActivator.configLock) {
			config = configs.get(pid);

			if (config == null) {
				newConfigCreated = true;
				config = new ConfigurationImpl(null, pid, callerLocation, ConfigurationImpl.EXPLICIT_BIND, callerLocation);
				// Inserting while still holding the lock means concurrent calls for the same pid
				// get the same instance.
				configs.put(pid, config);
			}
		}

		if (CMActivator.SECURITY) {

			if (!newConfigCreated && config.location != null && !config.location.equals(callerLocation)) {
				CMSecurityUtil.checkPermission(callerLocation, config.location);
			} else {
				try {
					CMSecurityUtil.doPrivileged(PD.BIND_C, pid, callerLocation, config, newConfigCreated);

					if (config.location != null && !config.location.equals(callerLocation)) {
						CMSecurityUtil.checkPermission(callerLocation, config.location);
					}
				} catch (IOException ioExc) {
					throw ioExc;
				} catch (Exception exc) {
					if (exc instanceof RuntimeException) {
						throw (RuntimeException) exc;
					}
					IOException ioe = new IOException(exc.toString());
					ioe.initCause(exc);
					throw ioe;
				}
			}
		} else {
			bindConfiguration(pid, callerLocation, config, newConfigCreated);
		}

		return config;
	}

	/**
	 * A new config is cached and stored. An existing unbound config gets state EXPLICIT_BIND, is
	 * stored with flag byte 1 if persistent, and is bound to location. A config that is already
	 * bound is left unchanged.
	 */
	static void bindConfiguration(String pid, String location, ConfigurationImpl config, boolean newConfigCreated)
			throws IOException, SecurityException {

		if (newConfigCreated) {
			cacheConfig(config, true);
		} else if (config.location == null) {
			config.state = ConfigurationImpl.EXPLICIT_BIND;
			if (config.isPersistent()) {
				CMActivator.storage.storeConfiguration(config, (byte) 1);
			}
			config.setLocation(location, true);
		}
	}

	/**
	 * Returns null rather than an empty array when nothing matches. Configs without properties are
	 * skipped. Configs the caller lacks permission for are skipped silently. The benchmark timer
	 * is closed in the finally block even when createFilter throws.
	 */
	public Configuration[] listConfigurations(String filterStr) throws InvalidSyntaxException, IOException {
		if (invalid) {
			throw new IOException("Invalidated ConfigurationAdmin used!"); //$NON-NLS-1$
		}

		CMActivator.storage.ensureStorageInit();

		List<ConfigurationImpl> filtered = new ArrayList<ConfigurationImpl>(10);
		benchmark.begin("listConfigurations"); //$NON-NLS-1$

		if (logger.isDebugEnabled()) {
			logger.debug(Messages.LIST_CONFIGS, filterStr);
		}

		try {
			// A malformed filter throws InvalidSyntaxException before the lock is taken.
			Filter filter = (filterStr != null) ? context.createFilter(filterStr) : null;

			synchronized (CMActivator.configLock) {

				Enumeration<String> keys = configs.keys();
				while (keys.hasMoreElements()) {
					ConfigurationImpl config = configs.get(keys.nextElement());

					if (config.props == null) {
						continue;
					}

					try {
						/* check permission */
						CMSecurityUtil.checkPermission(callerLocation, config.location);

						try {
							if (filter == null) {
								filtered.add(config);
							} else {
								/* include the service.bundleLocation property */
								if (config.location != null) {
									config.props.put("service.bundleLocation", config.location); //$NON-NLS-1$
								}
								if (filter.match(config.props)) {
									filtered.add(config);
								}
							}

						} finally {
							/* remove the service.bundleLocation property */
							if (config.location != null && filter != null) {
								config.props.remove("service.bundleLocation"); //$NON-NLS-1$
							}
						}
					} catch (SecurityException se) {
					}
				}
			}

			if (filtered.size() == 0) {
				return null;
			}

			Configuration[] toReturn = new Configuration[filtered.size()];
			toReturn = filtered.toArray(toReturn);
			return toReturn;
		} finally {
			benchmark.end("listConfigurations"); //$NON-NLS-1$
		}
	}

	/**
	 * Clears the binding unless some bundle at the config's location is past the INSTALLED state.
	 * Example: location "x" with a RESOLVED bundle at "x" returns false and nothing changes; if
	 * the only bundle at "x" is INSTALLED, or no bundle is at "x", location becomes null, state
	 * becomes NO_BIND and the method returns true. An unbound config returns false.
	 */
	private static boolean checkUnbound(ConfigurationImpl c) {
		if (c.location == null) {
			return false;
		}

		for (Bundle b : context.getBundles()) {
			if (c.location.equals(b.getLocation())) {
				if (b.getState() != Bundle.INSTALLED) {
					return false;
				}
			}
		}

		c.location = null;
		c.state = ConfigurationImpl.NO_BIND;
		return true;
	}

	/**
	 * Rebuilds a config read from storage and caches it with store false, so it is not written
	 * back. Returns true only when checkUnbound cleared its binding; when
	 * CMActivator.checkUnboundOff is set it returns false without checking.
	 */
	public static boolean createLoadedConfiguration(String fPid, String pid, String location, int state,
			String callerLocation, ExternalizableDictionary props) {

		ConfigurationImpl config = new ConfigurationImpl(fPid, pid, location, state, callerLocation, props);

		boolean ret = !CMActivator.checkUnboundOff && checkUnbound(config);

		try {
			cacheConfig(config, false);
		} catch (IOException e) {
			// ignore
		}

		return ret;
	}

	/**
	 * From now on, the methods that check the flag throw IOException instead of working.
	 */
	void invalidate() {
		this.invalid = true;
	}

	/**
	 * A failure to initialise storage is only logged, and the lookup still runs on the cache. No
	 * invalid or permission check is made, and null is returned for an unknown pid.
	 */
	public Configuration findConfiguration(String pid) {

		try {
			CMActivator.storage.ensureStorageInit();
		} catch (IOException e1) {
			logger.error("Error initializing configuration storage", e1); //$NON-NLS-1$
		}

		synchronized (CMActivator.configLock) {
			return configs.get(pid);
		}
	}

	public List<Configuration> findFactoryConfigurations(String fPid) {

		try {
			CMActivator.storage.ensureStorageInit();
		} catch (IOException e) {
			logger.error("Error initializing configuration storage", e); //$NON-NLS-1$
		}

		synchronized (CMActivator.configLock) {

			List<Configuration> result = configsF.get(fPid);

			// A copy is returned so callers cannot change the shared list; null means the factory
			// pid has no configurations.
			return result != null ? new ArrayList<Configuration>(result) : null;
		}
	}

	/**
	 * An unknown or null pid returns silently. Under security it mirrors getConfiguration, passing
	 * Boolean.FALSE as the new-config flag. In this method every non-IO exception, runtime ones
	 * included, is wrapped in IOException.
	 */
	public void setNonPersistent(String pid) throws IOException {
		if (invalid) {
			throw new IOException("Invalidated ConfigurationAdmin used!"); //$NON-NLS-1$
		}

		if (pid == null) {
			return;
		}

		if (logger.isDebugEnabled()) {
			logger.debug(Messages.SET_NON_PERSISTENT, pid);
		}

		ConfigurationImpl config = null;

		synchronized (CMActivator.configLock) {
			config = configs.get(pid);
		}

		if (config == null) {
			return;
		}

		if (CMActivator.SECURITY) {
			if (config.location != null && !config.location.equals(callerLocation)) {
				CMSecurityUtil.checkPermission(callerLocation, config.location);
			} else {
				try {
					CMSecurityUtil.doPrivileged(PD.BIND_C, pid, callerLocation, config, Boolean.FALSE);

					if (config.location != null && !config.location.equals(callerLocation)) {
						CMSecurityUtil.checkPermission(callerLocation, config.location);
					}
				} catch (IOException ioExc) {
					throw ioExc;
				} catch (Exception exc) {
					IOException ioe = new IOException(exc.toString());
					ioe.initCause(exc);
					throw ioe;
				}
			}
		}

		// An IOException from deleting the stored copy reaches the caller, and the config stays
		// persistent.
		CMActivator.storage.deleteConfiguration(config);

		config.setPersistent(false);
	}

	/**
	 * An existing pid returns null and is only logged, not thrown. The new config has no location,
	 * has state NO_BIND, and is cached without being stored.
	 */
	public Configuration createNonPersistentConfiguration(String pid) throws IOException {
		if (invalid) {
			throw new IOException("Invalidated ConfigurationAdmin used!"); //$NON-NLS-1$
		}

		if (pid == null) {
			return null;
		}

		ConfigurationImpl ret = null;

		// Stored pids are loaded first, so a stored one counts as existing.
		CMActivator.storage.ensureStorageInit();

		synchronized (CMActivator.configLock) {
			if (configs.containsKey(pid)) {
				if (logger.isDebugEnabled()) {
					logger.debug(Messages.PID_ALREADY_EXISTS, pid);
				}
				return null;
			}

			ret = new ConfigurationImpl(null, pid, null, ConfigurationImpl.NO_BIND, null);
			ret.setPersistent(false);
			cacheConfig(ret, false);
		}

		if (logger.isDebugEnabled()) {
			logger.debug(Messages.CREATE_NONPERSISTENT_CONFIG_PID, pid);
		}

		return ret;
	}

	public Configuration createNonPersistentFactoryConfiguration(String factoryPid) throws IOException {
		return createNonPersistentFactoryConfiguration(factoryPid, null);
	}

	/**
	 * Works like listConfigurations but keeps only non-persistent configs. It has no benchmark
	 * timing, and an invalid filter throws before the lock is taken.
	 */
	public Configuration[] listNonPersistentConfigurations(String filterStr) throws InvalidSyntaxException, IOException {
		if (invalid) {
			throw new IOException("Invalidated ConfigurationAdmin used!"); //$NON-NLS-1$
		}

		CMActivator.storage.ensureStorageInit();

		List<ConfigurationImpl> filtered = new LinkedList<ConfigurationImpl>();

		if (logger.isDebugEnabled()) {
			logger.debug(Messages.LIST_NON_PERSISTENT_CONFIGS, filterStr);
		}

		Filter filter = (filterStr != null) ? context.createFilter(filterStr) : null;

		synchronized (CMActivator.configLock) {

			Enumeration<String> keys = configs.keys();
			while (keys.hasMoreElements()) {
				ConfigurationImpl config = configs.get(keys.nextElement());

				if (config.props == null) {
					continue;
				}

				try {
					/* check permission */
					CMSecurityUtil.checkPermission(callerLocation, config.location);

					try {
						if (filter == null) {
							if (!config.isPersistent()) {
								filtered.add(config);
							}
						} else {
							/* include the service.bundleLocation property */
							if (config.location != null) {
								config.props.put("service.bundleLocation", config.location); //$NON-NLS-1$
							}
							// Persistence is tested after the filter match, while the temporary
							// service.bundleLocation entry is still present.
							if (filter.match(config.props) && !config.isPersistent()) {
								filtered.add(config);
							}
						}

					} finally {
						/* remove the service.bundleLocation property */
						if (config.location != null && filter != null) {
							config.props.remove("service.bundleLocation"); //$NON-NLS-1$
						}
					}
				} catch (SecurityException se) {
				}
			}
		}

		if (filtered.size() == 0) {
			return null;
		}

		Configuration[] toReturn = new Configuration[filtered.size()];
		toReturn = filtered.toArray(toReturn);
		return toReturn;
	}

	/**
	 * Returns null for an unknown pid; this method makes no invalid check.
	 */
	public Boolean isPersistent(String pid) throws IOException {
		ConfigurationImpl config = null;

		synchronized (CMActivator.configLock) {
			config = configs.get(pid);
		}

		return (config != null) ? Boolean.valueOf(config.isPersistent()) : null;
	}

	public Configuration createFactoryConfigurationWithPid(String factoryPid, String pid) throws IOException {

		return this.createFactoryConfiguration(factoryPid, pid, callerLocation);
	}

	/**
	 * The permission for the target location is checked before the shared factory path runs.
	 */
	public Configuration createFactoryConfigurationWithPid(String factoryPid, String pid, String location)
			throws IOException {

		if (CMActivator.SECURITY) {
			CMSecurityUtil.checkPermission(callerLocation, location);
		}

		return this.createFactoryConfiguration(factoryPid, pid, location);
	}

	/**
	 * Follows the pid rules of createFactoryConfiguration0: generate until the pid is free, or
	 * throw if an explicit pid exists. The config stays unbound with state NO_BIND and is never
	 * written to storage.
	 */
	public Configuration createNonPersistentFactoryConfiguration(String factoryPid, String pid) throws IOException {

		if (invalid) {
			throw new IOException("Invalidated ConfigurationAdmin used!"); //$NON-NLS-1$
		}

		if (factoryPid == null) {
			return null;
		}

		ConfigurationImpl config = null;

		// As in createFactoryConfiguration0: stored pids are loaded before a new one is chosen.
		CMActivator.storage.ensureStorageInit();

		synchronized (CMActivator.configLock) {
			if (pid == null) {
				pid = CMActivator.storage.generateNextPID();
				while (configs.get(pid) != null) {
					pid = CMActivator.storage.generateNextPID();
				}
			} else if (configs.get(pid) != null) {
				throw new IllegalArgumentException(NLS.fmt(Messages.PID_ALREADY_EXISTS, pid));
			}

			config = new ConfigurationImpl(factoryPid, pid, null, ConfigurationImpl.NO_BIND, null);
			config.setPersistent(false);
			cacheConfig(config, false);
		}

		if (logger.isDebugEnabled()) {
			logger.debug(Messages.CREATE_NONPERSISTENT_FACTORY_CONFIG_PID, factoryPid);
		}

		return config;
	}

	/**
	 * The properties take effect only if the pid did not exist yet.
	 */
	public Configuration getAndInitializeConfiguration(String pid, String location, Dictionary<String, Object> properties)
			throws IOException {
		return getConfigurationExp(pid, location, properties, null);
	}

	/**
	 * created[0] is set when getConfig creates the config; under security the same array is passed
	 * to the privileged action.
	 */
	public boolean createAndInitializeConfiguration(String pid, String location, Dictionary<String, Object> properties)
			throws IOException {
		final boolean[] created = new boolean[1];
		getConfigurationExp(pid, location, properties, created);
		return created[0];
	}

}
