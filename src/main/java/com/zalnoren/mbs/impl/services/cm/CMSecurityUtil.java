/*
 * Static security helpers for the configuration admin. initSecurity builds a wildcard CONFIGURE
 * permission, a SecurityUtil and a PD, but only once and only while a security manager was present
 * at class load. checkPermission compares a bundle location with a configuration location, and the
 * other methods delegate to that SecurityUtil, passing the PD.
 */
package com.zalnoren.mbs.impl.services.cm;

import com.zalnoren.util.security.SecurityUtil;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationPermission;

public final class CMSecurityUtil {
    private static ConfigurationPermission adminPermission = null;

    // Security utilities
    static SecurityUtil securityUtil = null;
    private static PD pd = null;

    /**
     * Initialize security checks for the <code>ConfigurationAdmin</code>.
     */
    static void initSecurity() {
        if (adminPermission == null && CMActivator.SECURITY) {
            adminPermission = new ConfigurationPermission("*", ConfigurationPermission.CONFIGURE);

            securityUtil = new SecurityUtil(true);
            pd = new PD();
        }
    }

    /**
     * Nothing is checked when bundleLocation is null, when it equals location, or when no security
     * manager exists. A null location demands the wildcard permission; otherwise CONFIGURE on that
     * exact location is demanded.
     */
    static void checkPermission(String bundleLocation, String location) throws SecurityException {
        if (bundleLocation != null && !bundleLocation.equals(location) && CMActivator.SECURITY) {
            // the permission checks are done only if we have some config's
            // methods are invoked by Configuration object
            SecurityManager sm = System.getSecurityManager();

            if (sm != null) {
                sm.checkPermission(location == null ? adminPermission : new ConfigurationPermission(location, ConfigurationPermission.CONFIGURE));
            }
        }
    }

    /**
     * Pads missing arguments with null, so doPrivileged always passes exactly four, and arguments
     * past the fourth are dropped.
     */
    private static Object getArg(int i, Object... args) {
        return args.length > i ? args[i] : null;
    }

    static Object doPrivileged(int type, Object... args) throws Exception {
        return securityUtil.doPrivileged
                        (pd, type, getArg(0, args), getArg(1, args), getArg(2, args), getArg(3, args));
    }

    static Object doPrivilegedManyArgs(int type, Object[] args) throws Exception {
        return securityUtil.doPrivileged(pd, type, args);
    }

    static ServiceReference<?>[] getSR(String clazz, String filter) throws InvalidSyntaxException {
        return securityUtil.getServiceReferences(clazz, filter,
                ConfigurationAdminImpl.context);
    }
}
