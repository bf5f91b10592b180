/*
 * Finds the managed services or managed service factories that should receive a configuration,
 * checks whether a bundle's location may receive a configuration, and binds a configuration to a
 * matching bundle. associateLocation passes each reference from searchForService to checkLocation,
 * and searchForService uses isBestMatch to keep each ManagedService on its most specific
 * configuration. These methods share static state: ConfigurationAdminImpl.context and configs, and
 * CMActivator.SECURITY and storage. When SECURITY is set, service lookups and bundle locations go
 * through CMSecurityUtil. The public getters cast their argument to ConfigurationImpl, so any
 * other Configuration implementation causes a ClassCastException.
 */
package com.zalnoren.mbs.impl.services.cm;

import com.zalnoren.util.io.ExternalizableDictionary;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationPermission;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.cm.ManagedServiceFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class. Contains static methods, which are used by different implementation classes.
 */
public class CMUtil {
    private static final Logger logger = LoggerFactory.getLogger(CMUtil.class);

    /**
     * Searches for a managed service or a managed service factory, which have a service.pid property, equal to the
     * PID of this configuration or to the factory PID of this configuration.
     *
     * @param config The given configuration. Used to determine the PID and the factory PID.
     * @param out    If out is not <code>null</code>, the first element of the array will be set to the number of
     *               services found with the targeted PID/factory PID.
     * @return an array, containing the service references of all managed services/managed service factories with PID,
     * equal to the configuration's or its factory PID. Returns <code>null</code> if no matching registered services are
     * found.
     */
    static ServiceReference<?>[] searchForService(ConfigurationImpl config, int[] out) {
        ServiceReference<?>[] sRefs = null;
        try {
            int index = 0;
            ServiceReference<?>[] sRefs2 = null;
            List<ServiceReference<?>> serviceRefs = null;
            String clazz;
            String tPid;
            // Get the class and pid by which a search will be performed
            boolean isFactory = config.fPid != null;
            if (!isFactory) { //this is not a factory config.
                clazz = ManagedService.class.getName();
                tPid = config.pid;
            } else {
                clazz = ManagedServiceFactory.class.getName();
                tPid = config.fPid;
            }
            //check if the search string is targeted
            boolean isT = (index = tPid.indexOf('|')) >= 0 && index != tPid.length() - 1;
            if (isT) {
                // This first lookup matches the whole targeted string exactly, and out[0] counts
                // only these exact hits, not the pure-PID hits added later; for an untargeted PID,
                // out is left unchanged.
                String filter = "(service.pid=" + tPid + ')';
                sRefs = CMActivator.SECURITY ? CMSecurityUtil.getSR(clazz, filter) :
                        ConfigurationAdminImpl.context.getServiceReferences(clazz, filter);
                if (sRefs != null) {
                    serviceRefs = new ArrayList<ServiceReference<?>>(sRefs.length);
                    if (out != null) out[0] = sRefs.length;
                    for (int i = 0; i < sRefs.length; ++i)
                        serviceRefs.add(sRefs[i]);
                }
            }
            //search for the pure pid in any case. Sometimes two services can be registered with the same pure pid
            //and different service.pid property (the variable targeted suffix in the service.pid). Every service
            //will expect to receive only the configurations that target his service location or service bundle.
            String pid = isT ? tPid.substring(0, index) : tPid;
            String filter = "(service.pid=" + pid + ')';
            sRefs2 = CMActivator.SECURITY ? CMSecurityUtil.getSR(clazz, filter) :
                    ConfigurationAdminImpl.context.getServiceReferences(clazz, filter);
            if (sRefs2 != null) {
                if (serviceRefs == null) serviceRefs = new ArrayList<ServiceReference<?>>(sRefs2.length);
                Bundle b;
                String location, targetedPID;
                for (int i = 0; i < sRefs2.length; ++i) {
                    b = sRefs2[i].getBundle();
                    location = CMActivator.SECURITY ? CMSecurityUtil.securityUtil.getLocation(b) : b.getLocation();
                    // Builds the fully targeted PID this service's bundle would answer to, in the
                    // form pid|symbolicName|version|location.
                    targetedPID = new StringBuffer().append(pid).append('|').append(b.getSymbolicName()).append('|').
                            append(b.getVersion().toString()).append('|').append(location).toString();
                    // A factory only needs the prefix match, but a ManagedService is kept only
                    // when no more specific stored configuration also matches its bundle.
                    if (!isFactory && isBestMatch(targetedPID, tPid) || isFactory && targetedPID.startsWith(tPid))
                        serviceRefs.add(sRefs2[i]);
                }
                // Returning here also skips the multiple-services log, and so does returning an
                // empty result.
                if (serviceRefs.isEmpty()) return null;
                else if (sRefs == null || serviceRefs.size() != sRefs.length) {
                    sRefs = new ServiceReference[serviceRefs.size()];
                    sRefs = serviceRefs.toArray(sRefs);
                }
            }
        } catch (InvalidSyntaxException e) {
            //never happen
        }
        // The log is written only when more than one reference is about to be returned.
        if (sRefs != null && sRefs.length > 1)
            if (config.fPid == null)
                logger.debug(Messages.MULTIPLE_MANAGEDSERVICES_REGISTERED, config.pid);
            else
                logger.debug(Messages.MULTIPLESERVICEFACTORY_OBJECTS_REGISTERED, config.fPid);
        return sRefs;
    }

    /**
     * Walks down from the full targeted PID, dropping the last |-component each time while the
     * string is still longer than tPid. With tPid "a" and targetedPID "a|s|1.0|loc", it checks
     * "a|s|1.0|loc", then "a|s|1.0", then "a|s", and stops at "a". It returns false if any checked
     * key exists in configs. tPid itself is never checked.
     */
    private static boolean isBestMatch(String targetedPID, String tPid) {
        if (!targetedPID.startsWith(tPid)) return false;
        int index;
        //check all the name components from the targeted pid: is there a closest config
        for (; targetedPID.length() > tPid.length();) {
            //if such one - return false
            if (ConfigurationAdminImpl.configs.containsKey(targetedPID)) return false;
            if ((index = targetedPID.lastIndexOf('|')) < 0) break;
            targetedPID = targetedPID.substring(0, index);
        }
        //there is no closer matching targeted configuration
        return true;
    }

    /**
     * Checks if the configuration and the bundle locations match.
     *
     * @param config        the configuration. Can be <code>null</code>. Used to get the configuration's location.
     * @param location      the configuration's location. Can be <code>null</code>. Used if config is <code>null</code>
     * @param bundleToCheck the bundle, to which this configuration is bound. Used to get the bundle location.
     * @return <code>true</code>, if there is a match between the configuration and bundle locations
     * @throws IOException if an error occurs while storing the configuration
     */
    static boolean checkLocation(ConfigurationImpl config, String location, Bundle bundleToCheck) throws IOException {
        // With SECURITY set, the bundle location comes through CMSecurityUtil; otherwise it is
        // read from the bundle directly.
        String locationToCheck, bundleLocation = CMActivator.SECURITY ?
                CMSecurityUtil.securityUtil.getLocation(bundleToCheck) : bundleToCheck.getLocation();
        if (config != null) {
            switch (config.state) {
                // DELETED always refuses, whatever the locations. Any state other than DELETED or
                // NO_BIND falls through to the location comparison.
                case ConfigurationImpl.DELETED:
                    return false;
                case ConfigurationImpl.NO_BIND:
                    // the configuration has no valid location yet: bind it to the bundle's location
                    config.state = ConfigurationImpl.IMPLICIT_BIND;
                    // The state is set to IMPLICIT_BIND before storing, so a persistent
                    // configuration is stored with that state, and the location is set only after
                    // the store.
                    if (config.isPersistent()) CMActivator.storage.storeConfiguration(config, (byte) 1);
                    config.setLocation(bundleLocation, false);
                    return true;
            }
            locationToCheck = config.location;
        } else locationToCheck = location;
        // A null locationToCheck never equals the bundle location, so it reaches the '?' test and
        // then fails.
        if (bundleLocation.equals(locationToCheck)) return true;
        // A location starting with '?' matches any bundle when security is off; with security, the
        // bundle needs TARGET permission on that exact location string.
        if (locationToCheck != null && locationToCheck.length() > 0 && locationToCheck.charAt(0) == '?')
            return CMActivator.SECURITY ? bundleToCheck.hasPermission(new ConfigurationPermission(locationToCheck,
                    ConfigurationPermission.TARGET)) : true;
        logger.debug(Messages.LOCATIONS_DONT_MATCH, bundleLocation, locationToCheck);
        return false;
    }

    /**
     * Finds a bundle, with which the configuration can be associated, by service.pid, service.factoryPid and location
     */
    static void associateLocation(ConfigurationImpl config, boolean storeRef) throws IOException {
        // Every candidate reference is found first, then tried in order until one matches.
        ServiceReference<?>[] sRefs = searchForService(config, null);
        if (sRefs == null) return;
        Bundle b;
        for (int i = 0; i < sRefs.length; ++i) {
            b = sRefs[i].getBundle();
            // A null bundle is skipped. checkLocation may bind a configuration in state NO_BIND to
            // this bundle and store it, so the first suitable bundle claims the configuration.
            if (b != null && checkLocation(config, null, b)) {
                // The loop stops at the first match even when storeRef is false, so only one
                // bundle is checked past the point of success.
                if (storeRef) config.associatedRef = sRefs[i];
                break;
            }
        }
    }

    /**
     * @return the state of the given <code>Configuration</code> object
     */
    public static int getState(Configuration c) {
        return ((ConfigurationImpl) c).state;
    }

    /**
     * Gets the configuration location.
     *
     * @return the location value of the given <code>Configuration</code>
     */
    public static String getLocation(Configuration c) {
        return ((ConfigurationImpl) c).location;
    }

    /**
     * This method allows you to get the location of the bundle that called update on this Configuration.
     *
     * @return the caller location value of the given <code>Configuration</code>
     */
    public static String getCallerLocation(Configuration c) {
        return ((ConfigurationImpl) c).callerLocation;
    }

    /**
     * Gets the properties for this <code>Configuration</code> object.
     *
     * @return the properties dictionary held by the given <code>Configuration</code> object
     */
    public static ExternalizableDictionary getProperties(Configuration c) {
        return ((ConfigurationImpl) c).props;
    }

    /**
     * This method allows you to get the PID of the related service.
     *
     * @return the PID of the given <code>Configuration</code>
     */
    public static String getPid(Configuration c) {
        return ((ConfigurationImpl) c).pid;
    }

    /**
     * This method allows you to get the Factory PID of the related service.
     *
     * @return the factory PID of the given <code>Configuration</code>
     */
    public static String getFPid(Configuration c) {
        return ((ConfigurationImpl) c).fPid;
    }
}
