/*
 * Starts the configuration admin service. It reads tuning properties, then chooses storage: a
 * persistence manager declared in the bundle's service file, or default storage if none is found.
 * It creates the events manager and the managed-service processor, and registers itself as a
 * service factory, so each client bundle gets its own ConfigurationAdminImpl bound to that
 * bundle's location. As a synchronous bundle listener it handles uninstalled bundles by deleting
 * or unbinding their configurations and stripping property values whose classes are tracked for
 * that bundle. Most state is static and shared with other classes of the package, and configLock
 * keeps stop and uninstall handling from overlapping.
 */
package com.zalnoren.mbs.impl.services.cm;

import com.zalnoren.mbs.impl.services.cm.event.ConfigurationEventsManager;
import com.zalnoren.mbs.impl.services.cm.storage.CMCustomStorage;
import com.zalnoren.mbs.impl.services.cm.storage.CMDefaultStorage;
import com.zalnoren.mbs.impl.services.cm.util.ConfigurationStorage;
import com.zalnoren.mbs.services.cm.ExtConfigurationAdmin;
import com.zalnoren.mbs.services.cm.spi.PersistenceManager;
import com.zalnoren.util.benchmark.BenchmarkUtil;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.timer.Timer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Configuration Admin service activator.
 */
public class CMActivator implements BundleActivator, ServiceFactory<ConfigurationAdmin>, SynchronousBundleListener {
    static final Logger logger = LoggerFactory.getLogger(CMActivator.class);

    private ServiceRegistration<?> cmReg;
    private BundleContext context;
    private static final String SERVICES_FOLDER = "/META-INF/services"; // NOI18N
    private static final String UTF8 = "UTF-8";
    //persistent storage used for PIDs
    static ConfigurationStorage storage;
    /**
     * Monitor held by stop while it closes storage and clears the configuration maps, and by
     * bundleChanged while it edits configurations, so those two never interleave.
     */
    static final Object configLock = new Object();
    /**
     * Evaluated once when the class loads, so a security manager installed afterwards is not seen
     * here.
     */
    static final boolean SECURITY = System.getSecurityManager() != null;
    public static BenchmarkUtil benchmark;

    private boolean deleteOnUninstall;
    /**
     * When true, start does not create loadedEnumClasses, and uninstall handling then skips the
     * property cleanup.
     */
    static boolean disableEnumCleanup;
    static ServiceTracker<Timer, Timer> timerTracker;

    /**
     * Milliseconds; start replaces it only with a positive integer taken from mbs.config.timeout.
     */
    public static int timeout = 60000;
    static boolean checkUnboundOff = false;
    /**
     * The initial true is overwritten in start, which sets false unless the system property says
     * true.
     */
    static boolean differenceCheckOn = true;


    public void start(BundleContext bundleContext) throws Exception {
        context = bundleContext;

	    // Boolean.getBoolean is true only when the system property equals "true", ignoring case;
	    // an unset property gives false.
	    differenceCheckOn = Boolean.getBoolean("mbs.config.update.checkForDifference");
	    checkUnboundOff = Boolean.getBoolean("mbs.config.unboundCheck.disabled");
        String timeoutProp = System.getProperty("mbs.config.timeout");

        // A value such as "0", "-5" or "abc" keeps the current value; "30000" sets 30000. Because
        // the field is static, the kept value may come from an earlier start.
        if (timeoutProp != null) {
            try {
                int t = Integer.parseInt(timeoutProp);
                if (t > 0) {
                    timeout = t;
                }
            } catch (Exception e) {
                // invalid timeout value, the default one is kept
                e.printStackTrace();
            }
        }

        benchmark = new BenchmarkUtil(bundleContext);

        // This static context is shared with ConfigurationAdminImpl, and CMSecurityUtil.getSR
        // reads it as well.
        ConfigurationAdminImpl.context = bundleContext;
        if (SECURITY) {
            CMSecurityUtil.initSecurity();
        }

        // Once the tracker is open, getTimer can hand out a tracked Timer; stop closes the tracker
        // and sets it back to null.
        timerTracker = new ServiceTracker<Timer, Timer>(bundleContext, Timer.class, null);
        timerTracker.open();

        //find persistence manager
        searchForStorage();

        //create instance of event helper
        ConfigurationEventsManager.getInstance(bundleContext, SECURITY);
        ManagedServiceProcessor.createInstance();

        //check for bundle uninstalled properties
        deleteOnUninstall = PropertyUtils.getBoolean(bundleContext, "mbs.config.deleteConfigsOnUninstall");
        disableEnumCleanup = PropertyUtils.getBoolean(bundleContext, "mbs.config.disableEnumCleanup");

        if (!disableEnumCleanup) {
            // Synchronized because bundleChanged removes entries on the framework's event thread;
            // it maps a bundle id to classes looked up by key during uninstall cleanup.
            loadedEnumClasses = Collections.synchronizedMap(new HashMap<Long, Map<Class<?>, Boolean>>());
        }

        //register bundle listener for uninstalled bundles
        bundleContext.addBundleListener(this);

        //register CM service
        cmReg = bundleContext.registerService(new String[]{ConfigurationAdmin.class.getName(), ExtConfigurationAdmin.class.getName()}, this, null);
    }

    public static Timer getTimer(){
        // Reads the static into a local once, so a concurrent stop that nulls the field cannot
        // cause a null dereference between the check and the call.
        ServiceTracker<Timer, Timer> timerTracker = CMActivator.timerTracker;
        return timerTracker == null ? null : timerTracker.getService();
    }

    /**
     * Reads every META-INF/services entry named after PersistenceManager. In each entry, every
     * line that is not blank and does not start with '#' is treated as a class name, and the first
     * line that yields a PersistenceManager ends that entry. The outer loop keeps going, so a
     * valid manager from a later entry replaces an earlier one. If nothing is found, default
     * storage is used.
     */
    private void searchForStorage() {
        Bundle current = context.getBundle();
        Enumeration<URL> entries = current.findEntries(SERVICES_FOLDER, PersistenceManager.class.getName(), false);

        PersistenceManager pManager = null;

        while (entries != null && entries.hasMoreElements()) {
            URL spiEntry = entries.nextElement();

            if (spiEntry == null) {
                continue;
            }

            InputStream is = null;
            BufferedReader reader = null;

            try {
                is = spiEntry.openStream();
                reader = new BufferedReader(new InputStreamReader(is, UTF8));

                String line = null;

                while ((line = reader.readLine()) != null) {
                    line = line.trim();

                    if (line.length() != 0 && line.charAt(0) != '#') {
                        // Any failure here, such as an unknown class name, throws out of the inner
                        // loop, so the rest of that entry is skipped and a warning is logged.
                        Class<?> c = Class.forName(line);
                        Object instance = c != null ? instantiatePM(c) : null;

                        if (instance != null && instance instanceof PersistenceManager) {
                            pManager = (PersistenceManager) instance;
                            break;
                        }
                    }
                }
            } catch (Throwable ioe) {
                logger.warn(Messages.ERROR_READING_SERVICE_FILE, spiEntry, ioe);
            }finally {
                // Closing the reader also closes the wrapped stream, so the stream is closed
                // directly only when the reader was never built.
                try { if (reader != null) {reader.close(); } else if (is != null) {is.close(); } } catch (IOException ignore) {}
            }
        }

        if (pManager == null) {
            logger.info(Messages.PERSISTENCE_MANAGER_NOT_FOUND);
            storage = new CMDefaultStorage(context, benchmark);
        } else {
            logger.info(NLS.fmt("[CM] Persistent manager is set - {0}!", pManager));
            storage = new CMCustomStorage(pManager, benchmark);
        }
    }

    /**
     * Tries constructors in this order: no-argument, then this bundle's symbolic name, then the
     * BundleContext, then the Bundle. The first one that succeeds is returned. If all four fail,
     * it returns null and the caller moves on to the next line.
     */
    private Object instantiatePM(Class<?> c) {
        try {
            return c.newInstance();
        } catch (Exception ignore) {
            logger.debug(Messages.COULD_NOT_INSTANTIATE_PERSISTENCE_MANAGER, ignore);
        }

        try {
            return c.getConstructor(String.class).newInstance(context.getBundle().getSymbolicName());
        } catch (Exception ignore) {
            logger.debug(Messages.COULD_NOT_INSTANTIATE_PERSISTENCE_MANAGER, ignore);
        }

        try {
            return c.getConstructor(BundleContext.class).newInstance(context);
        } catch (Exception ignore) {
            logger.debug(Messages.COULD_NOT_INSTANTIATE_PERSISTENCE_MANAGER, ignore);
        }

        try {
            return c.getConstructor(Bundle.class).newInstance(context.getBundle());
        } catch (Exception exc) {
            logger.debug(Messages.COULD_NOT_INSTANTIATE_PERSISTENCE_MANAGER, exc);
        }

        logger.warn("Error initializing the custom PersistenceManager {}!", c.getName());
        return null;
    }

    /**
     * Unregisters the service first, so no new clients arrive, before storage is closed under the
     * lock. The benchmark and timer tracker are closed last and reset to null, so a later start
     * creates fresh ones.
     */
    public void stop(BundleContext bundleContext) throws Exception {
        if (cmReg != null) {
            cmReg.unregister();
        }

        //if someone is updating/deleting configs it should
        //wait for its completion (even if notification not finished)
        synchronized (configLock) {
            storage.close();

            //close up events manager
            ConfigurationEventsManager.dispose();
            
            ManagedServiceProcessor.dispose();

            bundleContext.removeBundleListener(this);

            cmReg = null;

            //just to be sure
            ConfigurationAdminImpl.configs.clear();
            ConfigurationAdminImpl.configsF.clear();
        }

        if (benchmark != null) {
            benchmark.close();
            benchmark = null;
        }

        if (timerTracker != null) {
            timerTracker.close();
            timerTracker = null;
        }
    }

    /**
     * acquireCMRef hands the registration's reference to the events manager. The returned instance
     * is bound to the client bundle's location, which CMSecurityUtil.checkPermission later
     * compares against configuration locations.
     */
    public ConfigurationAdmin getService(Bundle bundle, ServiceRegistration<ConfigurationAdmin> reg) {
        //ungetService will be called by framework
        //"When it has no more bundles using it.", or when CM unregisters
        ConfigurationEventsManager.getInstance().acquireCMRef(reg.getReference());
        return new ConfigurationAdminImpl(bundle.getLocation(), benchmark);
    }

    /**
     * Invalidates only instances this factory created; any other service object is left alone.
     */
    public void ungetService(Bundle bundle, ServiceRegistration<ConfigurationAdmin> reg, ConfigurationAdmin service) {
        if (service instanceof ConfigurationAdminImpl) {
            ((ConfigurationAdminImpl) service).invalidate();
        }
    }

    static Map<Long, Map<Class<?>, Boolean>> loadedEnumClasses;


    /**
     * <code>BundleListener</code> listener
     *
     * @param event the corresponding <code>BundleEvent</code> object
     */
    public final void bundleChanged(BundleEvent event) {
        // Events are ignored before the service is registered and after stop has cleared cmReg.
        if (ConfigurationAdminImpl.configs == null || cmReg == null) {
            return;
        }

        if (event.getType() != BundleEvent.UNINSTALLED) {
            //accept only uninstalled event
            return;
        }

        String location = event.getBundle().getLocation();

        if (location == null) {
            return;
        }

        //lock is need because config.setBL() may take some time and concurrently
        //configuration's mode could be changed
        synchronized (configLock) {
            ConfigurationImpl config = null;

            // The bundle's entry is removed even when no configuration uses it, so the map holds
            // no ids of uninstalled bundles.
            Map<Class<?>, Boolean> classes = loadedEnumClasses != null ? loadedEnumClasses.remove(event.getBundle().getBundleId()) : null;

            for (String pid : ConfigurationAdminImpl.configs.keySet()) {
                config = ConfigurationAdminImpl.configs.get(pid);

                boolean deleted = false;

                // This touches only configurations bound to the uninstalled bundle's location that
                // also have state IMPLICIT_BIND.
                if (location.equals(config.location) && config.state == ConfigurationImpl.IMPLICIT_BIND) {
                    // If deletion throws an IOException, deleted stays false, so the configuration
                    // still goes through the property cleanup below.
                    if (deleteOnUninstall) {
                        try {
                            config.delete();
                            deleted = true;
                        } catch (IOException ioe) {
                            logger.warn(NLS.fmt(Messages.ERR_DELETING_CONFIG, config), ioe);
                        }
                    } else {
                        //enable persistent storing
                        config.setBundleLocation0(null);
                    }
                }

                // Scans every configuration not deleted here. Keys whose value class is tracked
                // for the uninstalled bundle are collected first and removed afterwards, so the
                // dictionary is never changed during its own enumeration. The configuration is
                // then updated with the remaining properties. Any exception is logged and skips
                // only this configuration.
                if (!deleted && classes != null) {
                    try {
                        Dictionary<String, Object> props = config.getProperties();

                        if (props == null) {
                            continue;
                        }

                        Enumeration<String> keys = props.keys();
                        List<String> toRemove = null;

                        while (keys.hasMoreElements()) {
                            String key = keys.nextElement();

                            if (classes.containsKey(props.get(key).getClass())) {
                                if (toRemove == null) {
                                    toRemove = new LinkedList<String>();
                                }

                                toRemove.add(key);
                            }
                        }

                        if (toRemove != null) {
                            for (String key : toRemove) {
                                props.remove(key);
                                logger.info(NLS.fmt(Messages.REMOVING_CONFIG_PROPERTY, key, event.getBundle()));
                            }

                            config.update(props);
                        }
                    } catch (Exception e) {
                        logger.warn(NLS.fmt("Error removing the properties of uninstalled bundle {} from configuration {}.", event.getBundle(), config), e);
                    }
                }
            }
        }
    }

}
